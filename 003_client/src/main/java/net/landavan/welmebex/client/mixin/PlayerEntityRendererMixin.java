/*
 * Adds a tier-badge line and a clan line above other players' nametags by hooking the end of the
 * avatar name-label submission. On each frame the hook first checks the nametag toggle, a 96-block
 * range and that a player UUID can be resolved. It then reads a per-UUID cache entry, which
 * refreshEntry re-checks at most every 200 ms. A refresh rejects players missing from the online
 * list, the local player and players without cached stats. It rebuilds the text components only
 * when the stats instance, config flags, friend state or category changed, and entries unused for
 * 10 s are pruned during refreshes.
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

  /**
   * Added to badgeY to lift the clan line above the badge line; with no badge line, the clan line
   * takes the badge position instead.
   */
  private static final double STACKED_NAMETAG_LINE_GAP = 0.28D;

  // Never render our badges above this squared distance.
  private static final double MAX_RENDER_DISTANCE_SQ = 96.0D * 96.0D;

  // Per-player cache, rebuilt whenever the player's stats instance, the effective
  // category, the friend state, or any display config flag changes.
  // The refresh interval limits how often the per-player checks re-evaluate.
  private static final long META_REFRESH_INTERVAL_MS = 200L;

  // Nametag cache properties.
  private static final long CACHE_CLEANUP_INTERVAL_MS = 5000L;
  /**
   * Entries whose lastAccessMs is more than 10 s old are dropped, but pruning runs only inside
   * refreshEntry and at most every 5 s, so an unused entry can linger longer while no nametag
   * refreshes.
   */
  private static final long CACHE_ENTRY_TTL_MS = 10000L;

  /**
   * Keyed by player UUID; entries are mutated in place and reused across refreshes.
   */
  private static final Map<UUID, CachedNametag> NAMETAG_CACHE = new ConcurrentHashMap<>();
  /**
   * Starting at 0 makes the first refresh run a cleanup pass immediately.
   */
  private static long lastCleanupMs = 0L;

  /**
   * Injects at the end of the vanilla name-label submission and draws the badge and
   * clan lines above the player's name.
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
    // Any exception is logged instead of escaping into the vanilla label submission this code is
    // injected into, so a failing player only loses the badge for that frame.
    try {
      // Early out: if nametag rendering is disabled, don't render anything
      if (!WelmebexClientMod.isNametagEnabled()) {
        return;
      }

      // Compared squared to avoid a square root: 96 * 96 = 9216, so a player 100 blocks away
      // (10000) is skipped.
      double distSq = state.distanceToCameraSq;
      if (distSq > MAX_RENDER_DISTANCE_SQ) {
        return;
      }

      // Null when there is no world or when the entity id does not belong to a Player.
      UUID playerUuid = resolveUuid(state);
      if (playerUuid == null) {
        return;
      }

      // Time-based cache refresh
      long currentTime = System.currentTimeMillis();
      CachedNametag entry = NAMETAG_CACHE.get(playerUuid);
      // Refresh when the entry is missing or due. For example, a refresh at t=1000 sets
      // refreshAtMs to 1200, so frames from 1000 to 1199 reuse the entry as is.
      if (entry == null || currentTime >= entry.refreshAtMs) {
        entry = refreshEntry(playerUuid, entry, currentTime);
      }
      // Updated on every frame that reaches this point, so cleanup never prunes a player who is
      // still being drawn.
      entry.lastAccessMs = currentTime;
      // False for players rejected during refresh and for those whose badge and clan lines are
      // both empty.
      if (!entry.shouldRender) {
        return;
      }

      // Distance is recorded before the LOD decision, so candidates that the LOD check then
      // rejects are still recorded.
      NametagLodController.record(distSq);
      if (!NametagLodController.shouldRender(distSq)) {
        return;
      }

      // The entity height is floored at 1.8, then 0.35 and the configured nametag distance are
      // added. With height 1.8 and distance 0 the badge sits at 2.15, and a stacked clan line at
      // 2.43.
      double badgeY = Math.max(1.8F, state.boundingBoxHeight) + 0.35D + WelmebexClientMod.getNametagDistance();
      // Clan line is stacked above the badge line when a badge is shown
      double clanY = entry.badgeEmpty ? badgeY : badgeY + STACKED_NAMETAG_LINE_GAP;
      Minecraft client = Minecraft.getInstance();
      // With the background option off, 0 is passed as the background colour; otherwise the alpha
      // comes from the client's background-opacity option.
      int backgroundColor = WelmebexClientMod.isNametagBackgroundEnabled()
              ? ARGB.color(client.options.getBackgroundOpacity(0.25F), -16777216)
              : 0;

      if (!entry.clanEmpty) {
        welmebex$drawBadge(client.font, entry.clan, matrices, vertexConsumers, clanY,
                backgroundColor, cameraRenderState, state);
      }

      if (!entry.badgeEmpty) {
        welmebex$drawBadge(client.font, entry.badge, matrices, vertexConsumers, badgeY,
                backgroundColor, cameraRenderState, state);
      }
    } catch (Exception e) {
      LOGGER.error("[Nametag] Render error", e);
    }
  }

  /**
   * Draws one line as camera-facing text. It pushes the pose, lifts to y + 0.5, rotates to the
   * camera orientation and scales to 0.025 with Y negated so the text is upright. It centres the
   * text by half its width, then pops so the transform does not leak into later submissions.
   */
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
    FormattedCharSequence text = NametagLayoutCache.track(badge);
    int widthOffset = NametagLayoutCache.width(font, text);
    // Crouching players get NORMAL mode, which hides the text behind blocks, and half-alpha white
    // text; all others get SEE_THROUGH mode and opaque white.
    boolean deepTransparency = state.isCrouching;
    matrices.pushPose();
    matrices.translate(0.0D, y + 0.5D, 0.0D);
    matrices.rotate(cameraRenderState.orientation);
    matrices.scale(0.025F, -0.025F, 0.025F);
    vertexConsumers.submitText(
        matrices,
        -widthOffset / 2.0F,
        1.0F,
        text,
        false,
        deepTransparency ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH,
        LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 2),
        deepTransparency ? 0x80FFFFFF : 0xFFFFFFFF,
        backgroundColor,
        0
    );
    matrices.popPose();
  }

  private static CachedNametag refreshEntry(UUID playerUuid, CachedNametag entry, long currentTime) {
    // The existing entry is reused, so its built components and signature survive a refresh that
    // finds nothing changed.
    CachedNametag target = entry != null ? entry : new CachedNametag();
    // The timer and map entry are set before any rejection check, so rejected players are also
    // re-evaluated only every 200 ms rather than on every frame.
    target.refreshAtMs = currentTime + META_REFRESH_INTERVAL_MS;
    target.lastAccessMs = currentTime;
    NAMETAG_CACHE.put(playerUuid, target);

    // Periodically clean up old cache entries
    cleanupCache(currentTime);

    // Players with a non-version-4 UUID, or who are absent from the online list, get no badge.
    if (!isRealOnlinePlayer(playerUuid)) {
      target.shouldRender = false;
      return target;
    }

    Minecraft client = Minecraft.getInstance();
    // No badge is drawn over the local player.
    if (client.player != null && playerUuid.equals(client.player.getUUID())) {
      target.shouldRender = false;
      return target;
    }

    // Use cached stats only; request missing ones and skip until they arrive
    PlayerStats stats =
        WelmebexClientMod.getCacheManager().getCached(playerUuid);
    // Stats are only read from the cache. When they are missing they are requested and the player
    // stays hidden, so requestStats is called again on each 200 ms refresh until the stats arrive.
    if (stats == null) {
      WelmebexClientMod.getCacheManager().requestStats(playerUuid);
      target.shouldRender = false;
      return target;
    }

    String effectiveCategory = effectiveCategory(stats);
    int flags = configFlags();
    boolean friend =
        WelmebexClientMod.isFriendsEnabled()
            && FriendMarkerManager.isFriend(playerUuid);
    // Components are rebuilt only on a signature change. Stats compare by identity, so a new
    // PlayerStats instance forces a rebuild even when its content is equal.
    if (!target.signatureMatches(stats, flags, friend, effectiveCategory)) {
      rebuildComponents(target, stats, friend, effectiveCategory, flags);
    }

    target.shouldRender = !target.badgeEmpty || !target.clanEmpty;
    return target;
  }

  /**
   * Builds both lines and stores the inputs that produced them; signatureMatches compares against
   * these inputs later.
   */
  private static void rebuildComponents(
      CachedNametag target,
      PlayerStats stats,
      boolean friend,
      String effectiveCategory,
      int flags
  ) {
    // Clan tags are read here directly and also through bit 0 of flags, so toggling them changes
    // the signature and triggers this rebuild.
    MutableComponent clan = WelmebexClientMod.isClanTagsEnabled()
        ? TierColors.clanBadge(stats.getClan())
        : Component.empty();
    MutableComponent badge = buildBadgeText(stats, effectiveCategory);
    // The friend icon goes after the badge, with a reset-styled space only when the badge already
    // has text. friend is already false when friend markers are disabled.
    if (friend) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      badge.append(TierColors.friendIconBadge());
    }
    target.stats = stats;
    target.flags = flags;
    target.friend = friend;
    target.category = effectiveCategory;
    target.badge = badge;
    target.clan = clan;
    // Emptiness is judged by the rendered string, so components that carry only style count as
    // empty.
    target.badgeEmpty = badge.getString().isEmpty();
    target.clanEmpty = clan.getString().isEmpty();
  }

  private static void cleanupCache(long currentTime) {
    // Throttled to once per 5 s through the shared lastCleanupMs.
    if (currentTime - lastCleanupMs < CACHE_CLEANUP_INTERVAL_MS) {
      return;
    }
    lastCleanupMs = currentTime;

    // Remove entries that haven't been accessed for a long time
    NAMETAG_CACHE.values().removeIf(entry ->
      currentTime - entry.lastAccessMs > CACHE_ENTRY_TTL_MS);
  }

  private static final class CachedNametag {
    private PlayerStats stats;
    /**
     * -1 never equals configFlags, which sets only bits 0 to 8, so a new entry always fails its
     * first signature check and gets built.
     */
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
      // Stats compare by reference; category uses Objects.equals because it may be null.
      return this.stats == stats
          && this.flags == flags
          && this.friend == friend
          && Objects.equals(this.category, category);
    }
  }

  /**
   * Build the tier badge shown over the player's head.
   * <p>
   * Format: optional kit icon, then the enabled MCTiers, PvPTiers, Subtiers, MCPvP,
   * FlowPvP and internal ELO badges. Empty when no badge follows the kit icon.
   */
  private static MutableComponent buildBadgeText(PlayerStats stats, String selectedCategory) {
    // A null or blank category yields no badge at all, not even a kit icon.
    if (selectedCategory == null || selectedCategory.isBlank()) {
      return Component.empty();
    }

    PlayerStats.GamemodeStats eloBadge = stats.getVisibleWelmebexEloStats(selectedCategory);
    PlayerStats.GamemodeStats mctiersBadge = stats.getMctiersGamemode(selectedCategory);
    PlayerStats.GamemodeStats pvpBadge = stats.getPvptiersGamemode(selectedCategory);
    PlayerStats.GamemodeStats subtiersBadge = stats.getSubtiersGamemode(selectedCategory);
    PlayerStats.GamemodeStats mcpvpBadge = stats.getMcpvpGamemode(selectedCategory);
    PlayerStats.GamemodeStats flowpvpBadge = stats.getFlowpvpGamemode(selectedCategory);
    // For subtier categories, the MCTiers and PvPTiers badges are left out.
    boolean subtierKit = PlayerStats.isSubtierCategory(selectedCategory);

    MutableComponent badge = Component.empty();
    // The kit icon is added only when the player has stats for this gamemode and the kit-icon
    // option is on or no config is loaded.
    if (stats.hasAnyStatsForGamemode(selectedCategory) && kitIconEnabled()) {
      MutableComponent kitPrefix = TierColors.kitBadge(selectedCategory);
      if (!kitPrefix.getString().isEmpty()) {
        badge.append(kitPrefix);
      }
    }
    // This is the length after the kit icon. It is compared at the end, so a kit icon with no
    // badge after it returns an empty badge.
    int beforeExternalBadges = badge.getString().length();

    // MCTiers is hidden for subtier kits.
    if (!subtierKit && WelmebexClientMod.isMctiersNametagBadgeEnabled() && mctiersBadge != null) {
      // Each badge is preceded by a reset-styled space only when something is already in front of
      // it, so no leading space appears.
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      badge.append(
          TierColors.sourceBadge(
              TierColors.mctiersIcon(),
              mctiersBadge.getTierShort(),
              mctiersBadge.getElo()
          )
      );
    }

    // PvPTiers is hidden for subtier kits as well.
    if (!subtierKit && WelmebexClientMod.isPvptiersNametagBadgeEnabled() && pvpBadge != null) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      badge.append(
          TierColors.sourceBadge(
              TierColors.pvptiersIcon(),
              pvpBadge.getTierShort(),
              pvpBadge.getElo()
          )
      );
    }

    if (WelmebexClientMod.isSubtiersNametagBadgeEnabled() && subtiersBadge != null) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      badge.append(
          TierColors.sourceBadge(
              TierColors.subtiersIcon(),
              subtiersBadge.getTierShort(),
              subtiersBadge.getElo()
          )
      );
    }

    if (WelmebexClientMod.isMcpvpNametagBadgeEnabled() && mcpvpBadge != null) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      badge.append(
              TierColors.sourceBadge(
                      TierColors.mcpvpIcon(),
                      mcpvpBadge.getTierShort(),
                      mcpvpBadge.getElo()
              )
      );
    }

    // FlowPvP badge is rank-only.
    if (WelmebexClientMod.isFlowpvpNametagBadgeEnabled() && flowpvpBadge != null) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      // FlowPvP uses the rank-only variant, although tier and elo are still passed in.
      badge.append(
              TierColors.sourceBadgeRankOnly(
                      TierColors.flowpvpIcon(),
                      flowpvpBadge.getTierShort(),
                      flowpvpBadge.getElo()
              )
      );
    }

    // Internal ELO last, only when positive.
    if (WelmebexClientMod.isWelmebexNametagBadgeEnabled() && eloBadge != null && eloBadge.getElo() > 0) {
      if (!badge.getString().isEmpty()) {
        badge.append(Component.literal(" ").withStyle(ChatFormatting.RESET));
      }
      // The internal ELO badge takes the full tier from getTier, not getTierShort as the external
      // badges do, and is shown only for an elo above zero.
      badge.append(TierColors.internalEloBadge(eloBadge.getElo(), eloBadge.getTier()));
    }

    // For example, a one-character kit icon gives beforeExternalBadges = 1; if no badge was
    // appended, the length is still 1 and the result is empty.
    if (badge.getString().length() == beforeExternalBadges) {
      return Component.empty();
    }

    return badge;
  }

  private static boolean kitIconEnabled() {
    // A missing config counts as enabled.
    return WelmebexClientMod.getConfig() == null
        || WelmebexClientMod.getConfig().nametag_kit_icon;
  }

  /**
   * Encode every per-element nametag config flag as one int so the per-player cache can
   * detect a toggle with a single integer compare.
   */
  private static int configFlags() {
    // Bits are: 0 clan tags, 1 friends, 2 MCTiers, 3 PvPTiers, 4 Subtiers, 5 MCPvP, 6 FlowPvP, 7
    // internal ELO, 8 kit icon. For example, clan tags plus kit icon only gives 1 | 256 = 257.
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
   * Resolve the player's UUID by looking the entity up in the world by the id
   * captured in the render state.
   */
  private static UUID resolveUuid(AvatarRenderState state) {
    Minecraft client = Minecraft.getInstance();
    if (client.level == null) {
      return null;
    }
    // state.id is the entity id captured for this render; an id with no matching entity in the
    // world gives null.
    Entity entity = client.level.getEntity(state.id);
    if (entity instanceof Player player) {
      return player.getUUID();
    }
    return null;
  }

  // A player counts as real only with a version-4 UUID that is also present in
  // the online player list.
  private static boolean isRealOnlinePlayer(UUID uuid) {
    // Null or non-version-4 UUIDs are rejected before the list scan.
    if (uuid == null || uuid.version() != 4) return false;
    Minecraft client = Minecraft.getInstance();
    var connection = client.getConnection();
    if (connection == null) return false;
    // A linear scan of the online list, run on each refresh of each player.
    for (PlayerInfo info : connection.getOnlinePlayers()) {
      if (uuid.equals(info.getProfile().id())) return true;
    }
    return false;
  }

  private static String effectiveCategory(PlayerStats stats) {
    // When auto kit is on, the last auto-kit category replaces the manually selected one. The
    // result goes through this player's getBestAvailableGamemode and then becomes part of the
    // cache signature.
    String selectedCategory = WelmebexClientMod.isAutoKitEnabled()
        ? WelmebexClientMod.getLastAutoKitCategory()
        : WelmebexClientMod.getSelectedCategory();
    return stats.getBestAvailableGamemode(selectedCategory);
  }
}
