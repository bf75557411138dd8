package net.landavan.welmebex.perf.core;

import java.util.Locale;

/** Systems that must never wait for the budget, matched by simple class name. */
public final class CriticalSet {
    private static final String[] KEYS = {
        "languagemanager", "texturemanager", "fontmanager", "atlasmanager",
        "shadermanager", "splashmanager", "gamerenderer"
    };

    private CriticalSet() {}

    public static boolean isCritical(String className) {
        String n = className == null ? "" : className.toLowerCase(Locale.ROOT);
        // Only the simple name must match exactly. "a.b.TextureManager" matches and
        // "MyTextureManager" does not. A null name becomes "" and matches nothing.
        String simple = n.substring(n.lastIndexOf('.') + 1);
        for (String key : KEYS) if (simple.equals(key)) return true;
        return false;
    }
}
