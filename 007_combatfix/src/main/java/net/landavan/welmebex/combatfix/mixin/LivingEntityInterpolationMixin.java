package net.landavan.welmebex.combatfix.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fixes MC-311974: on the client, living entities get a linear interpolation handler
 * instead of the one LivingEntity would otherwise create.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityInterpolationMixin {
    /**
     * Injecting at HEAD lets setReturnValue cancel the method before vanilla builds its own
     * handler.
     */
    @Inject(method = "createInterpolationHandler", at = @At("HEAD"), cancellable = true)
    private void welmebex$useLinearInterpolation(CallbackInfoReturnable<InterpolationHandler> cir) {
        // The double cast is needed because this mixin class does not extend Entity; at runtime it
        // is the LivingEntity.
        Entity self = (Entity) (Object) this;
        // Server-side entities keep the vanilla handler.
        if (self.level().isClientSide()) {
            cir.setReturnValue(LinearInterpolationHandler.create(self));
        }
    }
}
