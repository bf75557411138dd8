package net.landavan.welmebex.qol.ui;

/**
 * The shared colors, radii and color helpers.
 */
public final class Theme {
    // Text
    public static final int ACCENT = 0xFFFB923C;
    public static final int ON_ACCENT = 0xFF1A1206;
    public static final int TEXT = 0xFFF2F3F5;
    public static final int MUTED = 0xFFB4B9C6;
    public static final int DIM = 0xFF8C92A2;

    // HUD surfaces (translucent glass plates)
    public static final int HUD_PLATE = 0x8C0B0C10;
    public static final int GLASS_RIM_SOFT = 0x66FFFFFF;

    // In-game button glass (fill + top highlight)
    public static final int GLASS_HUD = 0x40FFFFFF;
    public static final int GLASS_HUD_BASE = 0x6E0A0C12;

    // Radii
    public static final int R_WINDOW = 9;
    public static final int R_CARD = 6;
    public static final int R_CONTROL = 4;

    // --- Screen tokens -------------------------------------------------------
    /** The accent: active states, switches. */
    public static final int M_ACCENT = 0xFFFF8A2A;
    public static final int M_ACCENT_TOP = 0xFFFF9D4D;
    /** The dimmer over the live world. */
    public static final int M_DIM = 0x4006060A;
    /**
     * Same RGB as M_DIM with the alpha doubled, 0x40 to 0x80.
     */
    public static final int M_DIM_SOLID = 0x8006060A;
    /** The window fill. */
    public static final int M_WINDOW = 0xB30E0F14;
    /** The window fill without blur. */
    public static final int M_WINDOW_SOLID = 0xEB0E0F14;
    public static final int M_WINDOW_BORDER = 0x1FFFFFFF;
    public static final int M_SHADOW = 0x8C000000;
    public static final int M_SIDEBAR = 0x38000000;
    public static final int M_SIDEBAR_LINE = 0x0FFFFFFF;
    public static final int M_CARD = 0x0BFFFFFF;
    /** Hovered card. */
    public static final int M_CARD_ON = 0x14FFFFFF;
    public static final int M_CARD_BORDER = 0x12FFFFFF;
    public static final int M_CARD_BORDER_ON = 0x1FFFFFFF;
    /** Resting inputs/tabs. */
    public static final int M_CONTROL = 0x0FFFFFFF;
    public static final int M_CONTROL_HOVER = 0x1CFFFFFF;
    public static final int M_CONTROL_BORDER = 0x0FFFFFFF;
    /** Selected segment. */
    public static final int M_SELECTED = 0x12FFFFFF;
    public static final int M_TILE = 0x0DFFFFFF;
    public static final int M_SWITCH_OFF = 0x59000000;
    public static final int M_KNOB_OFF = 0xFF7D818C;
    public static final int M_TRACK = 0x1FFFFFFF;
    public static final int M_SEPARATOR = 0x0DFFFFFF;
    public static final int M_TEXT = 0xFFECEEF2;
    public static final int M_TEXT_NAV = 0xFFC0C3CC;
    public static final int M_TEXT_2 = 0xFFA3A7B2;
    public static final int M_TEXT_OFF = 0xFF9A9EAA;
    public static final int M_TEXT_3 = 0xFF767A85;

    private Theme() {}

    /** Scale a color's alpha: state fades without touching RGB. */
    public static int alpha(int argb, float factor) {
        // The factor is clamped to 0..1, e.g. alpha 0x8C (140) at 0.5 gives 70 (0x46). The RGB
        // bits pass through unchanged.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0f, Math.min(1.0f, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Per-channel linear blend of two ARGB colors, {@code t} clamped to 0..1. */
    public static int mix(int a, int b, float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        // >>> keeps the alpha from sign-extending when its top bit is set. The other channels are
        // masked.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is rounded separately, e.g. 0x00 to 0xFF at t 0.5 gives 128 (0x80).
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /** Ease-out cubic: motion settles into place instead of stopping dead. */
    public static float ease(float t) {
        // For example t 0.5 gives c 0.5, so the result is 1 - 0.125 = 0.875.
        float c = 1.0f - Math.max(0.0f, Math.min(1.0f, t));
        return 1.0f - c * c * c;
    }
}
