package net.landavan.welmebex.legacy.glass;

import java.util.Arrays;

/**
 * Shape maths for the legacy GUI renderer: rounded rects, rings and glass
 * textures, produced as ARGB pixel arrays holding white with alpha. Every
 * hard-edged consumer sees the rounded rect through {@link Sink}, so the
 * spans and the per-pixel rasters share one geometry.
 */
public final class Shapes {
    /** Supersampling factor per axis. */
    public static final int SLICE_K = 4;

    /** Width, in logical px, of the inward rim band drawn by {@link #sliceRim}. */
    public static final double RIM_WIDTH = 0.6;

    private Shapes() {
    }

    /** Clamped corner radius: never negative, capped at half the short side. */
    public static int radius(int w, int h, int requested) {
        // Example: w=10, h=6, requested=8 gives min(8, 3) = 3. Keeping 2r ≤ the short side means
        // the top and bottom corner rows never overlap.
        return Math.max(0, Math.min(requested, Math.min(w, h) / 2));
    }

    /**
     * Horizontal distance from row {@code i}'s pixel-centre to the circle's edge
     * — the corner inset for row {@code i} from the top/bottom of the rect.
     */
    public static int inset(int r, int i) {
        // Example r=4: row 0 has dy=3.5, sqrt(16-12.25)≈1.94, which rounds to 2, so the inset is
        // 2. Row 3 has dy=0.5, which gives an inset of 0.
        double dy = r - i - 0.5;
        return r - (int) Math.round(Math.sqrt(r * r - dy * dy));
    }

    /** Receives one horizontal run of the rounded rect per call. */
    public interface Sink {
        void fill(int x, int y, int w, int h);
    }

    /**
     * The rounded rect as horizontal spans: the middle block, then one row
     * per corner line at the top and bottom.
     */
    public static void spans(int w, int h, int radius, Sink sink) {
        int r = radius(w, h, radius);
        if (r == 0) {
            sink.fill(0, 0, w, h);
            return;
        }
        // The middle block is h-2r rows tall. When 2r equals h this is a zero-height call that
        // still counts as a run in fillCount.
        sink.fill(0, r, w, h - 2 * r);
        for (int i = 0; i < r; i++) {
            int inset = inset(r, i);
            sink.fill(inset, i, w - 2 * inset, 1);
            sink.fill(inset, h - 1 - i, w - 2 * inset, 1);
        }
    }

    /** Rounded-rect {@code w*h} ARGB pixels, opaque white inside, transparent outside. */
    public static int[] raster(int w, int h, int radius) {
        int[] px = new int[w * h];
        spans(w, h, radius, (x, y, sw, sh) -> {
            for (int yy = y; yy < y + sh; yy++) {
                for (int xx = x; xx < x + sw; xx++) {
                    px[yy * w + xx] = 0xffffffff;
                }
            }
        });
        return px;
    }

    /** Number of {@link #spans} fill runs. */
    public static int fillCount(int w, int h, int radius) {
        int r = radius(w, h, radius);
        // Must match the calls in spans: one middle block plus two rows per corner line.
        return r == 0 ? 1 : 1 + 2 * r;
    }

    /** Side of the square ring image for this radius/stroke (logical px). */
    public static int ringSize(int radius, int thickness) {
        // Odd side so the circle has a centre pixel. The +2 margin leaves room for the outline
        // pass's larger dots. Example: radius 5, thickness 2 gives 19, centre 9.
        return 2 * (radius + thickness + 2) + 1;
    }

