/*
 * At the start of each armor layer submit, tells Shine which humanoid render state is about to
 * have its armor drawn, so the later armor hooks can act for that wearer.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.landavan.welmebex.qol.modules.Shine;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shine: marks whose armor the layer is about to draw, before any piece of it. */
@Mixin(targets = "net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer")
public abstract class HumanoidArmorLayerMixin {

    @Inject(method = "submit", at = @At("HEAD"))
    private void welmebexQol$beginArmor(CallbackInfo ci, @Local(argsOnly = true) HumanoidRenderState state) {
        Shine.beginArmor(state);
    }
}
