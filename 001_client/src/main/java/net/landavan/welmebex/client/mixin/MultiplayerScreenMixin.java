/*
 * Adds a PvP queue button to the multiplayer server list after the screen's own init runs. It
 * finds the add-server button, shrinks it to about half its width and places the new button in the
 * freed space on the same row. The new button opens the matchmaking screen with this screen as its
 * parent. If no matching button is found, nothing changes.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JoinMultiplayerScreen.class)
public abstract class MultiplayerScreenMixin extends Screen {

    protected MultiplayerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injecting at RETURN means the vanilla buttons already exist in children() when the search
     * runs.
     */
    @Inject(method = "init()V", at = @At("RETURN"))
    private void welmebex$addMatchmakingButtonMultiplayer(CallbackInfo ci) {
        Button addServerButton = null;
        for (GuiEventListener element : this.children()) {
            // The button is matched by its translation key rather than its shown text, so the
            // match holds in any client language.
            if (element instanceof Button button
                    && button.getMessage().getContents() instanceof TranslatableContents content
                    && "multiplayer.addServer".equals(content.getKey())) {
                addServerButton = button;
                break;
            }
        }
        
        if (addServerButton != null) {
            int originalWidth = addServerButton.getWidth();
            // The two buttons keep the original span with a 4-pixel gap: width 101 gives 48 for
            // add-server, with the PvP button at x+52 and 101-48-4 = 49 wide.
            int newWidth = (originalWidth / 2) - 2;
            addServerButton.setWidth(newWidth);
            
            int pvpButtonX = addServerButton.getX() + newWidth + 4;
            int pvpButtonWidth = originalWidth - newWidth - 4;
            
            this.addRenderableWidget(Button.builder(Component.literal("\u2694 PvP Queue"), btn -> {
                Minecraft.getInstance().setScreenAndShow(new MatchmakingScreen(this));
            }).bounds(pvpButtonX, addServerButton.getY(), pvpButtonWidth, addServerButton.getHeight()).build());
        }
    }
}
