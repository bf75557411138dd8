package net.landavan.welmebex.qol.fabric.mixin;

import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.minecraft.class_356;
import net.minecraft.class_385;
import net.minecraft.class_388;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "Servers" button to the pause menu while {@link ServerSwitcher} is offered. Clicks are
 * recognised by a button id of its own and open the switcher from the pause menu.
 */
@Mixin(class_385.class)
public abstract class GameMenuScreenMixin extends class_388 {

  /**
   * Must not clash with any vanilla pause-menu button id, or the click handler below would swallow
   * that button.
   */
  private static final int SERVERS_BUTTON_ID = 9402;

  @Inject(method = "method_1044", at = @At("TAIL"))
  private void welmebexQol$addServersButton(CallbackInfo ci) {
    if (ServerSwitcher.offered()) {
      // x is field_1230 minus 88 with width 80, so the button's right edge sits 8 short of
      // field_1230.
      this.field_1232.add(
          new class_356(SERVERS_BUTTON_ID, this.field_1230 - 88, 8, 80, 20, "Servers"));
    }
  }

  @Inject(method = "method_1027", at = @At("HEAD"), cancellable = true)
  private void welmebexQol$onServersButton(class_356 button, CallbackInfo ci) {
    // offered() is checked again at click time. If it no longer holds, the click falls through to
    // vanilla.
    if (button != null && button.field_1054 == SERVERS_BUTTON_ID
        && ServerSwitcher.offered()) {
      ServerSwitcher.open(true);
      ci.cancel();
    }
  }
}
