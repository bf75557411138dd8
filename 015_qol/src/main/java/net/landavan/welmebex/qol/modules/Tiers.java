/*
 * Maps tier strings to a numeric score, to display text and to an opaque ARGB colour. tierColor
 * chains score into eloColor, so a tier's colour is the colour of its score on the same scale used
 * for ratings.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;

public final class Tiers {

    private Tiers() {
    }

    // Numeric score for a tier such as HT1 or LT5; 0 for anything unknown.
    public static int score(String tier) {
        if (tier == null) return 0;
        // Upper-casing, removing every T and then trimming lets "HT1", "ht1 " and "H1" all reach
        // case H1.
        return switch (tier.toUpperCase(Locale.ROOT).replace("T", "").trim()) {
            case "H1" -> 2500;
            case "L1" -> 2250;
            case "H2" -> 2000;
            case "L2" -> 1900;
            case "H3" -> 1700;
            case "L3" -> 1500;
            case "H4" -> 1200;
            case "L4" -> 1000;
            case "H5" -> 900;
            case "L5" -> 700;
            default -> 0;
        };
    }

    // Turns H3/L2 into HT3/LT2; "-" for no tier.
    public static String format(String tier) {
        if (tier == null || tier.isBlank()) return "-";
        String t = tier.toUpperCase(Locale.ROOT).trim();
        // Only a bare H or L with a digit 1 to 5 gets the T inserted; "HT3" fails the pattern and
        // passes through unchanged.
        if (t.matches("^[HL][1-5]$")) return (t.startsWith("H") ? "HT" : "LT") + t.substring(1);
        return t; // anything else passes through upper-cased
    }

    public static int tierColor(String tier) {
        int score = score(tier);
        // Unknown or null tiers get grey; known scores are clamped by eloColor at 2000, so HT1,
        // LT1 and HT2 share the same red.
        return score == 0 ? 0xFF9095A1 : eloColor(score);
    }

    // Interpolates between colour stops over 0..2000.
    public static int eloColor(int elo) {
        int value = Math.max(0, Math.min(2000, elo));
        int[][] anchors = {
                {0, 0xF8FAFC}, {700, 0xFFF7CC}, {1000, 0xFACC15},
                {1500, 0xF97316}, {2000, 0xEF4444}
        };
        for (int i = 0; i < anchors.length - 1; i++) {
            // The first stop at or above the value ends the segment, and each channel is blended
            // linearly from the previous stop; 850 gives t = 0.5 between 700 and 1000, so red is
            // round(255 + (250 - 255) * 0.5) = 253.
            if (value <= anchors[i + 1][0]) {
                double t = (double) (value - anchors[i][0]) / (anchors[i + 1][0] - anchors[i][0]);
                int a = anchors[i][1];
                int b = anchors[i + 1][1];
                int r = (int) Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
                int g = (int) Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
                int bl = (int) Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
                return 0xFF000000 | (r << 16) | (g << 8) | bl;
            }
        }
        return 0xFFEF4444;
    }
}
