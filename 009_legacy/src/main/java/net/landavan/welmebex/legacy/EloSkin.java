/*
 * Supplies the color palette and the drawing helpers for legacy screens. Rounded panels go to
 * Glass.surface and Glass.rim with a corner radius of 5. All string measuring and drawing runs
 * through mixed, which applies § color codes and splits text into runs Glass can draw. The same
 * pass measures when draw is false and draws when it is true, so the centering helpers call it
 * twice: first to get the width, then to draw at centerX minus half of it. Text helpers use scale
 * 0.95.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.Glass;

/**
 * Palette and drawing helpers shared by every legacy screen. Text is drawn
 * through {@link Glass}, falling back to Minecraft's font for characters
 * Glass can't render.
 */
final class EloSkin {
    static final int ACCENT = 0xFFFB923C;
    static final int PANEL = 0xF5121318;
    static final int CARD = 0xFF1A1C23;
    static final int CARD_HOVER = 0xFF22252E;
    static final int BORDER = 0x33FFFFFF;
    static final int TEXT = 0xFFF2F3F5;
    static final int MUTED = 0xFF9095A1;
    static final int DIM = 0xFF5F6470;

    private EloSkin() {
    }

    /**
     * Blends each of the four 8-bit channels on its own and rounds the result. t=0 gives a and t=1
     * gives b. Mixing 0x00 with 0xFF at t=0.5 gives round(127.5)=128 in that channel.
     */
    static int mix(int a, int b, float t) {
        int r = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return r;
    }

    /** True while a world is loaded. */
    static boolean inWorld() {
        return net.minecraft.class_1600.method_2965().field_3803 != null;
    }

    static void rrect(int x, int y, int w, int h, int color) {
        Glass.surface(x, y, w, h, 5, color);
    }

    static void rrectBordered(int x, int y, int w, int h, int border, int fill) {
        // The fill is drawn before the rim so the border stays visible on top of it.
        Glass.surface(x, y, w, h, 5, fill);
        Glass.rim(x, y, w, h, 5, border);
    }

    static void background(int width, int height) {
        Glass.background(width, height, inWorld());
    }

    /**
     * Draws text with an explicit scale.
     */
    static void text(String value, float x, float y, int color, float scale, boolean bold) {
        Glass.label(value, x, y, color, scale, bold);
    }

    static void centered(String value, int centerX, int y, int color) {
        // Measuring ignores position, so x and y are 0 here. Bold must match the draw call below
        // or the centering drifts.
        float halfWidth = mixed(value, 0, 0, color, 0.95f, true, false) / 2f;
        mixed(value, centerX - halfWidth, y, color, 0.95f, true, true);
    }

    static int width(String value) {
        // Measures non-bold and rounds up, so callers comparing against whole-pixel limits never
        // undercount.
        return (int) Math.ceil(mixed(value, 0, 0, 0xFFFFFFFF, 0.95f, false, false));
    }

    private static int opaque(int color) {
        // A color with zero alpha is made fully opaque, so plain 0xRRGGBB literals still show. For
        // example, 0x00AA00 becomes 0xFF00AA00.
        return color >>> 24 == 0 ? color | 0xFF000000 : color;
    }

    static int shadowText(String value, float x, float y, int color) {
        // Draws non-bold and returns the advanced width rounded up to an int.
        return (int) Math.ceil(mixed(value, x, y, color, 0.95f, false, true));
    }

    static void centeredText(String value, int centerX, int y, int color) {
        float halfWidth = mixed(value, 0, 0, color, 0.95f, false, false) / 2f;
        mixed(value, centerX - halfWidth, y, color, 0.95f, false, true);
    }

    static String trim(String value, int maxLength) {
        // A null value, or one that already fits, is returned unchanged.
        if (value == null || width(value) <= maxLength) return value;
        String cut = value;
        while (cut.length() > 1 && width(cut + "...") > maxLength) cut = cut.substring(0, cut.length() - 1);
        return cut + "...";
    }

    /**
     * Indexed by the position of the code character in "0123456789abcdef". Only the RGB part is
     * used; alpha comes from the base color.
     */
    private static final int[] CODES = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /**
     * Measures, and draws when {@code draw} is set, a string that may contain
     * {@code §<code>} color escapes and characters {@link Glass} can't render;
     * those fall back to Minecraft's font. Returns the width advanced.
     */
    static float mixed(String value, float x, float y, int color, float scale, boolean bold, boolean draw) {
        // Returns zero for null or empty input without drawing anything.
        if (value == null || value.isEmpty()) return 0;
        int base = opaque(color);
        int current = base;
        float pen = x;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A § only counts as an escape when a character follows it. A trailing § falls through
            // and is treated as ordinary text.
            if (c == '\u00a7' && i + 1 < value.length()) {
                // The pending run is drawn in the old color before the color changes.
                pen += flush(run, pen, y, current, scale, bold, draw);
                char code = Character.toLowerCase(value.charAt(i + 1));
                int index = "0123456789abcdef".indexOf(code);
                if (index >= 0) current = base & 0xFF000000 | CODES[index];
                else if (code == 'r') current = base;
                // Skips the code character so it is never drawn.
                i++;
                continue;
            }
            if (!Glass.supports(c)) {
                pen += flush(run, pen, y, current, scale, bold, draw);
                String one = String.valueOf(c);
                // Each unsupported character is drawn alone with the game font, nudged by
                // 7*scale-7 vertically. At scale 0.95 that is -0.35. Its advance comes from
                // gameWidth, unscaled.
                if (draw) gameText(one, pen, y + 7.0f * scale - 7.0f, current);
                pen += gameWidth(one);
                continue;
            }
            run.append(c);
        }
        // Flushes the last run so trailing text is drawn and counted.
        pen += flush(run, pen, y, current, scale, bold, draw);
        // The result is the distance advanced from x, not the final pen position.
        return pen - x;
    }

    private static float flush(StringBuilder run, float x, float y, int color, float scale,
                               boolean bold, boolean draw) {
        if (run.length() == 0) return 0;
        String s = run.toString();
        // The builder is cleared even when only measuring, so the next run starts empty.
        run.setLength(0);
        if (draw) Glass.label(s, x, y, color, scale, bold);
        return Glass.width(s, scale, bold);
    }

    static void buttonLabel(String value, int x, int y, int width, int height, float hover, boolean active) {
        final float scale = 0.82f;
        // A disabled button gets a fixed gray. Otherwise the color is blended from dim to bright
        // by the hover amount.
        int color = !active ? 0xFF73767F : Glass.mix(0xFFA9ABB3, 0xFFF5F5F7, hover);
        float w = mixed(value, 0, 0, color, scale, true, false);
        // Treats the glyph height as 6.6 units times the scale, about 5.41 at 0.82, so the label's
        // top sits about 2.7 above the button's vertical middle.
        float canvasH = 6.6f * scale;
        mixed(value, x + (width - w) / 2.0f, y + height / 2.0f - canvasH / 2.0f, color, scale, true, true);
    }

    private static int gameWidth(String value) {
        return net.minecraft.class_1600.method_2965().field_3814.method_954(value);
    }

    private static void gameText(String value, float x, float y, int color) {
        net.minecraft.class_1600.method_2965().field_3814.method_9417(value, x, y, color, false);
    }
}
