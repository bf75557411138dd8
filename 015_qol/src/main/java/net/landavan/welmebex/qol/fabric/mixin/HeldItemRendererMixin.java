/*
 * Alters first-person drawing in class_529: the fire overlay from method_1362 is moved down by
 * LowFire.offset(), and the held-item call inside method_1354 is redirected through a lowering and
 * uniform scale from SmallShield. Each change is opened with class_2403.method_9791 and closed
 * with method_9792, so the two calls must stay paired.
 */
package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.modules.LowFire;
import net.landavan.welmebex.qol.modules.SmallShield;
import net.minecraft.class_1071;
import net.minecraft.class_1099;
import net.minecraft.class_1101;
import net.minecraft.class_1600;
import net.minecraft.class_1699;
import net.minecraft.class_2403;
import net.minecraft.class_2462;
import net.minecraft.class_529;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_529.class)
public abstract class HeldItemRendererMixin {

  /** Low fire: shifts the first-person fire overlay down by {@link LowFire#offset()}. */
  @Inject(method = "method_1362", at = @At("HEAD"))
  private void welmebexQol$fireDown(float partialTicks, CallbackInfo ci) {
    // Opened at HEAD and closed by fireBack at RETURN, so the shift covers only this overlay's
    // drawing.
    class_2403.method_9791();
    // Negated so that a positive offset lowers the overlay; an offset of 0 leaves it in place.
    class_2403.method_9816(0.0F, -LowFire.offset(), 0.0F);
  }

  @Inject(method = "method_1362", at = @At("RETURN"))
  private void welmebexQol$fireBack(float partialTicks, CallbackInfo ci) {
    class_2403.method_9792();
  }

  /**
   * Small shield/held items: wraps the held item draw in a translate+scale block. Without any
   * scaling or lowering the vanilla call runs unchanged.
   */
  @Redirect(method = "method_1354",
      at = @At(value = "INVOKE",
          target = "Lnet/minecraft/class_529;method_9872(Lnet/minecraft/class_1699;Lnet/minecraft/class_1071;Lnet/minecraft/class_2462$class_2464;)V"))
  private void welmebexQol$smallItems(class_529 instance, class_1699 entity, class_1071 stack,
                                      class_2462.class_2464 mode) {
    class_1600 mc = class_1600.method_2965();
    boolean hasItem = stack != null;
    // Blocking needs both an item with action class_1099.field_9159 and a player in use; with a
    // null stack both flags stay false.
    boolean sword = hasItem && stack.method_3421() instanceof class_1101;
    boolean blocking = hasItem && mc.field_10310 != null && mc.field_10310.method_3193()
        && stack.method_3444() == class_1099.field_9159;
    float scale = SmallShield.scaleFor(hasItem, sword, blocking);
    float lower = SmallShield.lower();
    // A scale of 1 or above with no lowering skips the matrix change entirely, so scales above 1
    // are never applied; scale 0.7 with lower 0 still takes the wrapped path.
    if (scale >= 1.0f && lower == 0.0f) {
      instance.method_9872(entity, stack, mode);
      return;
    }
    class_2403.method_9791();
    class_2403.method_9816(0.0F, -lower, 0.0F);
    class_2403.method_9800(scale, scale, scale);
    // The finally block closes the block even if the draw throws, so the translate and scale
    // cannot leak into later rendering.
    try {
      instance.method_9872(entity, stack, mode);
    } finally {
      class_2403.method_9792();
    }
  }

}
