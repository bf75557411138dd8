/*
 * Decides a glow color for each rendered player other than the local one, and applies it only
 * while that player can be seen from the camera. After the renderer fills an entity render state,
 * the hook asks glowDecision for a color. The debug marker is checked first, then the clan
 * relation from cached player stats. The hook records that color in GlowColorStore. It then writes
 * the color to the state's outline when one of three line-of-sight rays from the camera reaches
 * the player, and writes 0 when none does.
 */
package net.landavan.welmebex.client.mixin;

import java.util.UUID;

import net.landavan.welmebex.client.DebugGlowManager;
import net.landavan.welmebex.client.GlowColorStore;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.model.PlayerStats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Controls both glow contexts after the recorded entity has been mapped into a render state.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityGlowMixin {

    /**
     * Runs at the end of finalizeRenderState, so the outline color written here is the value the
     * state keeps after the renderer has filled it.
     */
    @Inject(method = "finalizeRenderState", at = @At("TAIL"))
    private void welmebex$applyVisibleOnlyGlow(Entity entity, EntityRenderState state, CallbackInfo ci) {
        try {
            // Only players are handled, and invisible players are left as they are, so they get no
            // stored color and no outline change.
            if (!(entity instanceof Player player) || state.isInvisible) {
                return;
            }

            GlowDecision glow = glowDecision(player.getUUID());
            // The entity glow override reads the store, so the game keeps this player glowing.
            GlowColorStore.set(player.getUUID(), glow.color());
            // A disabled decision is GlowDecision.NONE, so the store receives color 0 for it.
            if (!glow.enabled()) {
                return;
            }

            // Occluded players keep their color in the store but get outline color 0 on this
            // state, so the outline appears only while at least one ray is clear.
            if (isVisibleFromCamera(player)) {
                state.outlineColor = glow.color();
            } else {
                state.outlineColor = 0;
            }
        } catch (Throwable ignored) {
            // Glow is auxiliary and must never break entity rendering.
            state.outlineColor = 0;
        }
    }

    /**
     * The debug marker wins even when clan glow is switched off. After it come the clan toggle,
     * the local player and the target's cached stats. The relation string then picks the enemy,
     * ally or own-clan color, and any other relation falls back to comparing clan tags. Each color
     * setting is parsed with a fixed fallback for missing or malformed values.
     */
    private static GlowDecision glowDecision(UUID targetUuid) {
        if (DebugGlowManager.shouldGlow(targetUuid)) {
            return new GlowDecision(true, fullAlpha(parseHex("#00f5ff", 0x00F5FF)));
        }

        if (!WelmebexClientMod.isClanGlowEnabled()) {
            return GlowDecision.NONE;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || targetUuid == null || targetUuid.equals(client.player.getUUID())) {
            return GlowDecision.NONE;
        }

        PlayerStats targetStats = WelmebexClientMod.getCacheManager().getCached(targetUuid);
        // Missing stats trigger a request and give no glow for this call; a later call can glow
        // once getCached returns stats.
        if (targetStats == null) {
            WelmebexClientMod.getCacheManager().requestStats(targetUuid);
            return GlowDecision.NONE;
        }

        String relation = targetStats.getRelation();
        if (relation.startsWith("enemy_")) {
            int enemyColor = parseHex(WelmebexClientMod.getClanEnemyGlowColor(), 0xFF2F2F);
            return WelmebexClientMod.isClanEnemyGlowEnabled()
                    ? new GlowDecision(true, fullAlpha(enemyColor))
                    : GlowDecision.NONE;
        }

        if (relation.startsWith("ally_")) {
            int allyColor = parseHex(WelmebexClientMod.getClanAllyGlowColor(), 0x38BDF8);
            return WelmebexClientMod.isClanAllyGlowEnabled()
                    ? new GlowDecision(true, fullAlpha(allyColor))
                    : GlowDecision.NONE;
        }

        if ("self_clan".equals(relation)) {
            if (!WelmebexClientMod.isClanSelfGlowEnabled()) {
                return GlowDecision.NONE;
            }
            // In clan mode the target's clan color is used when the target has a clan; otherwise
            // the configured clan glow color is used.
            int selfRgb = "clan".equals(WelmebexClientMod.getClanSelfGlowMode()) && targetStats.getClan() != null
                    ? parseHex(targetStats.getClan().getColorHex(), 0xFF7A00)
                    : parseHex(WelmebexClientMod.getClanClanGlowColor(), 0x22C55E);
            return new GlowDecision(true, fullAlpha(selfRgb));
        }

        // For any other relation, glow still applies when both players have clan tags that match
        // ignoring case, such as TAG and tag. This needs the local player's stats, which are
        // requested if missing.
        UUID selfUuid = client.player.getUUID();
        PlayerStats selfStats = WelmebexClientMod.getCacheManager().getCached(selfUuid);
        if (selfStats == null) {
            WelmebexClientMod.getCacheManager().requestStats(selfUuid);
            return GlowDecision.NONE;
        }
        if (selfStats.getClan() == null || selfStats.getClan().getTag() == null || targetStats.getClan() == null
                || targetStats.getClan().getTag() == null
                || !selfStats.getClan().getTag().equalsIgnoreCase(targetStats.getClan().getTag())) {
            return GlowDecision.NONE;
        }
        if (!WelmebexClientMod.isClanSelfGlowEnabled()) {
            return GlowDecision.NONE;
        }

        // Both clans are non-null here because the tag comparison above passed.
        int rgb = "clan".equals(WelmebexClientMod.getClanSelfGlowMode())
                ? parseHex(targetStats.getClan().getColorHex(), 0xFF7A00)
                : parseHex(WelmebexClientMod.getClanClanGlowColor(), 0x22C55E);
        return new GlowDecision(true, fullAlpha(rgb));
    }

    private static boolean isVisibleFromCamera(Player player) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || client.gameRenderer == null) {
            return false;
        }

        Vec3 camera = client.gameRenderer.mainCamera().position();
        // The height is at least 1.8, and the rays aim at 88, 52 and 18 percent of it: for a 1.8
        // tall player that is 1.584, 0.936 and 0.324 above the feet. The first clear ray ends the
        // check.
        double h = Math.max(1.8, player.getBbHeight());
        return clearRay(client, camera, new Vec3(player.getX(), player.getY() + h * 0.88, player.getZ()))
                || clearRay(client, camera, new Vec3(player.getX(), player.getY() + h * 0.52, player.getZ()))
                || clearRay(client, camera, new Vec3(player.getX(), player.getY() + h * 0.18, player.getZ()));
    }

    private static boolean clearRay(Minecraft client, Vec3 start, Vec3 end) {
        // Rays test block collision shapes and ignore fluids, so water between camera and player
        // does not hide the glow.
        ClipContext context = new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player);
        HitResult hit = client.level.clip(context);
        // A hit within 0.3 blocks of the aim point also counts as clear, since 0.09 is 0.3
        // squared.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) < 0.09;
    }

    /**
     * Accepts exactly six hex digits, with surrounding spaces and an optional leading # removed
     * first. " #FF2F2F " gives 0xFF2F2F, while null, "FFF" or non-hex text return the fallback.
     */
    private static int parseHex(String value, int fallback) {
        if (value == null) return fallback;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6) return fallback;
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Keeps the low 24 bits and forces the alpha byte to 0xFF, so 0x38BDF8 becomes 0xFF38BDF8.
     */
    private static int fullAlpha(int rgb) {
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    private record GlowDecision(boolean enabled, int color) {
        private static final GlowDecision NONE = new GlowDecision(false, 0);
    }
}
