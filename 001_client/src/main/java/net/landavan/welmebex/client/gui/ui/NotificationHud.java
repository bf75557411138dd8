package net.landavan.welmebex.client.gui.ui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

/**
 * Top-right notification cards: drawn as a HUD element during gameplay when
 * no screen is open, and painted onto menu screens with clickable buttons.
 * Cards stack top-down: the focused prompt first, one toast beneath it.
 */
public final class NotificationHud {

    private NotificationHud() {}

    public static void init() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("welmebex", "notifications"), (graphics, tickCounter) -> {
            Minecraft mc = Minecraft.getInstance();
            // Skipped while a screen is open. Screens get the overlay through attach(), so it is
            // not drawn twice.
            if (mc.player == null || mc.gui.screen() != null) {
                return;
            }
            // The mouse is passed as -1, -1 and the call is non-interactive, so no buttons are
            // drawn or registered.
            NotificationOverlay.draw(
                    new Gfx(graphics, mc.font), mc.getWindow().getGuiScaledWidth(), -1, -1, false);
        });
    }

    /** Same overlay on menu screens, with clickable Accept/Deny. */
    public static void attach(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // UiScreen screens are left alone, and nothing is attached without a player.
        if (mc.player == null || screen instanceof UiScreen) {
            return;
        }
        ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) ->
                NotificationOverlay.draw(new Gfx(g, mc.font), s.width, mx, my, true));
        // Returning false cancels the click, so a click on Accept or Deny does not also reach
        // widgets underneath.
        ScreenMouseEvents.allowMouseClick(screen).register(
                (s, click) -> !NotificationOverlay.click(click.x(), click.y()));
    }
}
