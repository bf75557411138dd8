package net.landavan.welmebex.qol.modules.scouter;

import java.util.Random;

/**
 * The scouter lens as an image: a squircle of tinted glass with a dark rim,
 * scan lines, etch lines, a glare band and an edge band; optionally the
 * housing with its arm and the radar ring. Also renders a separate seeded
 * crack overlay. Left eyes are mirrored horizontally.
 */
public final class LensSheet {
	/** Lens size in gui pixels and the rim width around it. */
	public static final int LENS_W = 150, LENS_H = 90, RIM = 3;
	/** Width of the housing box beside the lens. */
	public static final int HOUSING_W = 14;
	/** Width reserved for the arm beyond the housing. */
	public static final int ARM_W = 14;
	/** Radar ring centre offset from the lens centre, and its radius. */
	public static final double RADAR_DX = -33.75, RADAR_DY = 24.750000000000004, RADAR_R = 13.5;

	/** Rim/housing fill and etched-line colour. */
	private static final int DARK = 0xF01A1D22, EDGE = 0xFF3A3F47;

	private LensSheet() {
	}

	public static int boxW(boolean housing) {
		return LENS_W + 2 * RIM + (housing ? HOUSING_W + ARM_W : 0);
	}

	public static int boxH() {
		return LENS_H + 2 * RIM;
	}

	/**
	 * Horizontal extent at lens-space row {@code ly} of a squircle with
	 * half-width {@code a} and half-height {@code b}, centred vertically on the
	 * lens and horizontally on {@code cx}. The left side narrows toward the
	 * bottom and slightly toward the top. Null outside the shape.
	 */
	public static double[] extents(double ly, double a, double b, double cx) {
		double ny = (ly - LENS_H / 2.0) / b;
		if (ny < -1.0 || ny > 1.0) return null;
		// A superellipse of exponent 4, |x/a|^4 + |y/b|^4 = 1, so the sides are flatter than an
		// ellipse's.
		double half = a * Math.pow(1.0 - Math.pow(Math.abs(ny), 4), .25);
		// Only the left end is warped. Below centre it pulls in by up to 30% (ny 0.5 keeps 0.85 of
		// half), and above centre by up to 6%.
		return new double[]{cx - half * (1 - 0.30 * Math.max(0, ny)) * (1 + 0.06 * Math.min(0, ny)), cx + half};
	}

