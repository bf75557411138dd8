package net.landavan.welmebex.qol.ui;

import net.landavan.welmebex.qol.core.Module;

/**
 * The shared component layer: windows, cards, toggles, sliders, segmented
 * rows, buttons and the other drawn controls. Components take state progress
 * values rather than timers.
 */
final class Ui {
    /** Dimensions of the module toggle. */
    static final float SWITCH_W = 19;
    static final float SWITCH_H = 11;
    /** Segmented rows share this height. */
    static final int CONTROL_H = 16;
    /** Bundled raster textures. */
    static final String LOGO = "textures/gui/logo.png";
    static final String ICONS = "textures/gui/module_icons.png";

    private Ui() {}

    /** A floating window: one shadow, one surface, one rim. */
    static void window(Draw d, int x, int y, int w, int h, boolean glass) {
        // Painted in order, shadow then surface then border, so the rim sits on top.
        d.softShadow(x, y, w, h, Theme.R_WINDOW, 24, 8, Theme.M_SHADOW);
        // Translucent fill when blurred, a solid fill otherwise.
        d.surface(x, y, w, h, Theme.R_WINDOW, glass ? Theme.M_WINDOW : Theme.M_WINDOW_SOLID);
        d.border(x, y, w, h, Theme.R_WINDOW, Theme.M_WINDOW_BORDER);
    }

    /** A content surface with its border. */
    static void card(Draw d, int x, int y, int w, int h, int radius, int fill, int border) {
        d.surface(x, y, w, h, radius, fill);
        d.border(x, y, w, h, radius, border);
    }

    /** The module switch at state {@code t} (0 off, 1 on) with its top-left
     *  at (x, y). */
    static void toggle(Draw d, float x, float y, float t) {
        // The mechanism is laid out in 38x22 units and scaled as a group to
        // SWITCH_W.
        d.push(x, y, SWITCH_W / 38);
        float px = d.pxPerUnit;
        // Kept in step with the push scale so physical-pixel sizing inside sees the real ratio. It
        // is restored before the matching pop.
        d.pxPerUnit = px * (SWITCH_W / 38);
        try {
        d.surface(0, 0, 38, 22, 11, Theme.mix(Theme.M_SWITCH_OFF, Theme.M_ACCENT, t));
        // The track's border fades out as t rises and is skipped when nearly on.
        if (t < 0.99f) {
            d.border(0, 0, 38, 22, 11, Theme.alpha(Theme.M_TRACK, 1f - t));
        }
        // The knob glides end to end, with a soft shadow while on.
        d.push(3 + 16 * t, 3, 1);
        try {
            if (t > 0.01f) {
                d.softShadow(0, 0, 16, 16, 8, 3, 1, Theme.alpha(0x40000000, t));
            }
            d.dot(0, 0, 16, Theme.mix(Theme.M_KNOB_OFF, 0xFFFFFFFF, t));
        } finally {
            d.pop();
        }
        } finally {
            d.pxPerUnit = px;
            d.pop();
        }
    }

    /** A slider: a hairline track, a fill to {@code fraction}, a round knob
     *  ringed on {@code hover}. */
    static void slider(Draw d, int x, int cy, int w, float fraction, float hover) {
        // The 3-high track is centred on cy.
        d.push(x, cy - 1.5f, 1);
        try {
            d.surface(0, 0, w, 3, 1, Theme.M_TRACK);
            int filled = Math.round(w * fraction);
            // Fills narrower than 2 are not drawn.
            if (filled >= 2) {
                d.surface(0, 0, filled, 3, 1, Theme.M_ACCENT);
            }
        } finally {
            d.pop();
        }
        // The 9-wide knob is centred on the end of the fill.
        d.push(x + w * fraction - 4.5f, cy - 4.5f, 1);
        try {
            d.softShadow(0, 0, 9, 9, 4, 2, 1, Theme.M_SWITCH_OFF);
            d.dot(0, 0, 9, 0xFFFFFFFF);
            if (hover > 0.01f) {
                // The ring is 13 = 9 + 2*2, offset -2 so it surrounds the knob.
                d.border(-2, -2, 13, 13, 6, Theme.alpha(Theme.M_ACCENT, 0.7f * hover));
            }
        } finally {
            d.pop();
        }
    }

