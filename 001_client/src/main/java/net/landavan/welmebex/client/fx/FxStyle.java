package net.landavan.welmebex.client.fx;

import java.util.List;
import java.util.Locale;

/**
 * The visual styles the aura can be drawn in. A style changes how the aura
 * looks, never gameplay.
 *
 * <p>Unknown or missing names resolve to EMBER, the safe default.
 */
public final class FxStyle {

	/**
	 * Each id equals the index into NAMES and HINTS, so the three orders must stay aligned.
	 */
	public static final int EMBER = 0;
	public static final int STORM = 1;
	public static final int VOID = 2;
	public static final int FROST = 3;
	public static final int SAKURA = 4;
	public static final int GLITCH = 5;

	private static final List<String> NAMES = List.of("ember", "storm", "void", "frost", "sakura", "glitch");
	private static final List<String> HINTS = List.of(
			"Flames and sparks in your Elo colour.",
			"Blue white plasma, forked arcs, a cage of lightning.",
			"Violet event horizon, light gets pulled in and dies.",
			"Snow crystals, crystal facets, cold mist.",
			"Cherry blossom: petals drift around you.",
			"Hologram: pixel blocks, scan lines, torn rows.");

	private FxStyle() {
	}

	public static List<String> names() {
		return NAMES;
	}

	public static int id(String name) {
		// Case and surrounding whitespace are ignored. Null or unknown names give EMBER.
		int i = name == null ? -1 : NAMES.indexOf(name.trim().toLowerCase(Locale.ROOT));
		return i < 0 ? EMBER : i;
	}

	/** True when {@code name} is a known style. Strict, unlike {@link #id} and
	 * {@link #clean}, which fall back to ember. */
	public static boolean known(String name) {
		return name != null && NAMES.contains(name.trim().toLowerCase(Locale.ROOT));
	}

	public static String clean(String name) {
		return NAMES.get(id(name));
	}

	public static String next(String name) {
		// Wraps around: "glitch" gives "ember". An unknown name counts as ember, so it gives
		// "storm".
		return NAMES.get((id(name) + 1) % NAMES.size());
	}

	public static String label(String name) {
		return clean(name).toUpperCase(Locale.ROOT);
	}

	public static String hint(String name) {
		return HINTS.get(id(name));
	}
}
