// Stand-in for the game's GizmoStyle: line and fill colours of a debug shape.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float width, int fill) {
    public static GizmoStyle stroke(int argb, float width) {
        return new GizmoStyle(argb, width, 0);
    }

    public static GizmoStyle strokeAndFill(int argb, float width, int fill) {
        return new GizmoStyle(argb, width, fill);
    }
}
