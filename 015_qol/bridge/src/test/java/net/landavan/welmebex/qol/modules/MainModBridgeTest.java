/*
 * Starts a Backend and writes config/welmebex.json so that api_base_url points at it, then starts
 * the launcher. The test checks that the client's feature registry mirrors ModuleManager, that
 * clicking UTILITIES on the ModMenu screen opens ClickGuiScreen, and that Targeting reads a
 * player's stats from the backend. Game state is read only through onGameThread.
 */
package net.landavan.welmebex.qol.modules;

import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.backend.Backend;
import net.landavan.welmebex.client.qol.QolFeatureRegistry;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The utilities mod with the main client: its modules in the client's registry, its menu, and players' stats. */
class MainModBridgeTest {
    @Test
    void theClientsSettingsOpenTheUtilitiesMenuItsTogglesSwitchModulesAndOpponentsGetTheirStats() throws Exception {
        Backend backend = Backend.start(0, null);
        // Falls back to "run" when fabric.runDir is unset; the config is written before
        // Launcher.start.
        Path runDir = Path.of(System.getProperty("fabric.runDir", "run"));
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config/welmebex.json"), "{\"api_base_url\": \"" + backend.baseUrl() + "\"}");
        Launcher launcher = Launcher.start();
        Minecraft mc = Minecraft.getInstance();

        // Equal sizes mean one toggle per module, and turning on zoom through its toggle must show
        // as enabled on both sides.
        assertEquals(ModuleManager.all().size(), QolFeatureRegistry.features().size());
        QolFeatureRegistry.QolFeatureToggle zoom = QolFeatureRegistry.features().stream()
                .filter(feature -> feature.id().equals("zoom")).findFirst().orElseThrow();
        zoom.setEnabled(true);
        assertTrue(ModuleManager.byId("zoom").isEnabled() && zoom.isEnabled());

        // The client's settings screen (from ModMenu) shows UTILITIES, which opens the utilities' menu.
        launcher.handle("modmenu");
        String utilities = onGameThread(() -> {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
            mc.gui.screen().extractRenderState(graphics, -1, -1, 0);
            return graphics.texts().stream().filter(text -> text.endsWith(" UTILITIES")).findFirst().orElseThrow();
        });
        // Drawn texts start with "x,y "; for example, "12,40 UTILITIES" gives a click at 14 42,
        // two pixels inside the label.
        String[] at = utilities.split(" ")[0].split(",");
        launcher.handle("click " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 2));
        assertInstanceOf(ClickGuiScreen.class, mc.gui.screen());

        // Opponent Info and the Power Scouter read a player's stats from the client's cache, fetched from the server.
        launcher.handle("join");
        // A player with a fixed UUID and the name Kestrel, built in the client's current level.
        AbstractClientPlayer kestrel = new AbstractClientPlayer((ClientLevel) mc.level,
                new GameProfile(UUID.fromString("446097cd-7828-484d-ba97-c9c53974d979"), "Kestrel"));
        Targeting.Info info = null;
        // Polls for up to 300 ticks and stops at the first info that is ranked; each read runs on
        // the game thread after the tick.
        for (int tick = 0; tick < 300 && (info == null || !info.ranked()); tick++) {
            launcher.handle("tick");
            info = onGameThread(() -> Targeting.info(kestrel));
        }
        assertEquals("sword", info.kit());
        assertEquals(1742, info.elo());
        assertEquals("HT2", info.tiers()[0]);
        // Reached only when every assertion above passes.
        backend.stop();
    }

    private static <T> T onGameThread(java.util.function.Supplier<T> task) {
        // Runs the supplier through Minecraft's execute, and join blocks until it finishes,
        // rethrowing a failure wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(task, Minecraft.getInstance()::execute).join();
    }
}
