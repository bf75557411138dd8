/*
 * Hooks LWJGL's macOS native mouse by class name; @Pseudo lets the mixin load where that class is
 * absent. Horizontal-only wheel events are cancelled before mouseMoved runs.
 */
package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.modules.MacInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** macOS-only: guards {@link MacInput#ignoreSideways}. */
@Pseudo
@Mixin(
    targets = "org/lwjgl/opengl/MacOSXNativeMouse",
    remap = false)
public abstract class MacScrollMixin {
  /** Drops wheel events that only scroll sideways. */
  @Inject(
      method = "mouseMoved(FFFFFJ)V",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private void welmebexQol$ignoreSideways(
      float x,
      float y,
      float dx,
      float dy,
      float wheel,
      long time,
      CallbackInfo callback) {
    // ignoreSideways() is checked last. Example: dx 1.5, dy 0, wheel 1 is dropped, while dy
    // non-zero or wheel 0 passes through unchanged.
    if (wheel != 0.0F && dy == 0.0F && dx != 0.0F && MacInput.ignoreSideways()) {
      callback.cancel();
    }
  }
}
