package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.Qol;
import net.minecraft.class_524;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the world overlays (hitboxes) during the world render pass, right before
 * {@code method_1332} is invoked.
 */
@Mixin(class_524.class)
public abstract class GameRendererWorldMixin {
  /**
   * With no ordinal, this injects before every method_1332(FI)V call in method_9776, so drawWorld
   * runs once per call.
   */
  @Inject(method = "method_9776",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/class_524;method_1332(FI)V"))
  private void welmebexQol$hitboxes(int pass, float partialTicks, long nanoTime, CallbackInfo ci) {
    Qol.drawWorld(partialTicks);
  }

}
