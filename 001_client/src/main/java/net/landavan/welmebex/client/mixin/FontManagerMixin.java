/*
 * Clears the cached nametag text layouts after the font manager finishes apply or updateOptions,
 * so widths measured with the earlier fonts or options are not reused.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.NametagLayoutCache;
import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates cached nametag text geometry when resources/font options are reloaded. */
@Mixin(FontManager.class)
public abstract class FontManagerMixin {

    @Inject(method = {"apply", "updateOptions"}, at = @At("TAIL"))
    private void welmebex$invalidateNametagGlyphs(CallbackInfo ci) {
        NametagLayoutCache.invalidateFonts();
    }
}
