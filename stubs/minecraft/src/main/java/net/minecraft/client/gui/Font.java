// Stand-in for the game's Font: text sizes (every character 6 pixels wide, lines 9 high) and laid-out text; nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4fc;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    /**
     * Styles are dropped here, so bold text measures the same as plain; the game's font counts
     * each bold character one pixel wider.
     */
    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                                    boolean includeEmpty, int backgroundColor) {
        String chars = text.text();
        ScreenRectangle bounds = new ScreenRectangle((int) x, (int) y, width(chars), lineHeight);
        return new PreparedText() {
            @Override
            public void visit(GlyphVisitor visitor) {
                visitor.acceptText(chars);
            }

            @Override
            public ScreenRectangle bounds() {
                return bounds;
            }
        };
    }

    public void drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4fc pose,
                            MultiBufferSource source, DisplayMode mode, int backgroundColor, int light) {
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);

        ScreenRectangle bounds();
    }

    public interface GlyphVisitor {
        void acceptText(String text);

        /** Draws into the buffers (the stand-in draws nothing). */
        static GlyphVisitor forMultiBufferSource(MultiBufferSource source, Matrix4fc pose, DisplayMode mode, int light) {
            return text -> {
            };
        }
    }
}
