/*
 * Builds styled Minecraft chat components for tiers, Elo ratings, clan tags, kit icons and command
 * output. All rating colors come from one scale: getEloColor blends between fixed anchor colors
 * over the range 0 to 2000, and getTierColor maps each tier code to a fixed Elo on that scale.
 * Badges start from an empty root component and append small single-styled literal pieces, so each
 * piece keeps its own color and boldness. Icons are private-use characters drawn with the
 * welmebex:tier_icons font. The class holds no mutable state and every method is static.
 */
package net.landavan.welmebex.client.util;

import net.landavan.welmebex.client.model.PlayerStats;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

public final class TierColors {
    /**
     * Font resource that iconGlyph attaches to each icon character, so the glyph constants below
     * render from that font rather than the default one.
     */
    private static final Identifier TIER_ICON_FONT = Identifier.fromNamespaceAndPath("welmebex", "tier_icons");
    /**
     * Each glyph constant is a single private-use character looked up in the tier icon font;
     * source icons go through the public *Icon methods, kit icons through kitGlyph.
     */
    private static final String MCTIERS_GLYPH = "\uE000";
    private static final String PVPTIERS_GLYPH = "\uE001";
    private static final String SUBTIERS_GLYPH = "\uE002";
    private static final String FLOWPVP_GLYPH = "\uE00D";
    private static final String WELMEBEX_GLYPH = "\uE00E";
    private static final String MCPVP_GLYPH = "\uE00F";
    private static final String SWORD_GLYPH = "\uE003";
    private static final String AXE_GLYPH = "\uE004";
    private static final String UHC_GLYPH = "\uE005";
    private static final String CRYSTAL_GLYPH = "\uE006";
    private static final String NETHPOT_GLYPH = "\uE007";
    private static final String POT_GLYPH = "\uE008";
    private static final String MACE_GLYPH = "\uE009";
    private static final String BOW_GLYPH = "\uE00A";
    private static final String VANILLA_GLYPH = "\uE00B";
    private static final String SMP_GLYPH = "\uE00C";

    private TierColors() {}

    /**
     * Null or empty tiers fall back to a gray "N/A". Otherwise the label is reformatted but
     * colored from the raw tier string.
     */
    public static MutableComponent coloredTier(String tier) {
        if (tier == null || tier.isEmpty()) {
            return Component.literal("N/A").withStyle(ChatFormatting.GRAY);
        }
        String display = formatTier(tier);
        return componentWithHex(display, getTierColor(tier));
    }

    public static MutableComponent coloredElo(int elo) {
        return componentWithHex(String.valueOf(elo), getEloColor(elo));
    }

    /**
     * The title runs as a bold per-character gradient from orange to yellow after a bold
     * solid-orange brand word.
     */
    public static MutableComponent commandTitle(String title) {
        return Component.empty()
            .append(componentWithHex("Welmebex ", 0xFF7A00, true))
            .append(gradientComponent(title, 0xF97316, 0xFACC15, true));
    }

    public static MutableComponent commandLabel(String value) {
        return componentWithHex(value, 0xFFB347);
    }

    public static MutableComponent commandValue(String value) {
        return componentWithHex(value, 0xFFF7CC);
    }

    public static MutableComponent commandMuted(String value) {
        return componentWithHex(value, 0x9CA3AF);
    }

    public static MutableComponent commandAccent(String value) {
        return componentWithHex(value, 0xF97316);
    }

    public static MutableComponent commandSuccess(String value) {
        return componentWithHex(value, 0x86EFAC, true);
    }

    public static MutableComponent commandDanger(String value) {
        return componentWithHex(value, 0xFF6B5A, true);
    }

    /**
     * A positive Elo takes priority for the color, and both the tier label and the number share
     * it; with Elo 0 or below the tier's fixed color is used and the number is still shown.
     */
    public static MutableComponent eloBadge(String tier, int elo) {
        int color = elo > 0 ? getEloColor(elo) : getTierColor(tier);
        String display = formatTier(tier);
        return Component.empty()
            .append(componentWithHex(display, color))
            .append(componentWithHex(" ⚔ ", 0x4B5563))
            .append(componentWithHex(String.valueOf(elo), color));
    }

