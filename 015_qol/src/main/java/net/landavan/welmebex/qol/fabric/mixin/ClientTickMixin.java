/*
 * Runs QolFabricMod.tick() when class_1600's method_2954 ends; TAIL hooks only the final return,
 * so an earlier return in that method skips it.
 */
package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.fabric.QolFabricMod;
import net.minecraft.class_1600;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1600.class)
public abstract class ClientTickMixin {
  @Inject(method = "method_2954", at = @At("TAIL"))
  private void welmebexQol$tick(CallbackInfo ci) {
    QolFabricMod.tick();
  }
}
