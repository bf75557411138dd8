/*
 * Adds a fixed-size matchmaking button to the title screen after its own init runs. The button
 * opens the matchmaking screen with the title screen as its parent.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("RETURN"))
    private void welmebex$addMatchmakingButton(CallbackInfo ci) {
        // For a height of 240 this gives 240/4+48 = 108.
        int yOffset = this.height / 4 + 48;
        int buttonWidth = 120;
        int buttonHeight = 20;
        

        // The x position is 104 pixels right of the centre, so a width of 480 puts the button at
        // 344 to 464.
        this.addRenderableWidget(Button.builder(Component.literal("\u2694 Welmebex Matchmaking"), btn -> {
            Minecraft.getInstance().setScreenAndShow(new MatchmakingScreen(this));
        }).bounds(this.width / 2 + 104, yOffset, buttonWidth, buttonHeight).build());
    }
}
