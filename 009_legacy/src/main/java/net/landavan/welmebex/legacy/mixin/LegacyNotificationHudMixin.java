/*
 * After class_371.method_9420 draws, renders the overlays of LegacyNotifications, LegacyQueueHud
 * and LegacyFxBridge in that order, so later ones draw over earlier ones.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyFxBridge;
import net.landavan.welmebex.legacy.LegacyNotifications;
import net.landavan.welmebex.legacy.LegacyQueueHud;
import net.minecraft.class_1600;
import net.minecraft.class_371;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_371.class)
public abstract class LegacyNotificationHudMixin {
    @Inject(method = "method_9420", at = @At("TAIL"))
    private void welmebex$renderNotificationToast(float tickDelta, CallbackInfo ci) {
        // Only when field_3816 of the class_1600 instance is null; while it holds a value, none of
        // the three draw here.
        if (class_1600.method_2965().field_3816 == null) {
            LegacyNotifications.renderHud();
            LegacyQueueHud.renderHud();
            LegacyFxBridge.renderHud();
        }
    }
}
