/*
 * Mixes into class_530 to change three things: force its outline pass on while glow is enabled,
 * choose which entities get drawn into that pass, and run the bridge's world effects after
 * method_9908. Once method_9915 reports true, each second method_6914 call inside method_9908 is
 * gated per entity. The glow color is static state on LegacyGlow, set just around that draw and
 * then cleared.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyConfig;
import net.landavan.welmebex.legacy.LegacyFxBridge;
import net.landavan.welmebex.legacy.LegacyGlow;
import net.minecraft.class_1600;
import net.minecraft.class_1862;
import net.minecraft.class_1872;
import net.minecraft.class_530;
import net.minecraft.class_536;
import net.minecraft.class_550;
import net.minecraft.class_864;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_530.class)
public abstract class WorldOutlineMixin {

    @Shadow private class_1862 field_10798;
    @Shadow private class_1872 field_10799;

    // Keeps the outline pass enabled while glow is on and the outline targets exist.
    @Inject(method = "method_9915", at = @At("RETURN"), cancellable = true)
    private void welmebex$enableOutline(
            CallbackInfoReturnable<Boolean> result) {
        // The return value only changes from false to true; a true result is never overridden. The
        // null checks keep the pass off until both shadowed fields and the client's field_10310
        // exist.
        if (!result.getReturnValue() && LegacyConfig.get().glow
                && field_10798 != null && field_10799 != null
                && class_1600.method_2965().field_10310 != null) {
            result.setReturnValue(true);
        }
    }

    // Draws an entity into the outline pass only if it has a glow color or vanilla outlines apply.
    @Redirect(method = "method_9908",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_550;"
                            + "method_6914(Lnet/minecraft/class_864;F)Z",
                    ordinal = 1))
    private boolean welmebex$renderOutline(class_550 dispatcher,
            class_864 entity, float delta) {
        class_1600 client = class_1600.method_2965();
        // The null check runs first, so method_11249 is never called on a missing field_10310.
        boolean vanilla = client.field_10310 != null
                && client.field_10310.method_11249()
                && client.field_3823.field_10326.method_6619();
        Integer color = LegacyGlow.colorFor(entity, delta);
        // Returning false skips the dispatcher for this entity; an entity with a color is still
        // drawn when vanilla is false.
        if (color == null && !vanilla) {
            return false;
        }
        LegacyGlow.setColor(color);
        try {
            return dispatcher.method_6914(entity, delta);
        } finally {
            LegacyGlow.setColor(null);
        }
    }

    @Inject(method = "method_9908", at = @At("TAIL"))
    private void welmebex$renderFx(class_864 camera, class_536 view,
            float tickDelta, CallbackInfo ci) {
        // Runs at TAIL, after everything else in method_9908, with the same tickDelta.
        LegacyFxBridge.renderWorld(tickDelta);
    }
}
