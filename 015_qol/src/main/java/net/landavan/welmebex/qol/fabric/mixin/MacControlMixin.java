package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.modules.MacInput;
import net.minecraft.class_388;

import org.lwjgl.input.Keyboard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Control fix: the control-held check also reports {@code true} while a physical Ctrl key is
 * down. Guarded by {@link MacInput#controlFix()} at runtime.
 */
@Mixin(class_388.class)
public abstract class MacControlMixin {
  /** Polls left (29) and right (157) Control directly from the LWJGL keyboard. */
  @Inject(method = "method_1041", at = @At("RETURN"), cancellable = true)
  private static void welmebexQol$physicalControl(CallbackInfoReturnable<Boolean> result) {
    // isCreated() comes first because isKeyDown needs a created keyboard. This only turns false
    // into true and never overrides a true result.
    if (MacInput.controlFix()
        && Keyboard.isCreated()
        && (Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157))) {
      result.setReturnValue(true);
    }
  }
}
