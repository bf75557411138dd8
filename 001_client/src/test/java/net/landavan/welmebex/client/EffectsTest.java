/*
 * Checks the hit effects and the Elo auras on the game thread of a client that is signed in and in
 * a world. Screens and the HUD are read from the lines they print. Render hooks that the host
 * never calls, such as the level-render event and the GameRendererMixin handler, are invoked by
 * hand through ClientGame.onGameThread and ClientGame.handler. The aura test first makes sure
 * Kestrel's stats are cached. Only then does it add his player entity, so the aura code can find a
 * rating for him.
 */
package net.landavan.welmebex.client;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.landavan.welmebex.client.fx.AuraFx;
import net.landavan.welmebex.client.fx.HitFx;
import net.landavan.welmebex.client.fx.HitPost;
import net.landavan.welmebex.client.mixin.GameRendererMixin;
import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static net.landavan.welmebex.client.ClientGame.KESTREL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hit effects (the settings preview, the combo HUD, the world pass) and Elo auras. */
class EffectsTest {
    /**
     * Opens the Effects page of the mod menu, fires the preview combo, then reads the HUD once the
     * screen is closed.
     */
    @Test
    void thePreviewInTheSettingsFiresAComboThatTheHudCounts() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("modmenu").click("Effects").screen();
        // The mouse wheel over the page brings the preview row into view.
        ClientGame.onGameThread(() -> Minecraft.getInstance().gui.screen().mouseScrolled(300, 200, 0, -10));
        // The regex accepts a PLAY label whose y is 0 to 99, 100 to 299 or 300 to 329. For
        // example, "[screen] 40,312 PLAY" passes and a y of 330 does not, so the click only
        // happens once the row has scrolled into that band.
        game.tickUntil(() -> game.screen().stream().anyMatch(line -> line.matches("\\[screen] \\d+,(\\d{1,2}|[12]\\d\\d|3[0-2]\\d) PLAY")));
        // Escape closes the settings screen, so the hud command that follows reads the HUD and not
        // the menu.
        game.click("PLAY").run("key escape");
        List<String> hud = game.hud();
        // The " x5" suffix is the combo count the HUD draws after the preview.
        assertTrue(hud.stream().anyMatch(line -> line.endsWith(" x5")), hud.toString());
    }

    @Test
    void theWorldPassDrawsTheShockwavesAndGivesTheFlashesBackWhenItsShaderNeverLoads() throws Exception {
        ClientGame game = ClientGame.inWorld();
        HitFx fx = HitFx.get();
        // The game collects the world's draws each frame: the camera is taken for the pass.
        LevelRenderState level = new LevelRenderState();
        level.cameraRenderState.pos = new Vec3(0, 1.6, 0);
        level.cameraRenderState.projectionMatrix = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 256f);
        level.cameraRenderState.viewRotationMatrix = new Matrix4f();
        // Invokes the collect event once by hand, so the hit-effect pass holds the camera from the
        // level state above before any preview plays.
        ClientGame.onGameThread(() -> LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return level;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return null;
            }
        }));
        ClientGame.onGameThread(() -> fx.playPreview("hit"));
        assertFalse(fx.waves().isEmpty());
        assertTrue(fx.pulses().isEmpty(), "the shockwave replaces the hit flash");
        // The stand-in never compiles a pipeline: after 600 frames of waiting the pass turns itself off.
        for (int frame = 0; frame <= 600; frame++) {
            ClientGame.handler(new GameRendererMixin() {}, "welmebex$hitWorldPass", new CallbackInfo("renderLevel", false));
        }
        assertTrue(HitPost.isFailed());
        // A tick runs between the pass failing and the next preview; the test expects the flash
        // only after that tick.
        game.run("tick");
        ClientGame.onGameThread(() -> fx.playPreview("hit"));
        assertFalse(fx.pulses().isEmpty(), "the hit flash is back");
    }

    /**
     * Waits for Kestrel's stats, adds his player entity to the level, ticks twice, then looks for
     * the aura tied to that entity's id.
     */
    @Test
    void aRatedPlayerNearbyGetsAnAuraInHisTierColour() throws Exception {
        ClientGame game = ClientGame.inWorld();
        CompletableFuture<Object> rated = new CompletableFuture<>();
        WelmebexClientMod.getCacheManager().requestStats(UUID.fromString(KESTREL), rated::complete);
        // Blocks until the cache holds Kestrel's rating, so the ticks after the entity is added
        // can find it.
        rated.get();
        AbstractClientPlayer[] kestrel = new AbstractClientPlayer[1];
        ClientGame.onGameThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            kestrel[0] = new AbstractClientPlayer(mc.level, new GameProfile(UUID.fromString(KESTREL), "Kestrel"));
            mc.level.addEntity(kestrel[0]);
        });
        game.run("tick 2");
        AuraFx.Aura aura = null;
        // Walks every aura and keeps the last one whose id matches Kestrel's entity, or null if
        // none does.
        for (AuraFx.Aura each : AuraFx.get().auras()) {
            aura = each.id == kestrel[0].getId() ? each : aura;
        }
        assertTrue(aura != null, "Kestrel (1742 in sword) has an aura");
        assertEquals(AuraFx.strengthForElo(1742), aura.strength, 1e-6f);
        // The mask keeps only the low 24 RGB bits of the tier colour and drops the alpha byte
        // before glowColor turns it into the aura colour.
        assertEquals(AuraFx.glowColor(TierColors.getEloColor(1742) & 0xFFFFFF), aura.color);
    }
}
