package net.landavan.welmebex.qol.ui;

/**
 * Shared visual primitives: panels, cards, toggles, sliders, buttons and other controls.
 */
final class Ui {
    static final float SWITCH_W = 19f, SWITCH_H = 11f;
    static final int CONTROL_H = 16;

    static final String LOGO = "textures/gui/logo.png";
    static final String ICONS = "textures/gui/module_icons.png";

    private Ui() {}

    /** Main panel: shadow, fill and a faint rim. */
    static void window(Draw d, int x, int y, int w, int h, boolean blurred) {
        // Soft shadow beneath the panel.
        d.softShadow(x, y, w, h, Theme.R_WINDOW, 24, 8, Theme.M_SHADOW);
        // The fill is more translucent when the backdrop is blurred, so the blur shows through.
        d.surface(x, y, w, h, Theme.R_WINDOW, blurred ? Theme.M_WINDOW : Theme.M_WINDOW_SOLID);
        d.border(x, y, w, h, Theme.R_WINDOW, Theme.M_WINDOW_BORDER);
    }

    /** A resting surface with a border. */
    static void card(Draw d, int x, int y, int w, int h, int radius, int fill, int border) {
        d.surface(x, y, w, h, radius, fill);
        d.border(x, y, w, h, radius, border);
    }

    /** Traveling toggle: the thumb is drawn interpolated, and the fill crossfades accordingly. */
    static void toggle(Draw d, float x, float y, float t) {
        d.push(x, y, 0.5f);
        // pxPerUnit is scaled by the same 0.5 factor passed to push. The finally restores it and
        // pops even if drawing throws.
        float px = d.pxPerUnit; d.pxPerUnit = px * 0.5f;
        try {
            // These are half-scale units, so 38x22 lands as 19x11, matching SWITCH_W and SWITCH_H.
            int w = 38, h = 22;
            d.surface(0, 0, w, h, h / 2, Theme.mix(Theme.M_SWITCH_OFF, Theme.M_ACCENT, t));
            // The off-state border fades out as t rises and is skipped once the switch is
            // essentially on.
            if (t < 0.99f) d.border(0, 0, w, h, h / 2, Theme.alpha(Theme.M_TRACK, 1f - t));
            int th = 16, inset = 3;
            // The thumb travels 3 + (38 - 16 - 6) * t, which is 3 at t = 0 and 19 at t = 1,
            // keeping a 3-unit inset on both ends.
            float tx = inset + (w - th - inset * 2) * t;
            d.push(tx, inset, 1f);
            try {
                if (t > 0.01f) d.softShadow(0, 0, th, th, th / 2, 3, 1, Theme.alpha(0x40000000, t));
                d.dot(0, 0, th, Theme.mix(Theme.M_KNOB_OFF, 0xffffffff, t));
            } finally {
                d.pop();
            }
        } finally {
            d.pxPerUnit = px;
            d.pop();
        }
    }

    /** Draggable track + thumb; the thumb gets an accent ring on hover. */
    static void slider(Draw d, int x, int cy, int w, float fraction, float hover) {
        d.push(x, cy - 1.5f, 1f);
        try {
            d.surface(0, 0, w, 3, 1, Theme.M_TRACK);
            int filled = Math.round(w * fraction);
            if (filled >= 2) d.surface(0, 0, filled, 3, 1, Theme.M_ACCENT);
        } finally {
            d.pop();
        }
        // The 9-unit thumb is offset by half its size so its centre sits exactly on the filled
        // fraction.
        d.push(x + w * fraction - 4.5f, cy - 4.5f, 1f);
        try {
            d.softShadow(0, 0, 9, 9, 4, 2, 1, Theme.M_SWITCH_OFF);
            d.dot(0, 0, 9, 0xffffffff);
            if (hover > 0.01f) {
                // The ring starts 2 units outside the 9-unit dot, making it 13 wide.
                d.border(-2, -2, 13, 13, 6, Theme.alpha(Theme.M_ACCENT, 0.70f * hover));
            }
        } finally {
            d.pop();
        }
    }

