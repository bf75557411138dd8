package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.fabric.QolFabricMod;
import net.landavan.welmebex.qol.modules.Zoom;
import net.minecraft.class_524;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_524.class)
public abstract class GameRendererMixin {

  /** Zoom: replaces the final FOV value with the one {@link Zoom} computes from it. */
  @Inject(method = "method_1327", at = @At("RETURN"), cancellable = true)
  private void welmebexQol$zoom(float partialTicks, boolean useFovSetting,
                                CallbackInfoReturnable<Float> cir) {
    // Runs at RETURN so Zoom sees the value method_1327 finished computing. Without cancellable,
    // setReturnValue would fail.
    cir.setReturnValue(Zoom.apply(cir.getReturnValueF()));
  }

  /** Marks the start of a rendered frame. */
  @Inject(method = "method_9775", at = @At("HEAD"))
  private void welmebexQol$frameStart(float partialTicks, long nanoTime, CallbackInfo ci) {
    // frame() runs before frameStart(). Each frameStart is closed by frameEnd at the RETURN
    // injection below.
    QolFabricMod.frame();
    Qol.frameStart();
  }

  /** Marks the end of a rendered frame. */
  @Inject(method = "method_9775", at = @At("RETURN"))
  private void welmebexQol$frameEnd(float partialTicks, long nanoTime, CallbackInfo ci) {
    // Fires on every return of method_9775, closing the frame opened at HEAD.
    Qol.frameEnd();
  }

}
