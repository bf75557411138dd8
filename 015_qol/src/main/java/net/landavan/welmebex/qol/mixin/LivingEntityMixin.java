/*
 * Tells Jump Reset the moment the local player jumps, from a hook at the start of every living
 * entity's ground jump.
 */
package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.JumpReset;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The jump handler: the local player's jumps, for Jump Reset. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void welmebexQol$jump(CallbackInfo ci) {
        // Mobs and other players run this hook too, so only the client's own player passes; the
        // cast to Object permits the identity check.
        if ((Object) this == Minecraft.getInstance().player) {
            JumpReset.onJump();
        }
    }
}
