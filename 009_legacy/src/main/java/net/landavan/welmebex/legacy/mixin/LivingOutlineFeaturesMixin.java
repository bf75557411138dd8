/*
 * Right after the first method_5778 call inside class_1635.method_5773, and only when field_11124
 * is set and LegacyGlow has a color, calls method_10251 again with both texture units and lighting
 * off. It raises LegacyGlow's rendering-outline-features flag for the duration, which
 * OutlineGlStateMixin reads to swap in the glow color and to cancel any re-enable of texture or
 * lighting made during that call. The GL state found beforehand is put back in the finally block.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyGlow;
import net.minecraft.class_1635;
import net.minecraft.class_1699;
import net.minecraft.class_2403;
import net.minecraft.class_629;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * While an outline is drawn with a glow color, re-renders the entity's feature layers
 * untextured and unlit so they take the glow color too.
 */
@Mixin(class_1635.class)
public abstract class LivingOutlineFeaturesMixin<T extends class_1699> {
    /**
     * Read only as a gate here; nothing in this class sets it.
     */
    @Shadow
    protected boolean field_11124;

    @Shadow
    protected abstract void method_10251(T entity, float limbAngle, float limbDistance,
                                         float tickDelta, float animationProgress, float bodyYaw,
                                         float headYaw, float scale);

    /**
     * CAPTURE_FAILHARD makes the mixin fail when applied if the captured locals do not match; the
     * parameters after info must follow method_5773's locals in type and order, so renaming them
     * is harmless but reordering is not.
     */
    @Inject(method = "method_5773", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1635;method_5778(Lnet/minecraft/class_1699;FFFFFF)V", ordinal = 0,
            shift = At.Shift.AFTER), locals = LocalCapture.CAPTURE_FAILHARD)
    private void welmebex$renderOutlineFeatures(T entity, double x, double y,
                                                double z, float yaw,
                                                float tickDelta, CallbackInfo info,
                                                float partialBodyYaw, float yawOffset, float bodyYaw, float headYaw,
                                                float animationProgress, float partialAge, float limbDistance,
                                                float limbAngle, boolean renderedOutline) {
        Integer color = LegacyGlow.currentColor();
        if (!field_11124 || color == null) return;

        // The active unit, both units' texture flags and lighting are read straight from GL before
        // anything changes, so the finally block can restore exactly what was there.
        int previousTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        class_2403.method_9835(class_629.field_2300);
        boolean mainTextureEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        class_2403.method_9835(class_629.field_2301);
        boolean lightmapEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean lightingEnabled = GL11.glIsEnabled(GL11.GL_LIGHTING);
        // Set before the try so the finally clears it even when method_10251 throws; while it is
        // true, OutlineGlStateMixin cancels method_9855 and method_9830 and rewrites the color
        // passed to method_9825.
        LegacyGlow.setRenderingOutlineFeatures(true);
        try {
            // Draw the features with both texture units and lighting off, in plain white;
            // the glow color is applied while rendering outline features.
            class_2403.method_9835(class_629.field_2300);
            class_2403.method_9856();
            class_2403.method_9835(class_629.field_2301);
            class_2403.method_9856();
            class_2403.method_9832();
            // White is passed, but with the flag set OutlineGlStateMixin replaces red, green and
            // blue with the glow color, so only the alpha of 1.0 survives.
            class_2403.method_9825(1.0f, 1.0f, 1.0f, 1.0f);
            // 0.0625f, that is 1/16, is passed as the scale argument.
            method_10251(entity, limbAngle, limbDistance, tickDelta, animationProgress,
                    bodyYaw, headYaw, 0.0625f);
        } finally {
            // The flag is cleared before restoring; otherwise the method_9855 and method_9830
            // calls below would themselves be cancelled.
            LegacyGlow.setRenderingOutlineFeatures(false);
            class_2403.method_9835(class_629.field_2300);
            if (mainTextureEnabled) class_2403.method_9855(); else class_2403.method_9856();
            class_2403.method_9835(class_629.field_2301);
            if (lightmapEnabled) class_2403.method_9855(); else class_2403.method_9856();
            // The previously active unit is reselected last so the state after return matches the
            // state before.
            class_2403.method_9835(previousTexture);
            if (lightingEnabled) class_2403.method_9830(); else class_2403.method_9832();
        }
    }
}
