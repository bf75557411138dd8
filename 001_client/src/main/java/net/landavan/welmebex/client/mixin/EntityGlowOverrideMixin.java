package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.GlowColorStore;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityGlowOverrideMixin {

    @Inject(method = "method_5851()Z", at = @At("HEAD"), cancellable = true)
    private void welmebex$forceGlowing(CallbackInfoReturnable<Boolean> cir) {
        class_1297 self = (class_1297) (Object) this;
        // Forces true for any class_1657 with a stored glow; everyone else falls through to the
        // original method.
        if (self instanceof class_1657 player && GlowColorStore.hasGlow(player.method_5667())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_22861()I", at = @At("HEAD"), cancellable = true)
    private void welmebex$overrideGlowColor(CallbackInfoReturnable<Integer> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (self instanceof class_1657 player) {
            Integer color = GlowColorStore.getGlow(player.method_5667());
            if (color != null) {
                // The store holds colours with full alpha, so it is masked back to RGB: 0xFF38BDF8
                // returns 0x38BDF8.
                cir.setReturnValue(color & 0x00FFFFFF);
            }
        }
    }
}
