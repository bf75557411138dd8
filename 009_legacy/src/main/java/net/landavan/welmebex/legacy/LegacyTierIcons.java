/*
 * Maps tier source names and kit categories to one-character icon strings, returning an empty
 * string for anything unrecognised.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;

public final class LegacyTierIcons {
    private LegacyTierIcons() {}

    /**
     * Matching ignores case, and pvphq and flowpvp share one character.
     */
    public static String source(String source) {
        if (source == null) return "";
        switch (source.toLowerCase(Locale.ROOT)) {
            case "mctiers": return "\uE000";
            case "pvptiers": return "\uE001";
            case "subtiers": return "\uE002";
            case "pvphq":
            case "flowpvp": return "\uE00D";
            case "welmebex": return "\uE00E";
            case "mcpvp": return "\uE00F";
            default: return "";
        }
    }

    /**
     * The category is normalised by ProfileCache.normalizeMode first, so only normalised names are
     * matched, and smp and dia_smp share one character.
     */
    public static String kit(String category) {
        String normalized = ProfileCache.normalizeMode(category);
        switch (normalized) {
            case "sword": return "\uE003";
            case "axe": return "\uE004";
            case "uhc": return "\uE005";
            case "crystal": return "\uE006";
            case "nethpot": return "\uE007";
            case "pot": return "\uE008";
            case "mace": return "\uE009";
            case "bow": return "\uE00A";
            case "vanilla": return "\uE00B";
            case "smp":
            case "dia_smp": return "\uE00C";
            default: return "";
        }
    }
}
