package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_500.class)
public abstract class MultiplayerScreenMixin extends class_437 {

    protected MultiplayerScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Runs at RETURN so the screen's own buttons already exist and can be searched.
     */
    @Inject(method = "method_25426()V", at = @At("RETURN"))
    private void welmebex$addMatchmakingButtonMultiplayer(CallbackInfo ci) {
        class_4185 addServerButton = null;
        // The add-server button is matched by translation key, not by position or displayed text,
        // so any label language works. If no match is found, no button is added.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_4185 button
                    && (Object) button.method_25369().method_10851() instanceof class_2588 content
                    && "multiplayer.addServer".equals(content.method_11022())) {
                addServerButton = button;
                break;
            }
        }
        
        if (addServerButton != null) {
            int originalWidth = addServerButton.method_25368();
            // Splits the original width with a 4 pixel gap. Width 100 gives 48 for add-server,
            // then the PvP button at x + 52 with width 100 - 48 - 4 = 48. Together they still span
            // 100.
            int newWidth = (originalWidth / 2) - 2;
            addServerButton.method_25358(newWidth);
            
            int pvpButtonX = addServerButton.method_46426() + newWidth + 4;
            int pvpButtonWidth = originalWidth - newWidth - 4;
            
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u2694 PvP Queue"), btn -> {
                // This screen is passed as parent so Cancel returns to it.
                class_310.method_1551().method_1507(new MatchmakingScreen(this));
            }).method_46434(pvpButtonX, addServerButton.method_46427(), pvpButtonWidth, addServerButton.method_25364()).method_46431());
        }
    }
}
