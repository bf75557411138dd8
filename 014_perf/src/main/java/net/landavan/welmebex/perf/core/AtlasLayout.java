package net.landavan.welmebex.perf.core;

import java.util.Map;

/**
 * The size of an atlas and the positions, sizes, transparency and frame
 * counts of its sprites. Two equal layouts mean the chunk meshes still point
 * to the right places.
 */
public record AtlasLayout(int width, int height, Map<String, Sprite> sprites) {

    public record Sprite(int x, int y, int w, int h,
                         /** bit 0 = has transparency, bit 1 = has translucency. */
                         int transparency,
                         /** 1 = still, otherwise the number of unique animation frames. */
                         int frames) {}

    public boolean sameAs(AtlasLayout other) {
        // Map.equals compares every Sprite field by record equality. A null layout is never the
        // same.
        return other != null && width == other.width && height == other.height && sprites.equals(other.sprites);
    }
}
