/*
 * Redirects the method_9825 call inside class_1635.method_10257 so red, green and blue come from
 * LegacyGlow.currentColor() while alpha passes through unchanged.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyGlow;
import net.minecraft.class_1635;
import net.minecraft.class_2403;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the outline color with the current glow color when one is set.
 */
@Mixin(class_1635.class)
public abstract class LivingOutlineColorMixin {
    @Redirect(method = "method_10257", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_2403;method_9825(FFFF)V"))
    private void welmebex$outlineColor(float red, float green, float blue, float alpha) {
        Integer color = LegacyGlow.currentColor();
        if (color == null) {
            class_2403.method_9825(red, green, blue, alpha);
            return;
        }

        // Each channel is taken from the packed int and scaled to 0..1; for 0xFF8000 that gives
        // red 1.0, green 128/255 ≈ 0.502, blue 0.0, and bits above the low 24 are ignored.
        class_2403.method_9825(((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f, alpha);
    }
}
