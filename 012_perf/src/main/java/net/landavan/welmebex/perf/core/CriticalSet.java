package net.landavan.welmebex.perf.core;

import java.util.Locale;

/**
 * Listener classes that must never be deferred while the game is still loading.
 * Anything simple-named like one of these always runs immediately.
 */
public final class CriticalSet {
    private static final String[] KEYS = {
            "languagemanager", "texturemanager", "fontmanager", "fontrenderer", "textrenderer",
            "spriteatlastexture", "texturemap", "bakedmodelmanager", "modelmanager",
            "shadermanager", "splashmanager", "gamerenderer", "entityrenderer",
    };

    private CriticalSet() {}

    public static boolean isCritical(String className) {
        String n = className == null ? "" : className.toLowerCase(Locale.ROOT);
        // Only the simple name is compared. With no dot, lastIndexOf gives -1, so the whole
        // lowercased string is kept.
        String simple = n.substring(n.lastIndexOf('.') + 1);
        // This is an exact match, unlike the substring matching in Priorities.
        for (String k : KEYS) if (simple.equals(k)) return true;
        return false;
    }
}