    // --- Segmented rows ------------------------------------------------------

    /** One segment width per label at {@code scale}, fitted to the content. */
    static int[] segmentWidths(Draw d, String[] labels, float scale) {
        int[] w = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each segment gets 13 of padding around its label width.
            w[i] = Math.round(d.width(labels[i], scale, false)) + 13;
        }
        return w;
    }

    static int total(int[] widths) {
        // Starts at 4 for the 2-pixel inset on each side, matching x + 2 in segmented().
        int t = 4;
        for (int w : widths) t += w;
        return t;
    }

    /** A segmented control: a track whose indicator slides between segments
     *  following the continuous position {@code pos}. */
    static void segmented(Draw d, int x, int y, int[] widths, String[] labels, float pos, int selected,
                          int hovered, float scale) {
        int h = CONTROL_H;
        card(d, x, y, total(widths), h, Theme.R_CONTROL, Theme.M_CONTROL, Theme.M_CONTROL_BORDER);
        // Interpolate the indicator's width as well as its position.
        int lo = Math.max(0, Math.min(widths.length - 1, (int) Math.floor(pos)));
        int hi = Math.min(widths.length - 1, lo + 1);
        float f = pos - lo;
        float loX = x + 2;
        for (int i = 0; i < lo; i++) loX += widths[i];
        float hiX = loX + widths[lo];
        float tx = loX + (hiX - loX) * f;
        float tw = widths[lo] + (widths[hi] - widths[lo]) * f;
        d.push(tx, y + 2, 1);
        try {
            // The indicator is inset 2 on each side, so its height is CONTROL_H - 4 = 12.
            d.surface(0, 0, Math.round(tw), h - 4, Theme.R_CONTROL - 1, Theme.M_TRACK);
        } finally {
            d.pop();
        }
        float cx = x + 2;
        for (int i = 0; i < labels.length; i++) {
            float lw = d.width(labels[i], scale, false);
            // Label color by state: selected, hovered, or resting.
            int color = i == selected ? Theme.M_TEXT
                    : i == hovered ? Theme.mix(Theme.M_TEXT_2, Theme.M_TEXT, 0.6f) : Theme.M_TEXT_2;
            d.labelMid(labels[i], cx + (widths[i] - lw) / 2, y + h / 2f, color, scale, false);
            cx += widths[i];
        }
    }

    /** A ground-less selectable label: brightens with {@code hover} and
     *  flips fully to lit at {@code sel}, with a quiet tint behind it. */
    static void chip(Draw d, int x, int y, int w, int h, String label, float sel, float hover, float scale) {
        // Hover alone gives at most half the tint; selection can give all of it.
        float bg = Math.max(sel, hover * 0.5f);
        if (bg > 0.01f) {
            d.surface(x, y, w, h, 4, Theme.alpha(Theme.M_CARD_ON, bg));
        }
        int color = Theme.mix(Theme.mix(0xFF8A8E99, Theme.M_TEXT_NAV, hover), 0xFFFFFFFF, sel);
        d.labelMid(label, x + (w - d.width(label, scale, false)) / 2f, y + h / 2f, color, scale, false);
    }

    /** A plain button: ghost by default, filled with the accent for
     *  {@code primary}. */
    static void button(Draw d, int x, int y, int w, int h, String label, float hover, boolean primary,
                       boolean active, float scale) {
        if (primary) {
            // Accent fill, lighter on hover.
            d.surface(x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_ACCENT, Theme.M_ACCENT_TOP, hover));
        } else {
            card(d, x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_CONTROL, Theme.M_CONTROL_HOVER, hover),
                    Theme.M_CONTROL_BORDER);
            if (active) {
                d.border(x, y, w, h, Theme.R_CONTROL, Theme.alpha(Theme.M_ACCENT, 0.9f));
            }
        }
        int color = primary ? Theme.ON_ACCENT : active ? Theme.M_ACCENT
                : Theme.mix(0xFFDFE1E6, 0xFFFFFFFF, hover);
        d.labelMid(label, x + (w - d.width(label, scale, true)) / 2f, y + h / 2f, color, scale, true);
    }

    /** The round back button: a disc with a left chevron that brightens on hover. */
    static void backButton(Draw d, int x, int y, int size, float hover) {
        card(d, x, y, size, size, size / 2, Theme.mix(Theme.M_CONTROL, Theme.M_CONTROL_HOVER, hover),
                Theme.M_CONTROL_BORDER);
        // The chevron is nudged 0.6 left of the disc centre.
        chevron(d, x + size / 2f - 0.6f, y + size / 2f, 3.2f, true, Theme.mix(Theme.M_TEXT_2, Theme.M_TEXT, hover));
    }

    /** A chevron: two bars sharing an apex, each turned 45deg opposite.
     *  Points left or right depending on {@code left}. */
    static void chevron(Draw d, float cx, float cy, float half, boolean left, int argb) {
        float dir = left ? 1 : -1;
        for (int k = -1; k <= 1; k += 2) {
            // k = -1 and 1 give the two bars, turned opposite ways about a pivot half/2 from the
            // centre.
            d.pushRotate(cx - dir * half / 2.0f, cy, (float) Math.toRadians(left ? -45 * k : 180 + 45 * k));
            d.push(0, -0.6f, 0.25f);
            // Each bar is drawn at 4x size and scaled down by a quarter.
            float px = d.pxPerUnit;
            d.pxPerUnit = px * 0.25f;
            try {
                // Length is in quarter units, e.g. half 3.2 gives round(18.1) + 3 = 21, about 5.25
                // px; the thickness of 5 is 1.25 px. The two pops match pushRotate and push.
                d.surface(0, 0, Math.round(half * 1.414f * 4) + 3, 5, 2, argb);
            } finally {
                d.pxPerUnit = px;
                d.pop();
                d.pop();
            }
        }
    }

    /** The search field: icon, text or placeholder, a blinking accent caret
     *  after the text, and a clear badge once there is something to erase.
     *  Returns the clear badge's x, or -1 when there is nothing to clear. */
    static int search(Draw d, int x, int y, int w, int h, String text, String placeholder, float focus) {
        // text must be non-null; empty means placeholder mode.
        boolean has = !text.isEmpty();
        card(d, x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_TILE, Theme.M_CARD_ON, focus),
                has ? Theme.alpha(Theme.M_ACCENT, 0.6f) : Theme.mix(Theme.M_CONTROL_BORDER, 0x1AFFFFFF, focus));
        d.magnifier(x + 6, y + (h - 8) / 2, 8, has ? Theme.M_TEXT_2 : Theme.M_TEXT_3);
        float s = 0.72f;
        float tx = x + 18;
        // 18 on the left is for the icon. The right reserve is 16 for the clear badge, or 6 when
        // there is none.
        float room = w - 18 - (has ? 16 : 6);
        if (!has) {
            d.labelMid(d.fit(placeholder, room, s, false), tx, y + h / 2f, Theme.M_TEXT_3, s, false);
            return -1;
        }
        // Drop leading characters until the text fits, so its end stays visible.
        String shown = text;
        while (shown.length() > 1 && d.width(shown, s, false) > room) shown = shown.substring(1);
        d.labelMid(shown, tx, y + h / 2f, Theme.M_TEXT, s, false);
        // From the wall clock: shown 530 ms, hidden 530 ms, with no stored state.
        if ((System.currentTimeMillis() / 530) % 2 == 0) {
            d.push(tx + d.width(shown, s, false) + 1, y + (h - 9) / 2f, 1);
            d.fill(0, 0, 1, 9, Theme.M_ACCENT);
            d.pop();
        }
        // The 10-wide badge ends 4 from the right edge. Its left x is returned.
        int cx = x + w - 14;
        d.dot(cx, y + (h - 10) / 2, 10, 0x26FFFFFF);
        d.labelMid("\u00D7", cx + (10 - d.width("\u00D7", 0.8f, true)) / 2f, y + h / 2f - 0.3f, Theme.M_TEXT, 0.8f, true);
        return cx;
    }

    /** A small tracked row-group header. */
    static void section(Draw d, String text, float x, float y) {
        d.tracked(text, x, y, Theme.M_TEXT_3, 0.58f, 0.9f, false);
    }

    /** A thin scrollbar, drawn only when there is something to scroll. The
     *  thumb's size follows the viewport/content ratio, its position the
     *  scroll fraction. */
    static void scrollbar(Draw d, int x, int top, int height, float scroll, float maxScroll, float a) {
        // Also prevents the division by maxScroll below.
        if (maxScroll <= 0) return;
        // Example: height 100 and maxScroll 300 give 100*100/400 = 25. The thumb is never below
        // 16.
        int thumb = Math.max(16, Math.round(height * height / (height + maxScroll)));
        int ty = top + Math.round((height - thumb) * (scroll / maxScroll));
        d.surface(x, top, 2, height, 1, Theme.alpha(Theme.M_CONTROL_BORDER, 0.5f + 0.5f * a));
        d.surface(x, ty, 2, thumb, 1, Theme.mix(Theme.GLASS_HUD, 0x73FFFFFF, a));
    }

    /** Three small dots centered on ({@code cx}, {@code cy}). */
    static void dots(Draw d, float cx, float cy, int argb) {
        d.push(cx, cy, 0.25f);
        // Drawn at 4x size and scaled down by a quarter.
        float px = d.pxPerUnit;
        d.pxPerUnit = px * 0.25f;
        try {
            for (int k = -1; k <= 1; k++) {
                // Dots are 6 quarter-units (1.5 px) wide and spaced 11 apart. The -3 centres each
                // dot on k*11 and on cy.
                d.dot(k * 11 - 3, -3, 6, argb);
            }
        } finally {
            d.pxPerUnit = px;
            d.pop();
        }
    }

    /** Paints the logo at ({@code x}, {@code y}) with a square edge of
     *  {@code size} logical pixels from the bundled texture. Returns false if
     *  the texture is unavailable. */
    static boolean logo(Draw d, float x, float y, float size) {
        // Sample at the physical size actually painted.
        Images.Sized img = Images.get(LOGO, 128, Math.round(size * d.pxPerUnit));
        if (img == null) return false;
        d.image(img.id, x, y, size, size, 0, 0, img.width, img.height, img.width, img.height, 0xFFFFFFFF);
        return true;
    }

    /** A module's tile: its icon from the sheet on a plate, brighter when the
     *  module is on. Falls back to the module's text icon if the sheet is
     *  missing or has no cell for it. */
    static void tile(Draw d, Module m, int x, int y, int size, float on) {
        d.surface(x, y, size, size, 5, Theme.mix(Theme.M_TILE, Theme.M_CARD_ON, on));
        int color = Theme.mix(0x8C9A9EAA, 0xE6FFFFFF, on);
        int index = ModuleIcons.index(m.id);
        // The glyph is 72% of the tile and centred, e.g. size 20 gives g 14.4 and margin o 2.8.
        float g = size * 0.72f;
        Images.Sized img = index >= 0 ? Images.get(ICONS, 64, Math.round(g * d.pxPerUnit)) : null;
        // The sheet is 8 cells wide. Row index/8 needs (row+1)*unit rows of height; a null image
        // also falls back.
        if (img == null || (index / 8 + 1) * img.unit > img.height) {
            // The sheet is too short for this icon's row: use the text icon.
            float s = m.icon.length() > 1 ? 0.62f : 0.85f;
            d.labelMid(m.icon, x + (size - d.width(m.icon, s, true)) / 2f, y + size / 2f, color, s, true);
            return;
        }
        // Example: index 10 is column 2, row 1, so u = 2*unit and v = unit.
        int u = (index % 8) * img.unit;
        int v = (index / 8) * img.unit;
        float o = (size - g) / 2f;
        d.image(img.id, x + o, y + o, g, g, u, v, img.unit, img.unit, img.width, img.height, color);
    }
}
