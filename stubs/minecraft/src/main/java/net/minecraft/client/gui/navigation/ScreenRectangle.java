// Stand-in for the game's ScreenRectangle: a box in GUI pixels.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** The smallest box holding this box after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        float x1 = Float.MAX_VALUE;
        float y1 = Float.MAX_VALUE;
        float x2 = -Float.MAX_VALUE;
        float y2 = -Float.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            Vector2f p = pose.transformPosition(corner % 2 == 0 ? left : right(), corner < 2 ? top : bottom(), new Vector2f());
            x1 = Math.min(x1, p.x);
            y1 = Math.min(y1, p.y);
            x2 = Math.max(x2, p.x);
            y2 = Math.max(y2, p.y);
        }
        int l = (int) Math.floor(x1);
        int t = (int) Math.floor(y1);
        return new ScreenRectangle(l, t, (int) Math.ceil(x2) - l, (int) Math.ceil(y2) - t);
    }

    /** The overlap of the two boxes, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }
}