    public static MutableComponent eloOnlyBadge(int elo) {
        int color = getEloColor(elo);
        return Component.empty()
            .append(componentWithHex("⚔ ", 0x4B5563))
            .append(componentWithHex(String.valueOf(elo), color));
    }

    /**
     * Delegates with a null tier, so the badge is just the icon and the number.
     */
    public static MutableComponent internalEloBadge(int elo) {
        return internalEloBadge(elo, null);
    }

    /** The same badge with the visible tier label, when there is one, before the number. */
    public static MutableComponent internalEloBadge(int elo, String tier) {
        // A non-positive Elo yields an empty component rather than a badge, so callers can append
        // the result unconditionally.
        if (elo <= 0) {
            return Component.empty();
        }

        int color = getEloColor(elo);

        MutableComponent badge = Component.empty().append(welmebexIcon());
        if (tier != null && !tier.isEmpty()) {
            badge.append(componentWithHex(" " + formatTier(tier), color));
        }
        return badge
            .append(componentWithHex(" ", 0x6B7280))
            .append(componentWithHex(String.valueOf(elo), color));
    }

    public static MutableComponent clanBadge(PlayerStats.ClanInfo clan) {
        // A missing clan, missing tag or whitespace-only tag produces nothing; the tag is trimmed
        // and uppercased before display.
        if (clan == null || clan.getTag() == null || clan.getTag().isBlank()) {
            return Component.empty();
        }

        // Invalid or absent clan colors fall back to the brand orange.
        int color = parseHexColor(clan.getColorHex(), 0xFF7A00);
        return Component.empty()
            .append(componentWithHex("[", 0x6B7280))
            .append(componentWithHex(clan.getTag().trim().toUpperCase(), color, true))
            .append(componentWithHex("]", 0x6B7280));
    }

    public static MutableComponent friendIconBadge() {
        return Component.empty()
            .append(componentWithHex("◆", 0x22D3EE, true));
    }

    /**
     * The tier part is skipped for null or empty tiers and the Elo part for non-positive Elo, so
     * an icon with neither gives just the icon.
     */
    public static MutableComponent sourceBadge(MutableComponent icon, String tier, int elo) {
        MutableComponent badge = Component.empty().append(icon);
        if (tier != null && !tier.isEmpty()) {
            int color = elo > 0 ? getEloColor(elo) : getTierColor(tier);
            badge.append(componentWithHex(" ", 0x6B7280)).append(componentWithHex(formatTier(tier), color));
        }
        if (elo > 0) {
            badge.append(componentWithHex(" ⚔ ", 0x6B7280)).append(coloredElo(elo));
        }
        return badge;
    }

    /**
     * Same as sourceBadge without the trailing Elo number; Elo still decides the tier color when
     * positive.
     */
    public static MutableComponent sourceBadgeRankOnly(MutableComponent icon, String tier, int elo) {
        MutableComponent badge = Component.empty().append(icon);
        if (tier != null && !tier.isEmpty()) {
            int color = elo > 0 ? getEloColor(elo) : getTierColor(tier);
            badge.append(componentWithHex(" ", 0x6B7280)).append(componentWithHex(formatTier(tier), color));
        }
        return badge;
    }

    public static MutableComponent mctiersIcon() {
        return iconGlyph(MCTIERS_GLYPH);
    }

    public static MutableComponent pvptiersIcon() {
        return iconGlyph(PVPTIERS_GLYPH);
    }

    public static MutableComponent subtiersIcon() {
        return iconGlyph(SUBTIERS_GLYPH);
    }

    public static MutableComponent flowpvpIcon() {
        return iconGlyph(FLOWPVP_GLYPH);
    }

    public static MutableComponent mcpvpIcon() {
        return iconGlyph(MCPVP_GLYPH);
    }

    public static MutableComponent welmebexIcon() {
        return iconGlyph(WELMEBEX_GLYPH);
    }

    /**
     * Unknown or blank categories give an empty component instead of a missing-glyph character.
     */
    public static MutableComponent kitIcon(String category) {
        String glyph = kitGlyph(category);
        return glyph == null ? Component.empty() : iconGlyph(glyph);
    }

    public static MutableComponent kitBadge(String category) {
        String glyph = kitGlyph(category);
        if (glyph == null) {
            return Component.empty();
        }
        return Component.empty()
            .append(iconGlyph(glyph));
    }