    /**
     * Ring of square dots stamped along a circle; the outline pass uses
     * larger dots, the other pass also fills a 2×2 centre dot.
     */
    public static int[] ring(int radius, int thickness, boolean outlinePass) {
        int side = ringSize(radius, thickness);
        int c = side / 2;
        int[] px = new int[side * side];
        // At least 24 stamps, and 8 per unit of radius, so the stamped dots stay joined on larger
        // rings.
        int steps = Math.max(24, radius * 8);
        int size = outlinePass ? thickness + 2 : thickness;
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2.0 * i / steps;
            int x = c + (int) Math.round(Math.cos(a) * radius) - size / 2;
            int y = c + (int) Math.round(Math.sin(a) * radius) - size / 2;
            // Loop bounds clip each dot to the image, so dots near the border never index outside
            // the array.
            for (int yy = Math.max(0, y); yy < Math.min(side, y + size); yy++) {
                for (int xx = Math.max(0, x); xx < Math.min(side, x + size); xx++) {
                    px[yy * side + xx] = 0xffffffff;
                }
            }
        }
        if (!outlinePass) {
            for (int yy = c - 1; yy < c + 1; yy++) {
                for (int xx = c - 1; xx < c + 1; xx++) {
                    px[yy * side + xx] = 0xffffffff;
                }
            }
        }
        return px;
    }

    private static boolean[] mask(int w, int h, int radius) {
        int[] px = raster(w, h, radius);
        boolean[] m = new boolean[px.length];
        for (int i = 0; i < m.length; i++) {
            // Any non-zero pixel counts as inside. raster writes only opaque white or leaves 0.
            m[i] = px[i] != 0;
        }
        return m;
    }

    /**
     * Frosted body wash: white whose alpha fades along the diagonal toward
     * the bottom-right, plus a soft sheen band near the top.
     */
    public static int[] glassBody(int w, int h, int radius) {
        boolean[] m = mask(w, h, radius);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            float fy = h <= 1 ? 0f : (float) y / (h - 1);
            for (int x = 0; x < w; x++) {
                if (!m[y * w + x]) {
                    continue;
                }
                float fx = w <= 1 ? 0f : (float) x / (w - 1);
                float diagonal = fx * 0.35f + fy * 0.65f;
                // Base alpha falls off along the diagonal; the sheen peaks at 12% height.
                float a = 1f - 0.55f * diagonal;
                // The sheen is non-zero only for fy between -0.02 and 0.26. At the top-left the
                // base is 1.0, so the sum exceeds 1 and the min below clamps it to 255. The
                // bottom-right corner gets 0.45, which is alpha 115.
                float sheen = Math.max(0f, 1f - Math.abs(fy - 0.12f) / 0.14f) * 0.28f;
                int alpha = Math.min(255, Math.round((a + sheen) * 255));
                px[y * w + x] = (alpha << 24) | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * One-pixel overlay over the silhouette: a diagonal white rim (brightest
     * at the top-left, fading toward the bottom-right) plus a faint second
     * ring one pixel further inward.
     */
    public static int[] glassRim(int w, int h, int radius) {
        boolean[] m = mask(w, h, radius);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!m[y * w + x]) {
                    continue;
                }
                // Edge means a 4-neighbour is outside the mask or off the grid, so pixels on the
                // image border are always edge.
                boolean edge = !inside(m, w, h, x - 1, y) || !inside(m, w, h, x + 1, y)
                        || !inside(m, w, h, x, y - 1) || !inside(m, w, h, x, y + 1);
                if (edge) {
                    float t = (float) x / Math.max(1, w - 1) * 0.45f + (float) y / Math.max(1, h - 1) * 0.55f;
                    int alpha = Math.round(255f * (0.92f - 0.78f * t));
                    // The diagonal fade runs from 235 at t=0 to 36 at t=1. The floor of 24 keeps
                    // the far end of the rim visible.
                    px[y * w + x] = (Math.max(24, alpha) << 24) | 0x00FFFFFF;
                    continue;
                }
                boolean second = !inside(m, w, h, x - 2, y) || !inside(m, w, h, x + 2, y)
                        || !inside(m, w, h, x, y - 2) || !inside(m, w, h, x, y + 2);
                if (second) {
                    float t = ((float) x / Math.max(1, w - 1) + (float) y / Math.max(1, h - 1)) / 2f;
                    // The second ring is at most alpha 46 at the top-left and fades to 0 at the
                    // bottom-right.
                    px[y * w + x] = (Math.round((1f - t) * 46) << 24) | 0x00FFFFFF;
                }
            }
        }
        return px;
    }

    private static boolean inside(boolean[] m, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && m[y * w + x];
    }

    /** Anti-aliased rounded-rect silhouette on an {@code s}× supersampled grid (alpha = coverage). */
    public static int[] rrectSmooth(int w, int h, int radius, int s) {
        int r = radius(w, h, radius);
        int tw = w * s;
        int th = h * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            for (int tx = 0; tx < tw; tx++) {
                double d = distance((tx + 0.5) / s, (ty + 0.5) / s, w, h, r);
                // d is in logical px, so d*s is in texels. Coverage ramps over one texel: full at
                // d ≤ -0.5/s, none at d ≥ 0.5/s.
                int a = (int) Math.round(clamp01(0.5 - d * s) * 255);
                px[ty * tw + tx] = (a << 24) | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * Anti-aliased {@link #glassBody} on the same supersampled grid (alpha =
     * wash × silhouette coverage).
     */
    public static int[] glassBodySmooth(int w, int h, int radius, int s) {
        int r = radius(w, h, radius);
        int tw = w * s;
        int th = h * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            double fy = th <= 1 ? 0 : (double) ty / (th - 1);
            for (int tx = 0; tx < tw; tx++) {
                double cover = clamp01(0.5 - distance((tx + 0.5) / s, (ty + 0.5) / s, w, h, r) * s);
                if (cover <= 0) {
                    continue;
                }
                double fx = tw <= 1 ? 0 : (double) tx / (tw - 1);
                double a = 1.0 - 0.55 * (fx * 0.35 + fy * 0.65);
                double sheen = Math.max(0, 1.0 - Math.abs(fy - 0.12) / 0.14) * 0.28;
                // The min(1.0) matches the 255 clamp in glassBody, so the sheen cannot push alpha
                // past full coverage.
                int alpha = (int) Math.round(Math.min(1.0, a + sheen) * cover * 255);
                px[ty * tw + tx] = (alpha << 24) | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * Side of a corner slice: a (2r+1)-square rounded box for radius r,
     * padded by {@code pad} logical px on each side.
     */
    public static int sliceSide(int r, int pad) {
        return 2 * (r + pad) + 1;
    }

    /** Signed distance of a supersampled texel to the edge of the slice's rounded box. */
    private static double sliceDistance(int tx, int ty, int s, int r, int pad) {
        // Subtracting pad centres the (2r+1)-square box inside the padded slice. Example: r=3,
        // pad=0 gives a 7-px slice.
        return distance((tx + 0.5) / s - pad, (ty + 0.5) / s - pad, 2 * r + 1, 2 * r + 1, r);
    }

    /**
     * Vertical rim light: eases from 1.0 at the top down to 0.34 at the end
     * of the top arc, holds 0.34 across the centre row, then eases up to 0.52
     * toward the bottom.
     */
    private static double rimLight(double y, int r) {
        if (y < r) {
            double t = y / r;
            // Smoothstep t²(3-2t) over the top arc. The box is 2r+1 tall, so rows r to r+1 are the
            // single straight centre row.
            return 1.0 + (0.34 - 1.0) * (t * t * (3 - 2 * t));
        }
        if (y <= r + 1) {
            return 0.34;
        }
        double t = Math.min(1.0, (y - r - 1.0) / r);
        // Reaches 0.52 at y=2r+1, the bottom edge of the slice.
        return 0.34 + 0.18 * (t * t * (3 - 2 * t));
    }

    /** Corner slice fill: per-texel alpha = arc coverage (white RGB). */
    public static int[] sliceFill(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double a = clamp01(0.5 - sliceDistance(tx, ty, s, r, 0) * s);
                px[ty * t + tx] = (int) Math.round(a * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /** Rim overlay: alpha = an inward band {@link #RIM_WIDTH} wide × {@link #rimLight}. */
    public static int[] sliceRim(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            double light = rimLight((ty + 0.5) / s, r);
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, 0);
                // The difference of the coverage at the edge and the coverage RIM_WIDTH further in
                // gives the coverage of the band between them.
                double band = clamp01(0.5 - d * s) - clamp01(0.5 - (d + RIM_WIDTH) * s);
                px[ty * t + tx] = (int) Math.round(clamp01(band * light) * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * Soft top-down gloss: full haze at the top edge, fading quadratically
     * to nothing by the end of the top arc.
     */
    public static int[] sliceSheen(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        // Rows past the top arc are skipped below, so they are pre-filled with transparent white,
        // like the untouched pixels of the other textures.
        Arrays.fill(px, 0x00FFFFFF);
        for (int ty = 0; ty < t; ty++) {
            double y = (ty + 0.5) / s;        // only rows within the top arc get sheen
            if (y >= r) {
                continue;
            }
            double fade = 1.0 - y / r;
            // Quadratic fade: halfway down the arc (y=r/2) the haze is 0.25.
            fade *= fade;
            for (int tx = 0; tx < t; tx++) {
                double cover = clamp01(0.5 - sliceDistance(tx, ty, s, r, 0) * s);
                px[ty * t + tx] = (int) Math.round(cover * fade * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * Soft shadow slice: the rounded silhouette padded by {@code blur} px,
     * opaque inside and falling off over {@code blur} px beyond the edge.
     *
     * <p>The falloff uses a squared smoothstep profile rather than a linear
     * one, keeping the shadow dense near the edge and fading faster outside.
     */
    public static int[] sliceShadow(int r, int blur, int s) {
        int t = sliceSide(r, blur) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, blur);
                // Inside the box d ≤ 0 gives f=0 and full opacity. d ≥ blur gives 0. max(1, blur)
                // avoids dividing by zero when blur is 0, which leaves a 1-px falloff.
                double f = clamp01(d / Math.max(1, blur));
                double a = 1.0 - f * f * (3 - 2 * f);
                // Example: f=0.5 gives smoothstep 0.5, so a=0.5 and a² is 0.25, which is alpha 64.
                px[ty * t + tx] = (int) Math.round(a * a * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * A corner slice of a stroked ring (same pad=0 grid as {@link #sliceFill}).
     * The ring is the boundary of the filled arc: an outer edge on the arc
     * distance d and an inner edge {@code strokeTexels} texels further in,
     * anti-aliased on both sides.
     */
    public static int[] sliceRing(int r, int strokeTexels, int s) {
        int t = sliceSide(r, 0) * s;
        // Converts the stroke from texels to logical slice units so that it can be added to d.
        double width = (double) strokeTexels / s;    // slice space
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, 0);
                double band = clamp01(0.5 - d * s) - clamp01(0.5 - (d + width) * s);
                px[ty * t + tx] = (int) Math.round(clamp01(band) * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /** Anti-aliased magnifying-glass icon: a stroked lens ring plus a diagonal handle. */
    public static int[] magnifier(int size, int s) {
        int t = size * s;
        double c = size * 0.42;
        double radius = size * 0.29;
        double stroke = Math.max(0.9, size * 0.11);
        // 0.7071 ≈ cos 45°, so hx0 is the point where the lens circle crosses the x == y diagonal.
        double hx0 = c + radius * 0.7071;    // handle starts where the lens meets the diagonal
        double hx1 = size * 0.9;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double x = (tx + 0.5) / s;
                double y = (ty + 0.5) / s;
                double ring = Math.abs(Math.hypot(x - c, y - c) - radius) - stroke / 2.0;
                // Project onto the handle segment, which runs along the x == y diagonal.
                double u = clamp01((x - hx0 + (y - hx0)) / (2.0 * (hx1 - hx0)));
                double q = hx0 + u * (hx1 - hx0);
                double handle = Math.hypot(x - q, y - q) - stroke * 0.6;
                // min of the two distances is the union of the ring and the handle. Example size
                // 16: centre 6.72, radius 4.64, stroke 1.76.
                double a = clamp01(0.5 - Math.min(ring, handle) * s);
                px[ty * t + tx] = (int) Math.round(a * 255) << 24 | 0x00FFFFFF;
            }
        }
        return px;
    }

    /**
     * Anti-aliased {@link #glassRim} on the supersampled grid: a bright edge
     * line fading along the diagonal plus a faint second band further in.
     */
    public static int[] glassRimSmooth(int w, int h, int radius, int s) {
        int r = radius(w, h, radius);
        int tw = w * s;
        int th = h * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            double fy = th <= 1 ? 0 : (double) ty / (th - 1);
            for (int tx = 0; tx < tw; tx++) {
                double d = distance((tx + 0.5) / s, (ty + 0.5) / s, w, h, r);
                double cover = clamp01(0.5 - d * s);
                if (cover <= 0) {
                    continue;
                }
                double inside = -d;
                // inside is the depth in logical px. The line is full at the edge and fades to 0
                // at a depth of 1.1 px.
                double line = clamp01(1.0 - Math.max(0, inside) / 1.1);
                // The second band covers depths from 1.1 to 2.2 px and peaks at 0.18.
                double second = inside > 1.1 ? 0.18 * clamp01(1.0 - (inside - 1.1) / 1.1) : 0;
                double fx = tw <= 1 ? 0 : (double) tx / (tw - 1);
                double t = fx * 0.45 + fy * 0.55;
                // The larger of the two strengths is taken, so where they meet the band never adds
                // to the line.
                double strength = Math.max(line * (0.92 - 0.78 * t), second * (1.0 - t));
                int alpha = (int) Math.round(clamp01(strength) * cover * 255);
                px[ty * tw + tx] = (alpha << 24) | 0x00FFFFFF;
            }
        }
        return px;
    }

    /** Signed distance to a w×h rounded box with corner radius r (negative inside). */
    static double distance(double x, double y, int w, int h, int r) {
        // q is the offset past the straight sides. Where both parts are positive the point lies
        // beyond a corner, and its distance is measured to the corner arc.
        double qx = Math.abs(x - w / 2.0) - (w / 2.0 - r);
        double qy = Math.abs(y - h / 2.0) - (h / 2.0 - r);
        double ox = Math.max(qx, 0);
        double oy = Math.max(qy, 0);
        return Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - r;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Supersampling factor for the smooth-scaled glass textures: the largest
     * integer keeping the texture near 1M texels, clamped to 1..4.
     */
    public static int smoothScale(int w, int h) {
        // The long cast keeps w*h from overflowing int, and max(1) covers zero area. Example:
        // 400×300 gives sqrt(8.33), which floors to 2. Small textures hit the cap of 4.
        double s = Math.floor(Math.sqrt(1_000_000.0 / Math.max(1L, (long) w * h)));
        return (int) Math.max(1, Math.min(4, s));
    }
}
