/*
 * Draws up to two extra text lines above nearby players' names: a tier badge line and, above it, a
 * clan tag line, both built from cached player stats. The hook runs after the normal name display
 * and skips players beyond 96 blocks. It then looks up a per-player CachedNametag, which
 * refreshEntry revisits at most every 200 ms. A refresh checks that the player is listed online
 * and is not the local player, and requests stats when none are cached. It rebuilds the text
 * components only when the stats object, config flags, friend status or category changed. Entries
 * unused for 10 seconds are dropped by a sweep that runs at most every 5 seconds.
 */
package net.landavan.welmebex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.FriendMarkerManager;
import net.landavan.welmebex.client.NametagLayoutCache;
import net.landavan.welmebex.client.NametagLodController;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PlayerEntityRendererMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/Nametag");
    private static final double STACKED_NAMETAG_LINE_GAP = 0.28;
    /**
     * Squared so it compares directly with distanceToCameraSq without a square root: 9216, a 96
     * block radius.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 96.0 * 96.0;
    private static final long META_REFRESH_INTERVAL_MS = 200L;
    private static final long CACHE_CLEANUP_INTERVAL_MS = 5_000L;
    private static final long CACHE_ENTRY_TTL_MS = 10_000L;
    /**
     * Static, so every renderer instance shares one map keyed by player UUID.
     */
    private static final Map<UUID, CachedNametag> NAMETAG_CACHE = new ConcurrentHashMap<>();
    /**
     * Starting at 0 makes the first refresh sweep at once.
     */
    private static long lastCleanupMs = 0L;

    /**
     * Runs after submitNameDisplay has queued the normal name, so these lines are added next to it
     * rather than replacing it.
     */
    @Inject(
        method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
        at = @At("TAIL")
    )
    private void welmebex$renderTierBadge(
        AvatarRenderState state,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        CameraRenderState cameraRenderState,
        CallbackInfo ci
    ) {
        try {
            if (!WelmebexClientMod.isNametagEnabled()) {
                return;
            }

            double distSq = state.distanceToCameraSq;
            if (distSq > MAX_RENDER_DISTANCE_SQ) {
                return;
            }

            UUID playerUuid = resolveUuid(state);
            if (playerUuid == null) {
                return;
            }

            long now = System.currentTimeMillis();
            CachedNametag cached = NAMETAG_CACHE.get(playerUuid);
            // A new player, or an entry past its refresh time, is refreshed; otherwise the cached
            // decision and components are reused, so stats lookups happen at most every 200 ms per
            // player.
            if (cached == null || now >= cached.refreshAtMs) {
                cached = refreshEntry(playerUuid, cached, now);
            }
            // Touching lastAccessMs on every call keeps the entry from being swept while the
            // player keeps being drawn.
            cached.lastAccessMs = now;
            if (!cached.shouldRender) {
                return;
            }

            // record is called for every player that reaches this point, including ones that
            // shouldRender then rejects.
            NametagLodController.record(distSq);
            if (!NametagLodController.shouldRender(distSq)) {
                return;
            }

            // A 1.8 tall player with nametag distance 0 gives baseY 2.15, and the clan line then
            // sits at 2.43. With no badge, the clan line takes baseY itself.
            double baseY = Math.max(1.8F, state.boundingBoxHeight) + 0.35 + WelmebexClientMod.getNametagDistance();
            double clanY = cached.badgeEmpty ? baseY : (baseY + STACKED_NAMETAG_LINE_GAP);
            Minecraft mc = Minecraft.getInstance();
            int backgroundColor = WelmebexClientMod.isNametagBackgroundEnabled()
                ? ARGB.color(mc.options.getBackgroundOpacity(0.25F), -16777216)
                : 0;

            // The clan line is drawn first and higher up; both lines share the same background
            // color.
            if (!cached.clanEmpty) {
                welmebex$drawBadge(mc.font, cached.clan, matrices, vertexConsumers, clanY, backgroundColor, cameraRenderState, state);
            }

            if (!cached.badgeEmpty) {
                welmebex$drawBadge(mc.font, cached.badge, matrices, vertexConsumers, baseY, backgroundColor, cameraRenderState, state);
            }
        } catch (Exception e) {
            LOGGER.error("[Nametag] Render error", e);
        }
    }

    private static void welmebex$drawBadge(
        Font font,
        Component badge,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        double y,
        int backgroundColor,
        CameraRenderState cameraRenderState,
        AvatarRenderState state
    ) {
        // The width also comes from NametagLayoutCache, which FontManagerMixin clears on font
        // reloads. Negating and halving it centers the text over the player.
        FormattedCharSequence sequence = NametagLayoutCache.track(badge);
        float xOffset = -NametagLayoutCache.width(font, sequence) / 2.0F;
        boolean inSneakingPose = state.isCrouching;

        // The push and the matching pop keep these transforms from reaching anything submitted
        // after this badge.
        matrices.pushPose();
        // The steps translate to the line height, turn to the camera orientation, then scale to
        // 0.025 per pixel with Y negated, so font space, which grows downward, reads upright in
        // the world.
        matrices.translate(0.0, y + 0.5, 0.0);
        matrices.mulPose(cameraRenderState.orientation);
        matrices.scale(0.025F, -0.025F, 0.025F);

        // Crouching switches to NORMAL display mode and color -2130706433; otherwise the text uses
        // SEE_THROUGH and -1.
        vertexConsumers.submitText(
            matrices,
            xOffset,
            1.0F,
            sequence,
            false,
            inSneakingPose ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH,
            LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 2),
            inSneakingPose ? -2130706433 : -1,
            backgroundColor,
            0
        );

        matrices.popPose();
    }

    /**
     * The refresh time is set before any early return, so a player without stats or not yet listed
     * is checked again only after 200 ms. The entry is stored before the sweep, and it survives
     * that sweep because its lastAccessMs is now.
     */
    private static CachedNametag refreshEntry(UUID playerUuid, CachedNametag cached, long now) {
        CachedNametag entry = cached != null ? cached : new CachedNametag();
        entry.refreshAtMs = now + META_REFRESH_INTERVAL_MS;
        entry.lastAccessMs = now;
        NAMETAG_CACHE.put(playerUuid, entry);
        cleanupCache(now);

        // Players absent from the connection's online list, or whose UUID is not version 4, get no
        // lines.
        if (!isRealOnlinePlayer(playerUuid)) {
            entry.shouldRender = false;
            return entry;
        }

        Minecraft mc = Minecraft.getInstance();
        // The local player never gets these lines.
        if (mc.player != null && playerUuid.equals(mc.player.getUUID())) {
            entry.shouldRender = false;
            return entry;
        }

        PlayerStats stats = WelmebexClientMod.getCacheManager().getCached(playerUuid);
        if (stats == null) {
            // Stats are requested and the entry stays hidden until a later refresh finds them
            // cached.
            WelmebexClientMod.getCacheManager().requestStats(playerUuid);
            entry.shouldRender = false;
            return entry;
        }

        String effectiveCategory = effectiveCategory(stats);
        int flags = configFlags();
        boolean friend = WelmebexClientMod.isFriendsEnabled() && FriendMarkerManager.isFriend(playerUuid);
        // stats is compared by reference, so getCached returning a different object forces a
        // rebuild even with equal content. Toggling any one badge setting changes flags and also
        // forces one.
        if (!entry.signatureMatches(stats, flags, friend, effectiveCategory)) {
            rebuildComponents(entry, stats, friend, effectiveCategory, flags);
        }

        // An entry renders when either line has text, for example a clan tag with no tier badges.
        entry.shouldRender = !entry.badgeEmpty || !entry.clanEmpty;
        return entry;
    }

    /**
     * Builds both components once and caches whether each is empty, so the per-frame path does not
     * flatten them again. The friend icon follows a space only when the badge already has text.
     */
    private static void rebuildComponents(CachedNametag entry, PlayerStats stats, boolean friend,
                                          String effectiveCategory, int flags) {
        MutableComponent clan = WelmebexClientMod.isClanTagsEnabled()
            ? TierColors.clanBadge(stats.getClan())
            : Component.empty();
        MutableComponent badge = buildBadgeText(stats, effectiveCategory);
        if (friend) {
            if (!badge.getString().isEmpty()) {
                // The separator uses RESET so it does not inherit the style of the text before it.
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.friendIconBadge());
        }

        entry.stats = stats;
        // Storing the inputs lets signatureMatches skip the next rebuild when none of them
        // changed.
        entry.flags = flags;
        entry.friend = friend;
        entry.category = effectiveCategory;
        entry.badge = badge;
        entry.clan = clan;
        entry.badgeEmpty = badge.getString().isEmpty();
        entry.clanEmpty = clan.getString().isEmpty();
    }

    /**
     * Entries idle for more than 10 seconds are dropped. One last drawn at t=0 survives a sweep at
     * t=10000 and is dropped by a sweep at t=10001 or later.
     */
    private static void cleanupCache(long now) {
        if (now - lastCleanupMs < CACHE_CLEANUP_INTERVAL_MS) {
            return;
        }

        lastCleanupMs = now;
        NAMETAG_CACHE.values().removeIf(entry -> (now - entry.lastAccessMs) > CACHE_ENTRY_TTL_MS);
    }

    /**
     * The order is the kit icon, then mctiers, pvptiers, subtiers, mcpvp, flowpvp and the internal
     * elo badge, each after a reset space when text is already present. mctiers and pvptiers are
     * left out for kits that isSubtierCategory marks. flowpvp uses the rank-only form, and the
     * internal badge needs an elo above 0.
     */
    private static MutableComponent buildBadgeText(PlayerStats stats, String effectiveKit) {
        if (effectiveKit == null || effectiveKit.isBlank()) return Component.empty();

        PlayerStats.GamemodeStats welmebexStats = stats.getVisibleWelmebexEloStats(effectiveKit);
        PlayerStats.GamemodeStats mctiersStats = stats.getMctiersGamemode(effectiveKit);
        PlayerStats.GamemodeStats pvptiersStats = stats.getPvptiersGamemode(effectiveKit);
        PlayerStats.GamemodeStats subtiersStats = stats.getSubtiersGamemode(effectiveKit);
        PlayerStats.GamemodeStats mcpvpStats = stats.getMcpvpGamemode(effectiveKit);
        PlayerStats.GamemodeStats flowpvpStats = stats.getFlowpvpGamemode(effectiveKit);
        boolean subtiersOnlyKit = PlayerStats.isSubtierCategory(effectiveKit);

        MutableComponent badge = Component.empty();
        if (stats.hasAnyStatsForGamemode(effectiveKit) && kitIconEnabled()) {
            MutableComponent kit = TierColors.kitBadge(effectiveKit);
            if (!kit.getString().isEmpty()) {
                badge.append(kit);
            }
        }

        // The length before source badges lets the end detect that none were added, and the result
        // is then empty, so a kit icon is never shown alone. A one-character kit icon with no
        // enabled sources leaves the length at 1 and returns empty.
        int beforeSourceBadgesLength = badge.getString().length();
        if (!subtiersOnlyKit && WelmebexClientMod.isMctiersNametagBadgeEnabled() && mctiersStats != null) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.sourceBadge(TierColors.mctiersIcon(), mctiersStats.getTierShort(), mctiersStats.getElo()));
        }

        if (!subtiersOnlyKit && WelmebexClientMod.isPvptiersNametagBadgeEnabled() && pvptiersStats != null) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.sourceBadge(TierColors.pvptiersIcon(), pvptiersStats.getTierShort(), pvptiersStats.getElo()));
        }

        if (WelmebexClientMod.isSubtiersNametagBadgeEnabled() && subtiersStats != null) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.sourceBadge(TierColors.subtiersIcon(), subtiersStats.getTierShort(), subtiersStats.getElo()));
        }

        if (WelmebexClientMod.isMcpvpNametagBadgeEnabled() && mcpvpStats != null) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.sourceBadge(TierColors.mcpvpIcon(), mcpvpStats.getTierShort(), mcpvpStats.getElo()));
        }

        if (WelmebexClientMod.isFlowpvpNametagBadgeEnabled() && flowpvpStats != null) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.sourceBadgeRankOnly(
                TierColors.flowpvpIcon(),
                flowpvpStats.getTierShort(),
                flowpvpStats.getElo()
            ));
        }

        if (WelmebexClientMod.isWelmebexNametagBadgeEnabled() && welmebexStats != null && welmebexStats.getElo() > 0) {
            if (!badge.getString().isEmpty()) {
                badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
            }
            badge.append(TierColors.internalEloBadge(welmebexStats.getElo(), welmebexStats.getTier()));
        }

        if (badge.getString().length() == beforeSourceBadgesLength) {
            return Component.empty();
        }

        return badge;
    }

    /**
     * A missing config counts as enabled.
     */
    private static boolean kitIconEnabled() {
        return WelmebexClientMod.getConfig() == null || WelmebexClientMod.getConfig().nametag_kit_icon;
    }

    /**
     * Sets one bit per display setting, nine bits in all, so flags range from 0 to 511. The
     * entry's initial -1 can never match it, which forces the first build.
     */
    private static int configFlags() {
        int flags = 0;
        if (WelmebexClientMod.isClanTagsEnabled()) flags |= 1;
        if (WelmebexClientMod.isFriendsEnabled()) flags |= 1 << 1;
        if (WelmebexClientMod.isMctiersNametagBadgeEnabled()) flags |= 1 << 2;
        if (WelmebexClientMod.isPvptiersNametagBadgeEnabled()) flags |= 1 << 3;
        if (WelmebexClientMod.isSubtiersNametagBadgeEnabled()) flags |= 1 << 4;
        if (WelmebexClientMod.isMcpvpNametagBadgeEnabled()) flags |= 1 << 5;
        if (WelmebexClientMod.isFlowpvpNametagBadgeEnabled()) flags |= 1 << 6;
        if (WelmebexClientMod.isWelmebexNametagBadgeEnabled()) flags |= 1 << 7;
        if (kitIconEnabled()) flags |= 1 << 8;
        return flags;
    }

    /**
     * Maps the render state back to an entity through its id in the client level. No level, or a
     * non-player entity, gives null, and the hook then draws nothing.
     */
    private static UUID resolveUuid(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }

        Entity entity = mc.level.getEntity(state.id);
        if (entity instanceof Player player) {
            return player.getUUID();
        }

        return null;
    }

    /**
     * Requires a version 4 UUID and a matching profile id in the connection's player list, which
     * is scanned linearly. A UUID whose version field is 3 is rejected before the scan.
     */
    private static boolean isRealOnlinePlayer(UUID playerUuid) {
        if (playerUuid == null || playerUuid.version() != 4) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            return false;
        }

        for (PlayerInfo listed : mc.getConnection().getOnlinePlayers()) {
            if (playerUuid.equals(listed.getProfile().id())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With auto-kit on, the last auto kit category is requested; otherwise the selected one is.
     * getBestAvailableGamemode then picks the category used, and a null or blank result yields an
     * empty badge line.
     */
    private static String effectiveCategory(PlayerStats stats) {
        String requestedCategory = WelmebexClientMod.isAutoKitEnabled()
            ? WelmebexClientMod.getLastAutoKitCategory()
            : WelmebexClientMod.getSelectedCategory();
        return stats.getBestAvailableGamemode(requestedCategory);
    }

    /**
     * The first four fields hold the inputs of the last build, the components and empty flags hold
     * its output, and the two times drive refresh and eviction.
     */
    private static final class CachedNametag {
        private PlayerStats stats;
        private int flags = -1;
        private boolean friend;
        private String category;
        private MutableComponent badge = Component.empty();
        private MutableComponent clan = Component.empty();
        private boolean badgeEmpty = true;
        private boolean clanEmpty = true;
        private boolean shouldRender = false;
        private long refreshAtMs = 0L;
        private long lastAccessMs = 0L;

        boolean signatureMatches(PlayerStats stats, int flags, boolean friend, String category) {
            return this.stats == stats && this.flags == flags && this.friend == friend && Objects.equals(this.category, category);
        }
    }
}