    public static MutableComponent prefix() {
        return Component.empty()
            .append(componentWithHex("[", 0x4B5563))
            .append(componentWithHex("Elo", 0xFF7A00, true))
            .append(componentWithHex("tiers", 0xFFF7CC, true))
            .append(componentWithHex("] ", 0x4B5563));
    }

    public static MutableComponent separator() {
        // Forty equals signs fading from dark red to orange, not bold.
        return gradientComponent("======================================", 0x7F1D1D, 0xF97316, false);
    }

    public static MutableComponent thinSeparator() {
        return gradientComponent("-----------------------------", 0x4B5563, 0xFF7A00, false);
    }

    /**
     * The gamemode icon comes from the emoji table, not the font glyphs, and the name is shown
     * with only its first letter capitalized.
     */
    public static MutableComponent gamemodeName(String gamemode) {
        if (gamemode == null) {
            return Component.literal("Unknown").withStyle(ChatFormatting.GRAY);
        }
        String icon = getGamemodeIcon(gamemode);
        String displayName = capitalizeFirst(gamemode);
        return Component.empty()
            .append(componentWithHex(icon + " ", 0x9CA3AF))
            .append(componentWithHex(displayName, 0xFFF7CC));
    }

    public static MutableComponent statLine(String label, String value) {
        return Component.empty()
            .append(commandMuted("  " + label + ": "))
            .append(commandValue(value));
    }

    /**
     * Uses vanilla formatting codes instead of the hex palette, so the label is plain gray rather
     * than the muted hex color of statLine.
     */
    public static MutableComponent statLineColored(String label, String value, ChatFormatting color) {
        return Component.empty()
            .append(Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal(value).withStyle(color));
    }

    /**
     * Only one-letter codes such as "h3" are rewritten, giving "HT3"; anything else, including
     * "ht3", is returned exactly as passed, untrimmed and in its original case.
     */
    public static String formatTier(String tier) {
        if (tier == null || tier.isEmpty()) return "";
        String normalized = tier.toUpperCase().trim();
        if (normalized.matches("^[HL][1-5]$")) {
            return (normalized.startsWith("H") ? "HT" : "LT") + normalized.substring(1);
        }
        return tier;
    }

