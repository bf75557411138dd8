package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("RETURN"))
    private void welmebex$addMatchmakingButton(CallbackInfo ci) {
        // The button's y is a quarter of the height plus 48: a 240-pixel-high screen gives y =
        // 108. Its x is 104 to the right of center.
        int yOffset = this.field_22790 / 4 + 48;
        int buttonWidth = 120;
        int buttonHeight = 20;
        

        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u2694 Welmebex Matchmaking"), btn -> {
            // The title screen is passed as parent so Cancel returns to it.
            class_310.method_1551().method_1507(new MatchmakingScreen(this));
        }).method_46434(this.field_22789 / 2 + 104, yOffset, buttonWidth, buttonHeight).method_46431());
    }
}
