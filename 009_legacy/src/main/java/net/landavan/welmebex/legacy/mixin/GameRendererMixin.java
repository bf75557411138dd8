/*
 * Calls LegacyNametagLodController.beginFrame once at the head of every class_524.method_9775
 * call, ahead of that method's own code; the tickDelta and startTime arguments are ignored.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyNametagLodController;
import net.minecraft.class_524;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_524.class)
public abstract class GameRendererMixin {
    @Inject(method = "method_9775", at = @At("HEAD"))
    private void welmebex$beginNametagFrame(float tickDelta, long startTime, CallbackInfo ci) {
        LegacyNametagLodController.beginFrame();
    }
}
