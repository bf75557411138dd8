package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.minecraft.class_1631;
import net.minecraft.class_1734;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the player's FOV modifier through {@link NoFovEffects}, together with the bow-pull
 * ticks (0 unless the player is using a bow).
 */
@Mixin(class_1631.class)
public abstract class AbstractClientPlayerEntityMixin {
  /**
   * Runs at RETURN so NoFovEffects works on the modifier vanilla already computed. It needs
   * cancellable to replace it.
   */
  @Inject(method = "method_9717", at = @At("RETURN"), cancellable = true)
  private void welmebexQol$noFov(CallbackInfoReturnable<Float> cir) {
    class_1631 player = (class_1631) (Object) this;
    // Ticks are nonzero only when method_3193 holds and method_3191's item is field_7125. In every
    // other case 0 is passed.
    int ticks = player.method_3193()
        && player.method_3191().method_3421() == class_1734.field_7125
        ? player.method_3194() : 0;
    cir.setReturnValue(
        NoFovEffects.apply(cir.getReturnValueF(), ticks));
  }
}
