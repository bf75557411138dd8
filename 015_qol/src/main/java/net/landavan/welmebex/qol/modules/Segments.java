package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;

/**
 * A minimal seven-segment digit renderer built from plain rectangles, for
 * numbers that are meant to read like a display.
 */
final class Segments {

	private Segments() {
	}

	/** Per-digit masks over the seven segments: bit0 top, 1 top-right,
	 * 2 bottom-right, 3 bottom, 4 bottom-left, 5 top-left, 6 middle. */
	private static final int[] MASKS = {
		0b0111111, 0b0000110, 0b1011011, 0b1001111, 0b1100110,
		0b1101101, 0b1111101, 0b0000111, 0b1111111, 0b1101111,
	};

	/** Total advance width of {@code text} drawn at the given height. */
	static float width(String text, float height) {
		// This uses the same advance() as drawing, so the measured width matches what is drawn.
		float w = 0;
		for (char c : text.toCharArray()) {
			w += advance(c, height);
		}
		return w;
	}

	private static float advance(char c, float height) {
		if (c == ',' || c == '.') {
			return height * 0.28f;
		}
		if (c == ' ') {
			return height * 0.35f;
		}
		return height * 0.62f;
	}

	/** Draws digits, '-', ',' and '.' at (x,y); {@code height} is the cap height.
	 * With {@code glow} a faint, slightly enlarged copy is drawn underneath. */
	static void draw(Draw d, String text, float x, float y, float height, int color, boolean glow) {
		if (glow) {
			// The glow pass goes first with every rectangle grown 1 pixel on each side, so the
			// normal pass sits on top of it.
			draw(d, text, x, y, height, Theme.alpha(color, 0.22f), 1);
		}
		draw(d, text, x, y, height, color, 0);
	}

	private static void draw(Draw d, String text, float x, float y, float height, int color, int grow) {
		float cx = x;
		// For example, at height 10: t = 1, w = 5, h = 10 and mid = 5.
		int t = Math.max(1, Math.round(height * 0.13f)); // segment thickness
		int w = Math.round(height * 0.5f);               // digit width
		int h = Math.round(height);                      // digit height
		int mid = h / 2;
		for (char c : text.toCharArray()) {
			int ix = Math.round(cx);
			int iy = Math.round(y);
			if (c >= '0' && c <= '9') {
				int m = MASKS[c - '0'];
				seg(d, m, 0, ix + t, iy, w - 2 * t, t, color, grow);                  // top
				seg(d, m, 1, ix + w - t, iy + t, t, mid - t, color, grow);            // top right
				// The lower verticals start one pixel below mid, so they do not touch the upper
				// ones.
				seg(d, m, 2, ix + w - t, iy + mid + 1, t, h - mid - t - 1, color, grow); // bottom right
				seg(d, m, 3, ix + t, iy + h - t, w - 2 * t, t, color, grow);          // bottom
				seg(d, m, 4, ix, iy + mid + 1, t, h - mid - t - 1, color, grow);      // bottom left
				seg(d, m, 5, ix, iy + t, t, mid - t, color, grow);                    // top left
				seg(d, m, 6, ix + t, iy + mid - t / 2, w - 2 * t, t, color, grow);    // middle
			} else if (c == '-') {
				d.fill(ix + t - grow, iy + mid - t / 2 - grow, w - 2 * t + 2 * grow, t + 2 * grow, color);
			} else if (c == '.' || c == ',') {
				d.fill(ix - grow, iy + h - t - grow, t + 2 * grow, t + 2 * grow, color);
			}
			// Every character advances the cursor. Unsupported characters draw nothing but still
			// take a digit's width.
			cx += advance(c, height);
		}
	}

	private static void seg(Draw d, int mask, int index, int x, int y, int w, int h, int color, int grow) {
		if ((mask & (1 << index)) != 0) {
			d.fill(x - grow, y - grow, w + 2 * grow, h + 2 * grow, color);
		}
	}
}
