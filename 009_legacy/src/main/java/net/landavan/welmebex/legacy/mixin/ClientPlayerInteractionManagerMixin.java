/*
 * Calls LegacyFxBridge.onAttack with the class_864 target at the start of every
 * class_477.method_1227 call, before the vanilla code runs; the class_988 player argument is not
 * used.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyFxBridge;
import net.minecraft.class_477;
import net.minecraft.class_864;
import net.minecraft.class_988;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_477.class)
public abstract class ClientPlayerInteractionManagerMixin {
    /**
     * The hook is not cancellable, so it cannot stop the vanilla method_1227 from running.
     */
    @Inject(method = "method_1227", at = @At("HEAD"))
    private void welmebex$onAttack(class_988 player, class_864 target, CallbackInfo ci) {
        LegacyFxBridge.onAttack(target);
    }
}
