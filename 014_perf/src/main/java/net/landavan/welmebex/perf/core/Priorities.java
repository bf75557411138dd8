/*
 * Ranks a class name as 0, 1 or 2 by case-insensitive substring match against two keyword lists,
 * with no match giving 2.
 */
package net.landavan.welmebex.perf.core;

import java.util.Locale;

/** Local priorities of the asset items (0 = CRITICAL). */
public final class Priorities {
    private static final String[] NOW = {
        "atlas", "texturemanager", "modelmanager", "blockmodel", "itemmodel",
        "fontmanager", "gui", "shadermanager", "equipment", "entityrender",
        "blockentity", "itemrender", "colormap", "grasscolor", "foliagecolor"
    };
    private static final String[] GRAPHICS = {
        "texture", "model", "render", "sprite", "particle", "painting",
        "mapdecoration", "cloud", "sky", "waypoint", "skin", "cape", "font",
        "shader", "post", "effect"
    };

    private Priorities() {}

    /** 0 = goes now · 1 = soon · 2 = when the queue calms down. */
    public static int of(String className) {
        String n = className == null ? "" : className.toLowerCase(Locale.ROOT);
        // NOW is tested before GRAPHICS, so "TextureManager" gets 0 even though it also contains
        // "texture"; a null name becomes "" and gets 2.
        for (String key : NOW) if (n.contains(key)) return 0;
        for (String key : GRAPHICS) if (n.contains(key)) return 1;
        return 2;
    }
}
