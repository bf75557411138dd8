package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.fabric.QolFabricMod;
import net.landavan.welmebex.qol.modules.CustomCrosshair;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.ScoreboardHud;
import net.minecraft.class_371;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_371.class)
public abstract class InGameHudMixin {

  /**
   * Motion blur runs first so that everything drawn later by the HUD stays crisp — the trail
   * ghosts the scene, not the HUD.
   */
  @Inject(method = "method_9420", at = @At("HEAD"))
  private void welmebexQol$blur(float partialTicks, CallbackInfo ci) {
    MotionBlur.apply(
        Qol.game().guiWidth(),
        Qol.game().guiHeight());
  }

  /** Hide vanilla scoreboard when our panel replaces it; restored at the end of the HUD draw. */
  @Inject(method = "method_9420", at = @At("HEAD"))
  private void welmebexQol$hideScoreboard(float partialTicks, CallbackInfo ci) {
    Qol.game().hideVanillaScoreboard(
        ScoreboardHud.hidesVanilla());
  }

  @Inject(method = "method_9420", at = @At("TAIL"))
  private void welmebexQol$hud(float partialTicks, CallbackInfo ci) {
    // Cleared at TAIL whatever hidesVanilla() returned, so hiding lasts only for this method_9420
    // call.
    Qol.game().hideVanillaScoreboard(false);
    // Drawn last, so the mod's HUD sits above everything method_9420 drew.
    QolFabricMod.renderHud();
  }

  /** Draws the status display after {@code method_9434} returns. */
  @Inject(method = "method_9434", at = @At("RETURN"))
  private void welmebexQol$status(CallbackInfo ci) {
    // Runs on every return of method_9434, with the GUI size read fresh each call.
    Qol.drawStatus(
        Qol.game().guiWidth(),
        Qol.game().guiHeight(), true, true);
  }

  /**
   * Skip the vanilla crosshair while the custom crosshair replaces it, by returning
   * {@code false} from {@code method_9429}.
   */
  @Inject(method = "method_9429", at = @At("HEAD"), cancellable = true)
  private void welmebexQol$crosshair(CallbackInfoReturnable<Boolean> cir) {
    if (CustomCrosshair.replacesVanilla()) {
      // Overrides only while replacing. Otherwise vanilla's own result stands, so turning the
      // custom crosshair off restores vanilla behaviour.
      cir.setReturnValue(false);
    }
  }

}
