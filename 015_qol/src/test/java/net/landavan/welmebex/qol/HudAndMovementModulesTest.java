/*
 * Runs the HUD and movement modules in a world. Each module is switched on with QolGame.module,
 * the game is ticked with game.run, and the HUD's text lines are read back as a list of strings.
 * The one exception is the vanilla sidebar hook, which is called directly through QolGame.handler.
 */
package net.landavan.welmebex.qol;

import net.landavan.welmebex.qol.mixin.GuiMixin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HUD and Movement modules, switched on in a world, ticked and drawn by the host. */
class HudAndMovementModulesTest {
    @Test
    void infoHudsShowFramesPingPositionAndSpeed() {
        QolGame game = QolGame.inWorld();
        List.of("fps", "ping", "coordinates", "speed").forEach(id -> QolGame.module(id, true));
        LocalPlayer player = Minecraft.getInstance().player;
        // 0.3 blocks this tick is 6 b/s; the readout eases 40 % of the way there per tick.
        QolGame.onGameThread(() -> {
            // Old x 10.2 and new x 10.5 give 0.3 blocks on x and none on z; z -37.4 is shown as
            // -38, so coordinates are rounded down, not toward zero.
            player.xo = 10.2;
            player.zo = -37.4;
            player.setPos(10.5, 64, -37.4);
        });
        List<String> hud = game.run("tick").hud();
        assertTrue(hud.containsAll(List.of("FPS", "PING", "-", "XYZ", "10 64 -38", "DIR", "South (+Z)", "2.4 b/s")),
                hud::toString);

        QolGame.set("coordinates", "direction", false);
        // Turning direction off drops the DIR line from the next tick's HUD.
        assertFalse(game.run("tick").hud().contains("DIR"));
    }

    @Test
    void scoreboardDrawsTheServerSidebarInPlaceOfTheVanillaOne() {
        QolGame game = QolGame.inWorld();
        CallbackInfo vanilla = new CallbackInfo("extractScoreboardSidebar", true);
        // Off, the hook leaves the vanilla sidebar drawn.
        QolGame.handler(new GuiMixin() {}, "welmebexQol$hideScoreboard", vanilla);
        assertFalse(vanilla.isCancelled());

        QolGame.module("scoreboard", true);
        // Highest score first; an entry the server marks hidden ("#") stays out.
        List<String> hud = game.run("sidebar Arena Steve=12 Alex=30 #hidden=99").hud();
        assertTrue(String.join(" ", hud).contains("Arena Alex 30 Steve 12"), hud::toString);
        assertFalse(hud.contains("#hidden"));
        CallbackInfo hidden = new CallbackInfo("extractScoreboardSidebar", true);
        QolGame.handler(new GuiMixin() {}, "welmebexQol$hideScoreboard", hidden);
        // With the module on, the vanilla sidebar is cancelled, so only the mod's copy is drawn.
        assertTrue(hidden.isCancelled());

        QolGame.set("scoreboard", "numbers", false);
        // The HUD is read again without a tick, and the scores are already gone.
        assertFalse(game.hud().contains("30"));
    }

    @Test
    void toggleSprintKeepsTheSprintKeyDownWhileToggleSneakWaitsForATap() {
        QolGame game = QolGame.inWorld();
        Minecraft mc = Minecraft.getInstance();
        QolGame.module("toggle_sprint", true);
        QolGame.module("toggle_sneak", true);
        List<String> hud = game.run("tick").hud();
        // One tick holds the sprint key down, while sneak stays up until its key is tapped.
        assertTrue(mc.options.keySprint.isDown());
        assertFalse(mc.options.keyShift.isDown());
        assertTrue(hud.contains("[Sprinting (Toggled)]") && !hud.contains("[Sneaking (Toggled)]"), hud::toString);

        QolGame.set("toggle_sprint", "status", false);
        assertFalse(game.run("tick").hud().contains("[Sprinting (Toggled)]"));
        // Switched off, it gives the key back.
        QolGame.module("toggle_sprint", false);
        // Turning the module off releases the sprint key without waiting for a tick.
        assertFalse(mc.options.keySprint.isDown());
    }
}
