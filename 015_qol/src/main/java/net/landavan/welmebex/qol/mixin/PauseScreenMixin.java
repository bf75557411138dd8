/*
 * Adds buttons to the pause menu once the stock ones are built. The top-right corner gets at most
 * one: Servers when ServerSwitcher offers it, otherwise a copy-address button when WorldShare
 * offers one. The launcher button is added at the bottom left every time.
 */
package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.landavan.welmebex.qol.modules.WorldShare;
import net.landavan.welmebex.qol.ui.LauncherButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The pause-screen "Servers" button (see {@link ServerSwitcher}) or the world address copy button, and the launcher button. */
@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {

    /**
     * Exists only so the mixin can extend Screen and reach width, height, font and
     * addRenderableWidget.
     */
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "createPauseMenu", at = @At("TAIL"))
    private void welmebexQol$servers(CallbackInfo ci) {
        if (ServerSwitcher.offered()) {
            addRenderableWidget(Button.builder(Component.literal("Servers"),
                    button -> ServerSwitcher.open((Screen) (Object) this))
                    .bounds(width - 88, 8, 80, 20).build());
        } else if (WorldShare.offered()) {
            // The address is read once, so both the label and the copied message show the value
            // from when the menu was created.
            String address = WorldShare.address();
            Component label = Component.literal("Copy " + address);
            // Stretch to the text so a long address is not clipped.
            int w = Math.min(width - 16, font.width(label) + 20);
            addRenderableWidget(Button.builder(label,
                    button -> {
                        // The label changes only when copy reports success; a failed copy leaves
                        // it unchanged.
                        if (WorldShare.copy()) {
                            button.setMessage(Component.literal("Copied: " + address));
                        }
                    })
                    .tooltip(Tooltip.create(
                            Component.literal(
                                    "Your world is online. Friends join with this address "
                                            + "(Multiplayer > Add Server).")))
                    .bounds(width - w - 8, 8, w, 20).build());
        }
        // Bottom left: the launcher offer, hidden by itself once the launcher is installed.
        addRenderableWidget(new LauncherButton(this, 6, height - 36));
    }
}
