package net.landavan.welmebex.legacy.fx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The id space shared by every consumer of a visual skin.
 *
 * An id is only ever the index into this list, so stored style strings that
 * no longer match anything degrade to a valid style instead of erroring.
 */
public final class FxStyle {

    public static final int EMBER = 0;
    public static final int STORM = 1;
    public static final int VOID = 2;
    public static final int FROST = 3;
    public static final int SAKURA = 4;
    public static final int GLITCH = 5;

    /**
     * List order defines the ids and must match the constants above. Inserting or reordering
     * changes what stored styles resolve to. Appending keeps existing ids.
     */
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
            "ember", "storm", "void", "frost", "sakura", "glitch"));

    /**
     * Index-aligned with NAMES. A missing entry makes hint throw for that id.
     */
    private static final List<String> HINTS = Collections.unmodifiableList(Arrays.asList(
            "Flames and sparks in your Elo colour.",
            "Blue white plasma, forked arcs, a cage of lightning.",
            "Violet event horizon, light gets pulled in and dies.",
            "Snow crystals, crystal facets, cold mist.",
            "Cherry blossom: petals drift around you.",
            "Hologram: pixel blocks, scan lines, torn rows."));

    private FxStyle() {
    }

    public static List<String> names() {
        return NAMES;
    }

    /** Index of a style name, or {@link #EMBER} for anything unrecognised. */
    public static int id(String name) {
        // Trimmed and lowercased with the root locale so the default locale cannot change
        // matching. Null and unknown names both give 0.
        int i = name == null ? -1 : NAMES.indexOf(name.trim().toLowerCase(Locale.ROOT));
        return i < 0 ? 0 : i;
    }

    /**
     * Tells a real "ember" apart from an unknown name that only falls back to ember.
     */
    public static boolean known(String name) {
        return name != null && NAMES.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    /** The name normalised to a known style string, unknown ones becoming ember. */
    public static String clean(String name) {
        return NAMES.get(id(name));
    }

    public static String next(String name) {
        // Cycles and wraps from glitch back to ember. An unknown name yields storm.
        return NAMES.get((id(name) + 1) % NAMES.size());
    }

    public static String label(String name) {
        return clean(name).toUpperCase(Locale.ROOT);
    }

    public static String hint(String name) {
        return HINTS.get(id(name));
    }
}