    /** Widths for a segmented control: each option owns a box, so a fraction maps plainly to an x. */
    static int[] segmentWidths(Draw d, String[] labels, float scale) {
        int[] w = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // 13 units of padding are added to the measured label so every option gets a box wider
            // than its text.
            w[i] = Math.round(d.width(labels[i], scale, false)) + 13;
        }
        return w;
    }

    static int total(int[] widths) {
        // The 4 covers the 2-unit inset on each side, which matches the x + 2 start used when
        // laying out segments.
        int t = 4;
        for (int w : widths) t += w;
        return t;
    }

    /**
     * Segmented pill group. The highlight follows a fractional position, interpolating between
     * neighbouring options.
     */
    static void segmented(Draw d, int x, int y, int[] widths, String[] labels,
                          float pos, int selected, int hovered, float scale) {
        int h = Ui.CONTROL_H;
        card(d, x, y, total(widths), h, Theme.R_CONTROL, Theme.M_CONTROL, Theme.M_CONTROL_BORDER);

        // lo is clamped into the valid indices, and hi stays on the last option, so the end
        // position interpolates with itself. For widths {30,40,50} and pos 1.5, tx = x + 2 + 30 +
        // 20 and tw = 45.
        int lo = Math.max(0, Math.min(widths.length - 1, (int) Math.floor(pos)));
        int hi = Math.min(widths.length - 1, lo + 1);
        float f = pos - lo;
        float loX = x + 2;
        for (int i = 0; i < lo; i++) loX += widths[i];
        float hiX = loX + widths[lo];
        float tx = loX + (hiX - loX) * f;                     // position and width interpolate
        float tw = widths[lo] + (widths[hi] - widths[lo]) * f; // together, never two boxes
        d.push(tx, y + 2, 1f);
        try {
            d.surface(0, 0, Math.round(tw), h - 4, Theme.R_CONTROL - 1, Theme.M_TRACK);
        } finally {
            d.pop();
        }

        // Labels: selected is brightest, hovered sits between.
        float cx = x + 2;
        for (int i = 0; i < labels.length; i++) {
            float lw = d.width(labels[i], scale, false);
            int color = i == selected ? Theme.M_TEXT
                    : (i == hovered ? Theme.mix(Theme.M_TEXT_2, Theme.M_TEXT, 0.6f) : Theme.M_TEXT_2);
            d.labelMid(labels[i], cx + (widths[i] - lw) / 2f, y + h / 2f, color, scale, false);
            cx += widths[i];
        }
    }

    /** Tag pill. Selection and hover crossfade instead of being full-bright versus invisible. */
    static void chip(Draw d, int x, int y, int w, int h, String label, float sel, float hover, float scale) {
        float bg = Math.max(sel, hover * 0.5f);
        if (bg > 0.01f) d.surface(x, y, w, h, 4, Theme.alpha(Theme.M_CARD_ON, bg));
        int text = Theme.mix(Theme.mix(0xff8a8e99, Theme.M_TEXT_NAV, hover), 0xffffffff, sel);
        d.labelMid(label, x + (w - d.width(label, scale, false)) / 2f, y + h / 2f, text, scale, false);
    }

    /**
     * Push button. {@code primary} draws a solid accent with dark text; secondary buttons get a
     * surface that brightens on hover, with an accent border when {@code active}.
     */
    static void button(Draw d, int x, int y, int w, int h, String label,
                       float hover, boolean primary, boolean active, float scale) {
        if (primary) {
            d.surface(x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_ACCENT, Theme.M_ACCENT_TOP, hover));
        } else {
            card(d, x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_CONTROL, Theme.M_CONTROL_HOVER, hover), Theme.M_CONTROL_BORDER);
            if (active) d.border(x, y, w, h, Theme.R_CONTROL, Theme.alpha(Theme.M_ACCENT, 0.90f));
        }
        int color = primary ? Theme.ON_ACCENT : (active ? Theme.M_ACCENT : Theme.mix(0xffdfe1e6, 0xffffffff, hover));
        d.labelMid(label, x + (w - d.width(label, scale, true)) / 2f, y + h / 2f, color, scale, true);
    }

    /** Circular back control with a left-pointing chevron. */
    static void backButton(Draw d, int x, int y, int size, float hover) {
        card(d, x, y, size, size, size / 2, Theme.mix(Theme.M_CONTROL, Theme.M_CONTROL_HOVER, hover), Theme.M_CONTROL_BORDER);
        chevron(d, x + size / 2f - 0.6f, y + size / 2f, 3.2f, true,
                Theme.mix(Theme.M_TEXT_2, Theme.M_TEXT, hover));
    }

    /** A geometric chevron from two capsule strokes, so it scales exactly like every other mark here. */
    static void chevron(Draw d, float cx, float cy, float half, boolean left, int color) {
        float dir = left ? 1f : -1f;
        for (int k = -1; k <= 1; k += 2) {
            // Each arm is rotated 45 degrees either way. Right-pointing chevrons add 180 degrees
            // so the strokes mirror.
            d.pushRotate(cx - dir * half / 2f, cy, (float) Math.toRadians(left ? -45 * k : 180 + 45 * k));
            d.push(0, -0.6f, 0.25f);
            float px = d.pxPerUnit; d.pxPerUnit = px * 0.25f;
            try {
                // This is in quarter units. half * 1.414 is the arm's diagonal length, so for half
                // 3.2 the stroke is round(18.1) + 3 = 21 quarter units long and 5 thick.
                d.surface(0, 0, Math.round(half * 1.414f * 4f) + 3, 5, 2, color);
            } finally {
                d.pxPerUnit = px;
                d.pop();
                // Two pops balance the pushRotate and the push made on each pass.
                d.pop();
            }
        }
    }

    /**
     * Search box with a magnifier, placeholder or text with a blinking caret, and a clear button.
     * Returns the clear-button x so the owner can hit-test it, or -1 when the field is empty.
     */
    static int search(Draw d, int x, int y, int w, int h, String text, String placeholder, float hover) {
        boolean has = !text.isEmpty();
        card(d, x, y, w, h, Theme.R_CONTROL, Theme.mix(Theme.M_TILE, Theme.M_CARD_ON, hover),
                has ? Theme.alpha(Theme.M_ACCENT, 0.60f) : Theme.mix(Theme.M_CONTROL_BORDER, 0x1affffff, hover));
        d.magnifier(x + 6, y + (h - 8) / 2, 8, has ? Theme.M_TEXT_2 : Theme.M_TEXT_3);
        float s = 0.72f;
        // The text starts after an 18-unit magnifier margin. 16 units on the right are reserved
        // for the clear button when text is present, otherwise 6.
        float tx = x + 18, room = w - 18 - (has ? 16 : 6);
        if (!has) {
            d.labelMid(d.fit(placeholder, room, s, false), tx, y + h / 2f, Theme.M_TEXT_3, s, false);
            return -1;
        }
        // Drop leading characters until the text fits.
        String shown = text;
        while (shown.length() > 1 && d.width(shown, s, false) > room) shown = shown.substring(1);
        d.labelMid(shown, tx, y + h / 2f, Theme.M_TEXT, s, false);
        // The caret toggles every 530 ms of wall-clock time, so it blinks without any per-frame
        // state.
        if (System.currentTimeMillis() / 530 % 2 == 0) {
            d.push(tx + d.width(shown, s, false) + 1, y + (h - 9) / 2f, 1f);
            d.fill(0, 0, 1, 9, Theme.M_ACCENT);
            d.pop();
        }
        int cx = x + w - 14;
        d.dot(cx, y + (h - 10) / 2, 10, 0x26ffffff);
        d.labelMid("×", cx + (10f - d.width("×", 0.8f, true)) / 2f, y + h / 2f - 0.3f,
                Theme.M_TEXT, 0.8f, true);
        return cx;
    }

    /** Small tracked label used to introduce a control group. */
    static void section(Draw d, String text, float x, float y) {
        d.tracked(text, x, y, Theme.M_TEXT_3, 0.58f, 0.9f, false);
    }

    /** Thin, rounded scroll indicator; nothing is drawn when there is nothing to scroll. */
    static void scrollbar(Draw d, int x, int top, int height, float scroll, float maxScroll, float hover) {
        if (maxScroll <= 0) return;
        // The thumb is proportional to the visible share with a 16-unit minimum. For example,
        // height 100 and maxScroll 300 give 100 * 100 / 400 = 25.
        int thumb = Math.max(16, Math.round(height * height / (height + maxScroll)));
        int ty = top + Math.round((height - thumb) * (scroll / maxScroll));
        d.surface(x, top, 2, height, 1, Theme.alpha(Theme.M_CONTROL_BORDER, 0.50f + 0.50f * hover));
        d.surface(x, ty, 2, thumb, 1, Theme.mix(Theme.GLASS_HUD, 0x73ffffff, hover));
    }

    /** Three small dots in a row, centered on the given point. */
    static void dots(Draw d, float cx, float cy, int argb) {
        d.push(cx, cy, 0.25f);
        float px = d.pxPerUnit; d.pxPerUnit = px * 0.25f;
        try {
            // The 6-wide dots start at -14, -3 and 8 quarter units, putting their centres at -11,
            // 0 and 11 around the given point.
            for (int k = -1; k <= 1; k++) d.dot(k * 11 - 3, -3, 6, argb);
        } finally {
            d.pxPerUnit = px;
            d.pop();
        }
    }

    /**
     * Draws the logo image. Returns false when the image is unavailable so the caller can draw a
     * fallback instead.
     */
    static boolean logo(Draw d, float x, float y, float size) {
        // The image is requested at the on-screen pixel size rather than the logical size.
        Images.Sized img = Images.get(LOGO, 128, Math.round(size * d.pxPerUnit));
        if (img == null) return false;
        d.image(img.id, x, y, size, size, 0f, 0f, img.width, img.height, img.width, img.height, 0xffffffff);
        return true;
    }

    /**
     * Draws one module tile: the icon from the sheet when its cell can be read, else the module's
     * text icon as the fallback.
     */
    static void tile(Draw d, net.landavan.welmebex.qol.core.Module m, int x, int y, int size, float on) {
        d.surface(x, y, size, size, 5, Theme.mix(Theme.M_TILE, Theme.M_CARD_ON, on));
        int color = Theme.mix(0x8c9a9eaa, 0xe6ffffff, on);
        int index = ModuleIcons.index(m.id);
        float g = size * 0.72f;
        // Without texture support, draw the icon as precomputed color runs.
        if (index >= 0 && d.noTextures()) {
            int px = Math.round(g * d.pxPerUnit);
            int[] runs = Images.iconRuns(ICONS, 64, 8, index, px);
            float o = (size - g) / 2f;
            if (runs != null && d.runsAt(x + o, y + o, px, runs, color)) return;
        }
        Images.Sized img = index < 0 ? null : Images.get(ICONS, 64, Math.round(g * d.pxPerUnit));
        // The sheet has 8 icons per row, and this makes sure the sheet is tall enough for the
        // index's row. Index 10 maps to column 2, row 1.
        if (img != null && (index / 8 + 1) * img.unit <= img.height) {
            int u = (index % 8) * img.unit, v = (index / 8) * img.unit;
            float o = (size - g) / 2f;
            d.image(img.id, x + o, y + o, g, g, u, v, img.unit, img.unit, img.width, img.height, color);
            return;
        }
        // Multi-character text icons are drawn smaller so they fit the tile.
        float s = m.icon.length() > 1 ? 0.62f : 0.85f;
        d.labelMid(m.icon, x + (size - d.width(m.icon, s, true)) / 2f, y + size / 2f, color, s, true);
    }
}