	/**
	 * Renders the lens + rim (+ housing + radar ring when asked) at scale
	 * {@code s}, mirrored for left eyes.
	 */
	static Canvas render(double s, int glassRgb, int opacityPct, boolean housing, boolean radar, boolean left) {
		int w = (int) Math.ceil(boxW(housing) * s), h = (int) Math.ceil(boxH() * s);
		Canvas c = new Canvas(w, h);
		int glass = 0xFF000000 | glassRgb;                                       // opaque glass colour
		// opacityPct is read as 0–100 and mapped to alpha 0–255, so 40 gives 102.
		int tint = Math.round(opacityPct * 2.55f) << 24 | glassRgb;          // glass tint at the chosen opacity
		// phase is 75 % 18 = 3, the lens-x column of each cross-hatch stripe.
		int a = LENS_W / 2, b = LENS_H / 2, phase = (int) Math.round(a) % 18;
		for (int ty = 0; ty < h; ty++) {
			// Lens-space row sampled at the texel centre; values below 0 or at or above LENS_H are
			// rim rows.
			double ly = (ty + 0.5) / s - RIM;
			// Growing both half-axes by RIM around the same centre puts the rim band outside the
			// glass outline.
			double[] rim = extents(ly, a + RIM, b + RIM, a);
			if (rim == null) continue;
			double[] g = extents(ly, a, b, a);
			int rimFrom = (int) Math.floor((rim[0] + RIM) * s), rimTo = (int) Math.ceil((rim[1] + RIM) * s);
			// On rim-only rows the glass span collapses onto rimTo, so the first loop paints the
			// whole row dark.
			int glassFrom = g == null ? rimTo : (int) Math.round((g[0] + RIM) * s);
			int glassTo = g == null ? rimTo : (int) Math.round((g[1] + RIM) * s);
			// Rim is painted only outside the glass span, so the tint is never laid over dark.
			for (int tx = rimFrom; tx < Math.min(rimTo, glassFrom); tx++) c.blend(tx, ty, DARK);
			for (int tx = Math.max(rimFrom, glassTo); tx < rimTo; tx++) c.blend(tx, ty, DARK);
			if (g == null) continue;
			int row = (int) Math.floor(ly);
			boolean edge1 = ly >= 0 && ly < 1, edge2 = ly >= LENS_H - 1 && ly < LENS_H;
			int x1 = (int) Math.round((g[0] + RIM) * s), x2 = (int) Math.round((g[1] + RIM) * s);
			for (int tx = x1; tx < x2; tx++) {
				double lx = (tx + 0.5) / s - RIM;
				c.blend(tx, ty, tint);
				if (row % 3 == 0) c.blend(tx, ty, 0x14000000);                 // scan lines
				if (row % 18 == 0) c.blend(tx, ty, 0x29000000 | glassRgb);   // major etch
				if (row % 2 == 0 && (int) Math.floor(lx) % 18 == phase)
					c.blend(tx, ty, 0x1F000000 | glassRgb);                  // cross hatch
				double glare = g[0] + ly * .55 + a * .15;                        // diagonal glare band
				// The band is 9 lens pixels wide and slides 0.55 right per row, starting 0.15a
				// past the left edge (11.25 at row 0). It is dropped on rows where it would not
				// fit inside the glass.
				if (glare > g[0] && glare + 9 < g[1] && lx >= glare && lx < glare + 9)
					c.blend(tx, ty, 0x12FFFFFF);
				// The edge band is max(1, round(s)) texels at each end of a row, plus the first
				// and last lens rows.
				boolean ew = tx < x1 + Math.max(1L, Math.round(s)) || tx >= x2 - Math.max(1L, Math.round(s));
				if (ew || edge1 || edge2) c.blend(tx, ty, 0xB3000000 | glassRgb); // edge band
			}
		}
		if (housing) drawHousing(c, s, glass);
		if (radar) drawRadarRing(c, s, glassRgb);
		// Flipping last mirrors the housing, arm and radar along with the glass.
		if (left) c.flipHorizontal();
		return c;
	}

	/**
	 * The glass's cracks alone: nine seeded wandering lines of short steps
	 * starting just right of the lens centre, each ending at the glass edge.
	 * Transparent elsewhere; left eyes are mirrored like the glass.
	 */
	static Canvas cracks(double s, long seed, boolean housing, boolean left) {
		Canvas c = new Canvas((int) Math.ceil(boxW(housing) * s), (int) Math.ceil(boxH() * s));
		// The same seed gives the same cracks. Changing the order or count of random draws shifts
		// every crack.
		Random random = new Random(seed);
		int a = LENS_W / 2, b = LENS_H / 2, dot = Math.max(1, (int) Math.round(s));
		// The start point is 10% right of and above centre, (82.5, 40.5) in lens space.
		double ox = a + .10 * a, oy = b - .10 * b;
		for (int k = 0; k < 9; k++) {
			// Each crack runs 37.5 to 90 lens pixels.
			double ang = random.nextDouble() * 2 * Math.PI, len = 0.5 * a + random.nextDouble() * a * .7;
			double x = ox, y = oy;
			for (double d = 0; d < len; d += 1.5) {
				// The heading drifts by up to ±0.175 rad per 1.5-pixel step.
				ang += (random.nextDouble() - .5) * .35;
				x += Math.cos(ang) * 1.5;
				y += Math.sin(ang) * 1.5;
				double[] g = extents(y, a, b, a);
				// A crack stops at its first step outside the glass, or earlier when its length
				// runs out.
				if (g == null || x < g[0] || x > g[1]) break;
				c.rect((int) Math.round((x + RIM) * s), (int) Math.round((y + RIM) * s), dot, dot, 0xE6F0FFF0);
			}
		}
		if (left) c.flipHorizontal();
		return c;
	}

