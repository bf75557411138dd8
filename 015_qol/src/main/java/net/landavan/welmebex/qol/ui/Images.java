package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Bundled pictures, loaded once and resized on demand to the size the screen needs.
 * <p>Each picture keeps only a few baked sizes; older ones are released as new sizes are requested.
 */
final class Images {

    /** One size of one picture, named by its texture. */
    static final class Sized {
        final Identifier id;
        /** Owns the backing texture, which is released when this size is evicted. */
        final net.landavan.welmebex.qol.ui.ShapeCache.Baked texture;
        final int width, height;
        /** The cell size in pixels this size was made for. */
        final int unit;

        Sized(net.landavan.welmebex.qol.ui.ShapeCache.Baked texture, int width, int height, int unit) {
            this.texture = texture;
            this.id = texture.id();
            this.width = width;
            this.height = height;
            this.unit = unit;
        }
    }

    private static final class Source {
        int[] argb;
        int w, h;
        /** Access-ordered, so the first entry is the least recently used size. */
        final LinkedHashMap<Integer, Sized> sizes = new LinkedHashMap<>(4, 0.75f, true);
    }

    /** Loaded pictures by path; a failed load is kept with no pixels so it is not retried. */
    private static final Map<String, Source> SOURCES = new HashMap<>();

    private Images() {
    }

    /** Reads the bundled file once, for CPU resampling and the on-demand bakes below. */
    private static Source loadSource(String path) {
        Source source = SOURCES.get(path);
        if (source != null) return source;
        source = new Source();
        // The entry is stored before loading, so a missing or unreadable file stays cached with
        // null pixels and is never read again.
        SOURCES.put(path, source);
        try (InputStream in = Images.class.getResourceAsStream("/assets/welmebex_qol/" + path)) {
            // A missing resource leaves argb null, which callers treat as an absent picture.
            if (in == null) return source;
            try (var image = NativeImage.read(in)) {
                source.w = image.getWidth();
                source.h = image.getHeight();
                source.argb = new int[source.w * source.h];
                for (int y = 0; y < source.h; y++) {
                    for (int x = 0; x < source.w; x++) {
                        source.argb[y * source.w + x] = image.getPixel(x, y);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[WelmeBex Utilities] Could not load " + path + ": " + e);
        }
        return source;
    }

    // Alpha spans of single icons cut from a sheet, keyed by (path, index, size).
    private static final Map<String, int[]> ICON_RUNS = new HashMap<>();

    /**
     * One cell of an icon sheet, scaled to {@code px} pixels a side, as alpha spans. {@code sourceUnit} is the cell size in the file and {@code cols} the number of cells per row.
     *
     * @return null when the size is larger than the cell, the file is missing or the cell lies outside it.
     */
    static int[] iconRuns(String path, int sourceUnit, int cols, int index, int px) {
        // Sizes below 4 become 4. Anything larger than the cell returns null rather than being
        // upscaled.
        px = Math.max(4, px);
        if (px > sourceUnit) return null; // never upscale.
        String key = path + "#" + index + "@" + px;
        int[] have = ICON_RUNS.get(key);
        if (have != null) return have;
        Source s = loadSource(path);
        // Cells are laid out row by row. Example: index 5, cols 4, sourceUnit 32 gives cx 32, cy
        // 32.
        int cx = index % cols * sourceUnit, cy = index / cols * sourceUnit;
        if (s.argb == null || cx + sourceUnit > s.w || cy + sourceUnit > s.h) return null;
        int[] cell = new int[sourceUnit * sourceUnit];
        for (int y = 0; y < sourceUnit; y++)
            System.arraycopy(s.argb, (cy + y) * s.w + cx, cell, y * sourceUnit, sourceUnit);
        int[] scaled = px == sourceUnit ? cell : Shapes.downscale(cell, sourceUnit, sourceUnit, px, px);
        int[] runs = Shapes.alphaRuns(scaled, px, px);
        // The cache is emptied all at once past 600 entries, not trimmed entry by entry.
        if (ICON_RUNS.size() > 600) ICON_RUNS.clear();
        ICON_RUNS.put(key, runs);
        return runs;
    }

    /**
     * The picture resized so that one cell of {@code sourceUnit} source pixels becomes {@code unitPx} screen pixels, clamped between 4 and {@code sourceUnit}.
     *
     * @return null when the file is not there.
     */
    static Sized get(String path, int sourceUnit, int unitPx) {
        Source source = loadSource(path);
        if (source.argb == null) return null;

        // Example with sourceUnit 32: a unitPx of 50 gives 32, and a unitPx of 2 gives 4.
        int unit = Math.max(4, Math.min(sourceUnit, unitPx));
        Sized have = source.sizes.get(unit);
        if (have != null) {
            // A cached size whose texture has been released is dropped and rebaked below.
            if (net.landavan.welmebex.qol.ui.ShapeCache.alive(have.texture)) return have;
            source.sizes.remove(unit); // the backing texture is gone; bake it again.
        }

        // Example: a 256x128 source with sourceUnit 32 and unit 16 becomes 128x64; the result is
        // never below 1.
        int w = Math.max(1, Math.round((float) (source.w * unit) / sourceUnit));
        int h = Math.max(1, Math.round((float) (source.h * unit) / sourceUnit));
        int[] px = Shapes.downscale(source.argb, source.w, source.h, w, h);
        if (px == source.argb) {
            w = source.w;
            h = source.h; // downscale returned the original pixels, so keep the original size.
        }

        // At most three sizes per picture; the least recently used one is released.
        if (source.sizes.size() >= 3) {
            // Access order makes the first entry the least recently used size; its texture is
            // handed to releaseLater.
            Iterator<Sized> it = source.sizes.values().iterator();
            net.landavan.welmebex.qol.ui.ShapeCache.releaseLater(it.next().texture);
            it.remove();
        }
        // When the width is unchanged, the source cell size is recorded, so the unit matches the
        // pixels actually baked.
        Sized sized = new Sized(net.landavan.welmebex.qol.ui.ShapeCache.bake(w, h, px, true), w, h, w == source.w ? sourceUnit : unit);
        source.sizes.put(unit, sized);
        return sized;
    }
}
