package net.landavan.welmebex.perf.core;

import java.util.Locale;

/**
 * Classifies a resource listener by class name into one of three scheduling
 * priorities, so deferred reload work runs the most visible kinds first.
 * Pure logic, no Minecraft types.
 */
public final class Priorities {
    /** Priority 0: what the current view needs first. */
    private static final String[] NOW = {
            "atlas", "texturemanager", "texturemap", "spriteatlas",
            "modelmanager", "bakedmodel", "blockmodel", "itemmodel",
            "fontmanager", "fontrenderer", "textrenderer",
            "worldrenderer", "renderglobal", "gui",
            "shadermanager", "equipment",
            "entityrender", "blockentity", "itemrender",
            "colormap", "grasscolor", "foliagecolor",
    };

    /** Priority 1: other graphics-related listeners. */
    private static final String[] GRAPHICS = {
            "texture", "model", "render", "sprite", "particle",
            "painting", "mapdecoration", "cloud", "sky", "waypoint",
            "skin", "cape", "font", "shader", "post", "effect",
    };

    private Priorities() {}

    /** 0 = needed now, 1 = graphics-related, 2 = everything else. */
    public static int of(String listenerClassName) {
        String cn = listenerClassName == null ? "" : listenerClassName.toLowerCase(Locale.ROOT);
        // NOW is checked first, so "texturemanager" gets 0 even though it also contains "texture".
        // Substrings match anywhere, e.g. "gui".
        for (String k : NOW) if (cn.contains(k)) return 0;
        for (String k : GRAPHICS) if (cn.contains(k)) return 1;
        // Null and unmatched names fall to 2.
        return 2;
    }
}
