/*
 * Adds hooks to class_2403's static method_9825, method_9855 and method_9830 that act only while
 * LegacyGlow.renderingOutlineFeatures() is true. In that window the first three float arguments of
 * method_9825 are replaced by the glow color's channels, and calls to method_9855 and method_9830
 * are cancelled; outside it every call passes unchanged.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyGlow;
import net.minecraft.class_2403;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2403.class)
public abstract class OutlineGlStateMixin {
    /**
     * ordinal counts float parameters, so 0, 1 and 2 pick the first three; the fourth is left as
     * given.
     */
    @ModifyVariable(method = "method_9825", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static float welmebex$outlineRed(float red) {
        Integer color = outlineColor();
        return color == null ? red : ((color >> 16) & 0xFF) / 255.0f;
    }

    @ModifyVariable(method = "method_9825", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private static float welmebex$outlineGreen(float green) {
        Integer color = outlineColor();
        return color == null ? green : ((color >> 8) & 0xFF) / 255.0f;
    }

    @ModifyVariable(method = "method_9825", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private static float welmebex$outlineBlue(float blue) {
        Integer color = outlineColor();
        return color == null ? blue : (color & 0xFF) / 255.0f;
    }

    @Inject(method = "method_9855", at = @At("HEAD"), cancellable = true)
    private static void welmebex$keepOutlineFeaturesUntextured(CallbackInfo ci) {
        if (LegacyGlow.renderingOutlineFeatures()) ci.cancel();
    }

    @Inject(method = "method_9830", at = @At("HEAD"), cancellable = true)
    private static void welmebex$keepOutlineFeaturesUnlit(CallbackInfo ci) {
        if (LegacyGlow.renderingOutlineFeatures()) ci.cancel();
    }

    /**
     * Returns null when the flag is off or no color is set, and each handler treats null as keep
     * the original; it is called once per channel, so each channel is decided on its own.
     */
    private static Integer outlineColor() {
        return LegacyGlow.renderingOutlineFeatures() ? LegacyGlow.currentColor() : null;
    }
}
