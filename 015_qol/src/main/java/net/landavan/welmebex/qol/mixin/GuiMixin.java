package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.EffectsHud;
import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The vanilla HUD parts the utilities replace. */
@Mixin(Gui.class)
public abstract class GuiMixin {

    /** Potion Effects draws its own list: the vanilla effect icons are skipped while it asks to hide them. */
    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void welmebexQol$hideEffects(CallbackInfo ci) {
        if (EffectsHud.hidesVanilla()) {
            ci.cancel();
        }
    }
}