    public static int getTierColor(String tier) {
        // Null maps to the lightest anchor color, the same as Elo 0.
        if (tier == null) return 0xF8FAFC;
        // Removing every T folds "HT3" and "H3" into the same key; unknown keys drop to 0.
        String normalized = tier.toUpperCase().replace("T", "");
        int pseudoElo = switch (normalized) {
            // H1 and L1 both exceed the 2000 cap in getEloColor, so both render as the darkest
            // red.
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
        return getEloColor(pseudoElo);
    }

    private static MutableComponent iconGlyph(String glyph) {
        // setStyle replaces the whole style with just the font, then white is layered on so the
        // glyph is not tinted by a parent component.
        return Component.literal(glyph)
            .setStyle(Style.EMPTY.withFont(new FontDescription.Resource(TIER_ICON_FONT)))
            .withStyle(ChatFormatting.WHITE);
    }

    /**
     * Clamps to 0..2000, finds the first segment whose upper anchor is at or above the value, and
     * blends linearly within it; for example 850 lies halfway between 700 and 1000 and gives
     * 0xFDE271.
     */
    public static int getEloColor(int elo) {
        int value = Math.max(0, Math.min(2000, elo));
        int[][] anchors = {
            {0, 0xF8FAFC},
            {700, 0xFFF7CC},
            {1000, 0xFACC15},
            {1500, 0xC2410C},
            {2000, 0x7F1D1D}
        };

        for (int i = 0; i < anchors.length - 1; i++) {
            int[] start = anchors[i];
            int[] end = anchors[i + 1];
            // Value 0 matches the first segment with ratio 0 and returns its start color exactly.
            if (value <= end[0]) {
                double ratio = (double) (value - start[0]) / (double) (end[0] - start[0]);
                return interpolateColor(start[1], end[1], ratio);
            }
        }

        return 0x7F1D1D;
    }

    private static MutableComponent componentWithHex(String value, int rgb) {
        return Component.literal(value).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)));
    }

    private static MutableComponent componentWithHex(String value, int rgb, boolean bold) {
        return Component.literal(value).withStyle(
            Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(bold)
        );
    }

    /**
     * Accepts an optional single leading '#' and exactly six hex digits, so "#22D3EE" parses to
     * 0x22D3EE, while three-digit forms like "fff", null or non-hex text return the fallback.
     */
    private static int parseHexColor(String value, int fallback) {
        if (value == null) {
            return fallback;
        }

        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6) {
            return fallback;
        }

        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static MutableComponent gradientComponent(String value, int start, int end, boolean bold) {
        MutableComponent text = Component.empty();
        if (value == null || value.isEmpty()) {
            return text;
        }

        // Dividing by length minus one puts the first character at ratio 0 and the last at 1, so
        // "abc" gets 0, 0.5 and 1; the floor of 1 stops a one-character string from dividing by
        // zero.
        int max = Math.max(1, value.length() - 1);
        for (int i = 0; i < value.length(); i++) {
            double ratio = (double) i / max;
            // Each character becomes its own component, so long strings produce many siblings.
            text.append(componentWithHex(String.valueOf(value.charAt(i)), interpolateColor(start, end, ratio), bold));
        }
        return text;
    }

    /**
     * Blends each 8-bit channel separately and rounds half up; a ratio between 0 and 1 keeps every
     * channel within 0 to 255.
     */
    private static int interpolateColor(int start, int end, double ratio) {
        int sr = (start >> 16) & 0xFF;
        int sg = (start >> 8) & 0xFF;
        int sb = start & 0xFF;

        int er = (end >> 16) & 0xFF;
        int eg = (end >> 8) & 0xFF;
        int eb = end & 0xFF;

        int r = (int) Math.round(sr + (er - sr) * ratio);
        int g = (int) Math.round(sg + (eg - sg) * ratio);
        int b = (int) Math.round(sb + (eb - sb) * ratio);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Turns "HT3" or "ht 3" into "H3" by collapsing the two-letter prefixes and then dropping
     * every character that is not H, L or a digit; null becomes an empty string.
     */
    private static String normalizeTier(String tier) {
        if (tier == null) {
            return "";
        }

        return tier.toUpperCase()
            .replace("HT", "H")
            .replace("LT", "L")
            .replaceAll("[^HL0-9]", "");
    }

    private static String getGamemodeIcon(String gamemode) {
        // Callers must pass a non-null gamemode, since the switch lowercases it first; unmatched
        // names get a generic arrow.
        return switch (gamemode.toLowerCase()) {
            case "sword" -> "⚔";
            case "axe" -> "🪓";
            case "nethpot", "neth_pot" -> "⚗";
            case "uhc" -> "❤";
            case "smp", "dia_smp" -> "🏠";
            case "crystal", "cpvp" -> "💎";
            case "pot" -> "⚗";
            case "shield" -> "🛡";
            case "bow" -> "🏹";
            case "bed" -> "🛏";
            case "creeper" -> "💥";
            case "debuff" -> "☠";
            case "elytra" -> "🪽";
            case "mace" -> "🔨";
            case "manhunt" -> "⌖";
            case "minecart" -> "⛏";
            case "og_vanilla", "vanilla" -> "◈";
            case "speed" -> "✦";
            case "trident" -> "🔱";
            default -> "▸";
        };
    }

    private static String kitGlyph(String category) {
        // The category is normalized through PlayerStats before matching, so the switch below only
        // lists the normalized names.
        String normalized = PlayerStats.normalizeGamemode(category);
        if (normalized == null || normalized.isBlank()) {
            return null;
        }

        return switch (normalized) {
            case "sword" -> SWORD_GLYPH;
            case "axe" -> AXE_GLYPH;
            case "uhc" -> UHC_GLYPH;
            case "crystal" -> CRYSTAL_GLYPH;
            case "nethpot" -> NETHPOT_GLYPH;
            case "pot" -> POT_GLYPH;
            case "mace" -> MACE_GLYPH;
            case "bow" -> BOW_GLYPH;
            case "vanilla", "og_vanilla" -> VANILLA_GLYPH;
            case "smp", "dia_smp" -> SMP_GLYPH;
            default -> null;
        };
    }

    private static String capitalizeFirst(String s) {
        // Lowercases everything after the first character, so "NETHPOT" becomes "Nethpot" and
        // "neth_pot" becomes "Neth_pot"; null and empty are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
