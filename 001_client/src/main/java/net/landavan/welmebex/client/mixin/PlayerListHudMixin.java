/*
 * Extends the tab list so that, after the vanilla overlay builds a player's display name, the
 * handler appends rating badges for one category taken from cached stats. The entry first has to
 * pass isRealOnlinePlayer. Then the cache is read: a miss requests stats and leaves the name alone
 * for that render. effectiveCategory picks the category from the auto-kit or manual selection and
 * lets PlayerStats fall back. Badges are appended in a fixed order (kit icon, MCTiers, PvP Tier,
 * Subtiers, MCPvP, FlowPvP, then Elo), and each one is gated by its toggle and by data existing
 * for that source.
 */
package net.landavan.welmebex.client.mixin;

import java.util.UUID;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.model.PlayerStats.GamemodeStats;
import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerListHudMixin {

    /**
     * Runs at the return of getNameForDisplay, so it can read the name vanilla built and, being
     * cancellable, replace it through setReturnValue. Every early return leaves the vanilla name
     * as it was.
     */
    @Inject(at = @At("RETURN"), method = "getNameForDisplay", cancellable = true)
    private void welmebex$appendTierBadge(PlayerInfo entry, CallbackInfoReturnable<Component> cir) {
        try {
            // Only show badges for real online player profiles
            UUID uuid = entry.getProfile().id();
            // Unlisted or non-version-4 entries are dropped before any cache work, so they never
            // trigger a stats request.
            if (!isRealOnlinePlayer(uuid)) return;
            if (!WelmebexClientMod.isTablistEnabled()) return;

            PlayerStats stats = WelmebexClientMod.getCacheManager().getCached(uuid);
            if (stats == null) {
                // A cache miss asks for stats and returns with the name unchanged; badges can only
                // appear on a later render, once getCached returns an entry.
                WelmebexClientMod.getCacheManager().requestStats(uuid);
                return;
            }

            // Null when the player has no usable category in any consulted list, which leaves the
            // name unchanged.
            String selectedCategory = effectiveCategory(stats);
            if (selectedCategory == null || selectedCategory.isBlank()) {
                return;
            }
            // Each lookup returns null when its source lacks the category, and a null result just
            // skips that badge below. The Elo badge reads the visible Welmebex list, not the
            // internal one.
            GamemodeStats categoryStats = stats.getVisibleWelmebexEloStats(selectedCategory);
            GamemodeStats mcStats = stats.getMctiersGamemode(selectedCategory);
            GamemodeStats pvpStats = stats.getPvptiersGamemode(selectedCategory);
            GamemodeStats subStats = stats.getSubtiersGamemode(selectedCategory);
            GamemodeStats mcpvpStats = stats.getMcpvpGamemode(selectedCategory);
            GamemodeStats flowStats = stats.getFlowpvpGamemode(selectedCategory);
            // Subtier-only categories suppress the MCTiers and PvP Tier badges but still allow the
            // Subtiers, MCPvP, FlowPvP and Elo badges.
            boolean subtierCategory = PlayerStats.isSubtierCategory(selectedCategory);

            // Wrapping the returned component as the first child of an empty one keeps the
            // original name and its styling intact while badges are appended after it.
            MutableComponent modified = Component.empty().append(cir.getReturnValue());
            // A missing config counts as the kit icon being enabled.
            boolean kitIcon = WelmebexClientMod.getConfig() == null || WelmebexClientMod.getConfig().tablist_kit_icon;
            // The kit icon needs at least one tier source for the category; internal Elo alone
            // does not earn it.
            if (kitIcon && stats.hasAnyTierSourceForGamemode(selectedCategory)) {
                MutableComponent kitBadge = TierColors.kitBadge(selectedCategory);
                if (!kitBadge.getString().isEmpty()) {
                    modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                        .append(kitBadge);
                }
            }
            // Plain-text length after the name and optional kit icon, kept so the end of the
            // method can tell whether any source or Elo badge followed.
            int kitLength = modified.getString().length();

            // MCTiers badge (never for subtier categories)
            if (!subtierCategory && WelmebexClientMod.isMctiersTabBadgeEnabled() && mcStats != null) {
                // Each badge is preceded by a RESET-styled space so the gap does not inherit the
                // formatting of the text before it.
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.sourceBadge(
                        TierColors.mctiersIcon(),
                        mcStats.getTierShort(),
                        mcStats.getElo()
                    ));
            }

            // PvP Tier badge (never for subtier categories)
            if (!subtierCategory && WelmebexClientMod.isPvptiersTabBadgeEnabled() && pvpStats != null) {
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.sourceBadge(
                        TierColors.pvptiersIcon(),
                        pvpStats.getTierShort(),
                        pvpStats.getElo()
                    ));
            }

            // Sub Tiers badge
            if (WelmebexClientMod.isSubtiersTabBadgeEnabled() && subStats != null) {
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.sourceBadge(
                        TierColors.subtiersIcon(),
                        subStats.getTierShort(),
                        subStats.getElo()
                    ));
            }

            // MCPvP badge
            if (WelmebexClientMod.isMcpvpTabBadgeEnabled() && mcpvpStats != null) {
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.sourceBadge(
                        TierColors.mcpvpIcon(),
                        mcpvpStats.getTierShort(),
                        mcpvpStats.getElo()
                    ));
            }

            // Flow PvP badge (rank-only source badge)
            if (WelmebexClientMod.isFlowpvpTabBadgeEnabled() && flowStats != null) {
                // FlowPvP is the only source drawn with the rank-only badge variant.
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.sourceBadgeRankOnly(
                        TierColors.flowpvpIcon(),
                        flowStats.getTierShort(),
                        flowStats.getElo()
                    ));
            }

            // Elo badge (controlled by toggle)
            if (WelmebexClientMod.isWelmebexTabBadgeEnabled() && categoryStats != null && categoryStats.getElo() > 0) {
                // Shown only for a strictly positive Elo in the visible Welmebex list, so a zero
                // or negative value adds nothing.
                modified.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                    .append(TierColors.internalEloBadge(
                        categoryStats.getElo(),
                        categoryStats.getTier()
                    ));
            }

            // If nothing was added beyond the kit icon, the vanilla name is kept, so a lone kit
            // icon is never shown. For example, "Steve" plus a space and a one-character kit badge
            // gives length 7; if no badge followed, the length is still 7 and the method returns.
            if (modified.getString().length() == kitLength) return;

            cir.setReturnValue(modified);
        } catch (Exception ignored) {
            // Do not break rendering.
        }
    }

    /**
     * A player counts only with a random (version 4) UUID that also appears in the current
     * connection's online player list. Name-based ids such as version 3 are rejected, and so is
     * every entry while there is no connection.
     */
    private static boolean isRealOnlinePlayer(UUID uuid) {
        if (uuid == null || uuid.version() != 4) return false;
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) return false;
        // Linear scan of the listed players, repeated for each entry whenever its name is
        // requested.
        for (PlayerInfo online : client.getConnection().getOnlinePlayers()) {
            if (uuid.equals(online.getProfile().id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In auto-kit mode the last recorded auto-kit category is preferred, otherwise the manual
     * selection. getBestAvailableGamemode then normalizes it and falls back when the player has
     * nothing there.
     */
    private static String effectiveCategory(PlayerStats stats) {
        String preferred = WelmebexClientMod.isAutoKitEnabled()
            ? WelmebexClientMod.getLastAutoKitCategory()
            : WelmebexClientMod.getSelectedCategory();
        return stats.getBestAvailableGamemode(preferred);
    }
}
