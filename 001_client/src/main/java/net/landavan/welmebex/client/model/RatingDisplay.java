/*
 * Decides which rating chips to show for a stat entry under a display mode string (tier, Elo or
 * both), with no UI code. clean maps any unknown mode to tier, and next cycles tier, then Elo,
 * then both, then back to tier.
 */
package net.landavan.welmebex.client.model;

import java.util.ArrayList;
import java.util.List;

/** UI-free rating chip rules (tier, Elo or both). */
public final class RatingDisplay {
    public static final String TIER = "tier";
    public static final String ELO = "elo";
    public static final String BOTH = "both";

    public enum Kind { TIER, PLACEMENT, ELO }
    public record Part(Kind kind, String text) {}

    private RatingDisplay() {}

    public static String clean(String mode) {
        return ELO.equals(mode) || BOTH.equals(mode) ? mode : TIER;
    }

    public static String next(String mode) {
        return switch (clean(mode)) {
            case TIER -> ELO;
            case ELO -> BOTH;
            default -> TIER;
        };
    }

    public static String label(String mode) {
        return switch (clean(mode)) {
            case ELO -> "Elo";
            case BOTH -> "Tier + Elo";
            default -> "Tier";
        };
    }

    public static boolean isRanked(String tier) {
        // The whole string must be H or L, then T, then a digit from 1 to 5, as in "HT3".
        return tier != null && tier.matches("[HL]T[1-5]");
    }

    public static List<Part> parts(int elo, String tier, String mode) {
        List<Part> out = new ArrayList<>();
        // A zero or negative Elo yields no chips in any mode.
        if (elo <= 0) return out;
        String m = clean(mode);
        Part rated = isRanked(tier) ? new Part(Kind.TIER, tier)
            : "Placement".equals(tier) ? new Part(Kind.PLACEMENT, "Placement") : null;
        Part number = new Part(Kind.ELO, String.valueOf(elo));
        // Without a ranked tier or "Placement", the Elo number is shown even in tier mode. For
        // example, Elo 1200 with a null tier in tier mode gives just "1200".
        if (ELO.equals(m) || rated == null) {
            out.add(number);
        } else if (BOTH.equals(m)) {
            out.add(rated);
            out.add(number);
        } else {
            out.add(rated);
        }
        return out;
    }
}
