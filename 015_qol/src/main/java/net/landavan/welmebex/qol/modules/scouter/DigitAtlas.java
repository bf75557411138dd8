package net.landavan.welmebex.qol.modules.scouter;

import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * One texture holding every reading glyph (digits, ',', '.', '-') drawn as
 * seven-segment shapes at a fixed pixel height. Drawing a number is a loop of
 * textured quads, one per glyph, so no per-string bitmap is needed.
 *
 * Each glyph is painted in three passes: an offset drop shadow, a faint
 * widened halo, and the opaque white body. {@link #bake} instead copies a
 * whole string into one texture of its own.
 */
public final class DigitAtlas {
	private static final String CHARS = "0123456789,.-";
	/** Per-digit segment masks (bit0=top … bit6=middle), seven-segment style. */
	private static final int[] MASKS = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
	private static int counter;

	final Identifier id;
	/** Kept so {@link #bake} can copy glyph cells into a new canvas. */
	private final Canvas pixels;
	private final double s;
	private final int pad, cellH, texW;
	private final int[] cellX = new int[CHARS.length()], cellW = new int[CHARS.length()], advance = new int[CHARS.length()];
	private boolean dead;

	DigitAtlas(double heightGui, double s) {
		this.s = s;
		// Glyph height in texture pixels, never below 6. For example, heightGui 7 at s 2 gives hp
		// 14, t 2, dw 7, pad 3 and cellH 20.
		int hp = Math.max(6, (int) Math.round(heightGui * s)); // glyph body height px
		int t = Math.max(1, (int) Math.round(hp * 0.13));       // segment thickness
		int dw = (int) Math.round(hp * 0.5);                 // digit body width
		// Headroom around each glyph body. It must hold the 1px shadow offset and the halo, whose
		// glow of max(1, round(s)) never exceeds ceil(s), so neither spills into a neighbouring
		// cell.
		this.pad = (int) Math.ceil(s) + 1;                 // outline headroom
		this.cellH = hp + 2 * pad;

		int x = 0;
		for (int i = 0; i < CHARS.length(); i++) {
			char ch = CHARS.charAt(i);
			// Punctuation advances less than digits and '-'.
			advance[i] = (ch == ',' || ch == '.') ? (int) Math.round(hp * 0.28) : (int) Math.round(hp * 0.62);
			cellW[i] = advance[i] + 2 * pad;
			cellX[i] = x;
			x += cellW[i];
		}
		this.texW = x;
		Canvas c = new Canvas(texW, cellH);
		int glow = Math.max(1, (int) Math.round(s));
		for (int i = 0; i < CHARS.length(); i++) {
			int ox = cellX[i] + pad;
			// Pass 1: a translucent black drop shadow, offset one pixel down-right.
			glyph(c, CHARS.charAt(i), ox + 1, pad + 1, dw, hp, t, 0, 0x5A000000);
			// Pass 2: a faint white halo, the glyph widened by the glow size.
			glyph(c, CHARS.charAt(i), ox, pad, dw, hp, t, glow, 0x38FFFFFF);
			// Pass 3: the opaque white glyph body.
			glyph(c, CHARS.charAt(i), ox, pad, dw, hp, t, 0, 0xFFFFFFFF);
		}
		this.pixels = c;
		// One static counter names both atlases and baked strings, so every registered texture
		// gets its own path.
		this.id = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/digits_" + (counter++));
		Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "welmebex_qol_digits", c.toImage()));
	}

	/** One glyph with its top-left at (x,y); grow>0 widens every stroke by that many pixels. */
	private static void glyph(Canvas c, char ch, int x, int y, int w, int h, int t, int grow, int argb) {
		int mid = h / 2;
		if (ch >= '0' && ch <= '9') {
			int m = MASKS[ch - '0'];
			seg(c, m, 0, x + t, y, w - 2 * t, t, grow, argb);                    // top
			seg(c, m, 1, x + w - t, y + t, t, mid - t, grow, argb);              // top-right
			// Lower verticals start one row below mid, so they never merge with the upper ones,
			// and they end where the bottom bar begins.
			seg(c, m, 2, x + w - t, y + mid + 1, t, h - mid - t - 1, grow, argb);// bot-right
			seg(c, m, 3, x + t, y + h - t, w - 2 * t, t, grow, argb);            // bottom
			seg(c, m, 4, x, y + mid + 1, t, h - mid - t - 1, grow, argb);        // bot-left
			seg(c, m, 5, x, y + t, t, mid - t, grow, argb);                      // top-left
			seg(c, m, 6, x + t, y + mid - t / 2, w - 2 * t, t, grow, argb);      // middle
		} else if (ch == '-') { // '-' sits at optical centre
			rect(c, x + t, y + mid - t / 2, w - 2 * t, t, grow, argb);
		} else { // ',' and '.' are a single dot on the baseline
			rect(c, x, y + h - t, t, t, grow, argb);
		}
	}

	private static void seg(Canvas c, int mask, int bit, int x, int y, int w, int h, int grow, int argb) {
		if ((mask & (1 << bit)) != 0) rect(c, x, y, w, h, grow, argb);
	}

	private static void rect(Canvas c, int x, int y, int w, int h, int grow, int argb) {
		c.rect(x - grow, y - grow, w + 2 * grow, h + 2 * grow, argb);
	}

	private int index(char ch) {
		return CHARS.indexOf(ch);
	}

	/** Gui-pixel width of a string (unknown glyphs are skipped). */
	public double width(String text) {
		double w = 0;
		for (int i = 0; i < text.length(); i++) {
			int k = index(text.charAt(i));
			// Advances are in texture pixels and dividing by s gives gui pixels, so an advance of
			// 9 at s 2 is 4.5.
			w += (k < 0) ? 0 : advance[k] / s;
		}
		return w;
	}

	/**
	 * Draws {@code text} left-anchored at (x,y) in gui pixels, with y at the
	 * glyph top; {@code argb} tints every glyph quad. Unknown characters are
	 * skipped.
	 */
	public void draw(Draw d, String text, double x, double y, int argb) {
		double cx = x;
		for (int i = 0; i < text.length(); i++) {
			int k = index(text.charAt(i));
			if (k < 0) continue;
			// Shift back by the padding so the glyph body, not the cell edge, lands at (x,y).
			int gx = (int) Math.round(cx - pad / s);
			int gy = (int) Math.round(y - pad / s);
			d.texture(id, gx, gy,
					(int) Math.round(cellW[k] / s), (int) Math.round(cellH / s),
					cellX[k], 0, cellW[k], cellH, texW, cellH, argb);
			// Step by advance, not cell width, so padded cells overlap and each glyph's shadow and
			// halo sit over the next glyph's padding.
			cx += advance[k] / s;
		}
	}

	/**
	 * Copies the glyphs of {@code text} into one new texture, laid out as
	 * {@link #draw} would, plus an optional line under the glyphs. Null for a
	 * string with no drawable glyphs.
	 */
	ScouterTextures.Baked bake(String text, boolean underline) {
		int totalAdv = 0;
		for (int i = 0; i < text.length(); i++) {
			int k = index(text.charAt(i));
			totalAdv += (k < 0) ? 0 : advance[k];
		}
		// Empty strings and strings made only of unknown characters both end here.
		if (totalAdv == 0) return null;
		int line = underline ? (int) Math.round(s * 3) : 0;
		// The last cell ends at its x plus advance plus 2*pad, which equals totalAdv + 2*pad. The
		// rows below cellH hold the underline.
		int w = totalAdv + 2 * pad, h = cellH + line;
		Canvas c = new Canvas(w, h);
		// Each glyph cell already holds all three passes, so blending its
		// non-transparent pixels reproduces the atlas painting.
		int x = 0;
		for (int i = 0; i < text.length(); i++) {
			int k = index(text.charAt(i));
			if (k < 0) continue;
			for (int yy = 0; yy < cellH; yy++)
				for (int xx = 0; xx < cellW[k]; xx++) {
					int px = pixels.px[yy * pixels.w + cellX[k] + xx];
					// Fully transparent pixels are skipped and the rest are blended, so
					// overlapping cells composite in order, as the successive quads in draw do.
					if (px >>> 24 != 0) c.blend(x + xx, yy, px);
				}
			x += advance[k];
		}
		if (underline) {
			int gap = (int) Math.round(s), th = Math.max(1, (int) Math.round(s));
			// The underline spans only the glyph bodies, starting at pad and running totalAdv
			// pixels, one gap below the cell.
			c.rect(pad, cellH + gap, totalAdv, th, 0xCCFFFFFF);
		}
		Identifier bid = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/number_" + (counter++));
		Minecraft.getInstance().getTextureManager().register(bid, new DynamicTexture(() -> "welmebex_qol_number", c.toImage()));
		return new ScouterTextures.Baked(bid, c.w, c.h, s, pad);
	}

	public boolean alive() { return !dead; }

	/**
	 * Marks the atlas dead without releasing its texture.
	 */
	void kill() { dead = true; }

	void close() {
		// Releases only the atlas texture; textures registered by bake stay registered.
		dead = true;
		Minecraft.getInstance().getTextureManager().release(id);
	}
}
