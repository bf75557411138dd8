package net.landavan.welmebex.qol.modules.scouter;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * A CPU picture of {@code w x h} ARGB pixels that the scouter paints before it becomes a texture.
 * Painting blends over what is there (source over); pixels outside the canvas are skipped.
 */
final class Canvas {
	final int w, h;
	/** Row by row, ARGB. */
	final int[] px;

	Canvas(int w, int h) {
		this.w = w;
		this.h = h;
		this.px = new int[w * h];
	}

	/** Lays {@code argb} over the pixel at x, y. */
	void blend(int x, int y, int argb) {
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		int a = argb >>> 24;
		if (a == 0) return;
		int i = y * w + x, dst = px[i];
		if (a == 255) {
			px[i] = argb;
			return;
		}
		int da = dst >>> 24;
		// Source-over: out alpha = a + da * (1 - a), colours weighted by what each side adds.
		int oa = a + da * (255 - a) / 255;
		if (oa == 0) return;
		int c = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int s = (argb >> shift) & 0xFF, d = (dst >> shift) & 0xFF;
			c |= ((s * a + d * da * (255 - a) / 255) / oa) << shift;
		}
		px[i] = oa << 24 | c;
	}

	/** Blends a filled rectangle, cut to the canvas. */
	void rect(int x, int y, int rw, int rh, int argb) {
		for (int yy = Math.max(0, y); yy < Math.min(h, y + rh); yy++)
			for (int xx = Math.max(0, x); xx < Math.min(w, x + rw); xx++) blend(xx, yy, argb);
	}

	/** Mirrors the picture left to right. */
	void flipHorizontal() {
		for (int y = 0; y < h; y++) {
			for (int l = y * w, r = l + w - 1; l < r; l++, r--) {
				int t = px[l];
				px[l] = px[r];
				px[r] = t;
			}
		}
	}

	/** A new image of the pixels, for a texture. */
	NativeImage toImage() {
		NativeImage image = new NativeImage(w, h, true);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) image.setPixel(x, y, px[y * w + x]);
		return image;
	}
}
