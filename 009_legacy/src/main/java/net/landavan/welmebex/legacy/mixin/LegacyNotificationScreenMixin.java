/*
 * Draws notification toasts over every class_388 after its method_1025 render, and lets a left
 * click on a toast consume the click before method_1026's own handling.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyNotifications;
import net.landavan.welmebex.legacy.LegacyScreen;
import net.minecraft.class_388;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_388.class)
public abstract class LegacyNotificationScreenMixin {
    /**
     * Runs for every class_388, LegacyScreen included, unlike the click hook below.
     */
    @Inject(method = "method_1025", at = @At("TAIL"))
    private void welmebex$renderNotificationToast(int mouseX, int mouseY, float delta, CallbackInfo ci) {
        LegacyNotifications.renderOnScreen(mouseX, mouseY);
    }

    @Inject(method = "method_1026", at = @At("HEAD"), cancellable = true)
    private void welmebex$clickNotification(int mouseX, int mouseY, int button, CallbackInfo ci) {
        // LegacyScreen handles its own clicks, so notification clicks are not intercepted there.
        if ((Object) this instanceof LegacyScreen) return;
        // Only button 0 is checked; LegacyNotifications.click must report a hit for the click to
        // be cancelled, otherwise vanilla handling proceeds.
        if (button == 0 && LegacyNotifications.click(mouseX, mouseY)) ci.cancel();
    }
}
