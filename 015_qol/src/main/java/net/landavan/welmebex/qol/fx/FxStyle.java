package net.landavan.welmebex.qol.fx;

import java.util.List;
import java.util.Locale;

/**
 * The names, ids and hints of the shared effect styles, kept in one list.
 */
public final class FxStyle {

    private FxStyle() {}

    /**
     * Each id is the index of its name in NAMES, and HINTS follows the same order. Reordering one
     * list means reordering all three.
     */
    public static final int EMBER = 0, STORM = 1, VOID = 2, FROST = 3, SAKURA = 4, GLITCH = 5;

    private static final List<String> NAMES = List.of(
            "ember", "storm", "void", "frost", "sakura", "glitch");

    private static final List<String> HINTS = List.of(
            "Flames and sparks in your Elo colour.",
            "Blue white plasma, forked arcs, a cage of lightning.",
            "Violet event horizon, light gets pulled in and dies.",
            "Snow crystals, crystal facets, cold mist.",
            "Cherry blossom: petals drift around you.",
            "Hologram: pixel blocks, scan lines, torn rows.");

    /** Every style name. */
    public static List<String> names() {
        return NAMES;
    }

    /** The effect id for a style name. Unknown falls back to Ember. */
    public static int id(String name) {
        // Trims and lower-cases first, so " Frost " gives 3. Null or an unknown name gives EMBER.
        int i = name == null ? -1 : NAMES.indexOf(name.trim().toLowerCase(Locale.ROOT));
        return i < 0 ? EMBER : i;
    }

    /** True when the name is a real style. */
    public static boolean known(String name) {
        return name != null && NAMES.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    /** The stored name for this style, or Ember when it is nothing known. */
    public static String clean(String name) {
        return NAMES.get(id(name));
    }

    /** The next style, wrapping. */
    public static String next(String name) {
        // Wraps at the end: "glitch" (5) gives (5 + 1) % 6 = 0, "ember". An unknown name counts as
        // ember, so it gives "storm".
        return NAMES.get((id(name) + 1) % NAMES.size());
    }

    /** The style name as a button label. */
    public static String label(String name) {
        return clean(name).toUpperCase(Locale.ROOT);
    }

    /** What the style does. */
    public static String hint(String name) {
        // Needs one hint per name, or a later style would index past the end of HINTS.
        return HINTS.get(id(name));
    }
}
