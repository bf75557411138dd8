/*
 * Checks that the client's combo counter keeps counting while the utilities' hit_effects module is
 * off. Work runs on the game thread by passing mc::execute as the executor, and join waits for it.
 * The module is switched off, a command script with two attacks on Kestrel is replayed, and then
 * the welmebex:hit_fx HUD element is drawn into a 640×360 extractor.
 */
package net.landavan.welmebex.qol.modules;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Both mods' hit effects, each with its own state: the utilities' switched off leave the client's counting. */
class HitEffectsApartTest {
    @Test
    void theClientCountsItsComboWhileTheUtilitiesHitEffectsAreOff() {
        Launcher launcher = Launcher.start();
        Minecraft mc = Minecraft.getInstance();
        // Joined so the module is off before the first command is handled.
        CompletableFuture.runAsync(() -> ModuleManager.byId("hit_effects").setEnabled(false), mc::execute).join();
        for (String line : List.of("join", "spawn Kestrel 0 0 2.4", "tick", "attack Kestrel", "tick 11",
                "attack Kestrel", "tick")) {
            // Each script line is handled in order.
            launcher.handle(line);
        }
        // The client's own hit effects layer, drawn as the game draws the HUD.
        List<String> drawn = CompletableFuture.supplyAsync(() -> {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
            HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("welmebex", "hit_fx"))
                    .extractRenderState(graphics, mc.getDeltaTracker());
            return graphics.texts();
        }, mc::execute).join();
        // The text must end with " x2", the count of the two attacks; on failure the message lists
        // every text drawn.
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(" x2")), drawn.toString());
    }
}
