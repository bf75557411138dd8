/*
 * Passes each keyboard event that method_6639 handles to Qol.onKey, with its LWJGL key code and
 * pressed (true) or released (false) state; HEAD means Qol sees it first.
 */
package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.Qol;
import net.minecraft.class_1600;

import org.lwjgl.input.Keyboard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1600.class)
public abstract class KeyInputMixin {
  @Inject(method = "method_6639", at = @At("HEAD"))
  private void welmebexQol$key(CallbackInfo ci) {
    // Only forward genuine key events (getEventKey() > 0).
    int key = Keyboard.getEventKey();
    if (key > 0) Qol.onKey(key, Keyboard.getEventKeyState());
  }
}