	/**
	 * The housing box: rounded plaque, an etched top line, vent slots, and the
	 * arm running to the right edge of the sheet.
	 */
	private static void drawHousing(Canvas c, double s, int glass) {
		int hx = (int) Math.round((RIM + LENS_W) * s), hw = (int) Math.round(HOUSING_W * s);
		// The box top sits 31% of the lens height above centre, and the box spans 65% of that
		// height, from 17.1 to 75.6 lens pixels before RIM.
		int hy = (int) Math.round((RIM + LENS_H / 2.0 - LENS_H * .31) * s), hh = (int) Math.round(LENS_H / 2.0 * 1.3 * s);
		int r = (int) Math.round(4 * s);
		for (int y = hy; y < hy + hh; y++)
			for (int x = hx; x < hx + hw; x++) {
				// Rounded corners: keep pixels within radius r of the inset rectangle.
				int dx = Math.max(Math.max(hx + r - x, x - (hx + hw - 1 - r)), 0);
				int dy = Math.max(Math.max(hy + r - y, y - (hy + hh - 1 - r)), 0);
				if (dx * dx + dy * dy <= r * r) c.blend(x, y, DARK);
			}
		int one = Math.max(1, (int) Math.round(s));
		c.rect(hx + 2 * one, hy + 3 * one, hw - 4 * one, one, EDGE);           // etched top
		for (int i = 0; i < 4; i++)                                            // vent slots
			c.rect(hx + 3 * one, hy + hh / 2 + (int) Math.round(i * 4 * s), hw - 6 * one, one, 0xFF2A2E35);
		int armY = (int) Math.round((RIM + LENS_H / 2.0 - LENS_H / 2.0 * .10) * s);
		// The arm runs to c.w, so it also covers the right-hand RIM allowance, about 17*s texels.
		int armX = hx + hw, armW = c.w - armX;                                // runs to the right edge of the sheet
		c.rect(armX, armY, armW, (int) Math.round(8 * s), DARK);
		c.rect(armX, armY + one, armW, one, EDGE);
	}

	/**
	 * The radar spot: a white centre dot and a ring of radius
	 * {@link #RADAR_R} with a faint crosshair inside it.
	 */
	private static void drawRadarRing(Canvas c, double s, int glassRgb) {
		// The dot is 2s wide and shifted back by s to centre on the ring centre, (41.25, 69.75) in
		// lens space.
		c.rect((int) Math.round((RIM + LENS_W / 2.0 + RADAR_DX) * s - s), (int) Math.round((RIM + LENS_H / 2.0 + RADAR_DY) * s - s),
				(int) Math.round(2 * s), (int) Math.round(2 * s), 0xFFFFFFFF); // centre dot
		double cx = (RIM + LENS_W / 2.0 + RADAR_DX) * s, cy = (RIM + LENS_H / 2.0 + RADAR_DY) * s, r = RADAR_R * s;
		double half = Math.max(.5, .5 * s);
		// Two extra texels on each side keep the whole ring band inside the scan.
		int min = (int) Math.floor(-r - 2), max = (int) Math.ceil(r + 2);
		for (int dy = min; dy <= max; dy++)
			for (int dx = min; dx <= max; dx++) {
				double d = Math.sqrt(dx * dx + dy * dy);
				int x = (int) Math.round(cx) + dx, y = (int) Math.round(cy) + dy;
				// half is at least 0.5, so the ring stays at least one texel thick at small
				// scales.
				if (Math.abs(d - r) <= half) c.blend(x, y, 0x99000000 | glassRgb); // ring
				else if (d < r && (Math.abs(dx) <= half || Math.abs(dy) <= half)) c.blend(x, y, 0x33000000 | glassRgb); // crosshair
			}
	}
}
