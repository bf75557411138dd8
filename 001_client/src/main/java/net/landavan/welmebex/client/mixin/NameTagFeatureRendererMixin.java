/*
 * Replaces the font draw call inside the nametag renderer's translucent pass so nametag text can
 * come from a prepared-text layout cache instead of being laid out on every draw. A layout
 * returned by the plain cache lookup is used first. Otherwise two client toggles decide whether
 * the background color is kept and whether the text goes through the dynamic layout cache or the
 * original draw call.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.NametagLayoutCache;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NameTagFeatureRenderer.class)
public class NameTagFeatureRendererMixin {
    /**
     * The handler's parameters must match the target drawInBatch descriptor, with the Font
     * receiver first, or the redirect cannot apply.
     */
    @Redirect(
            method = "renderTranslucent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Font;drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4fc;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V"
            )
    )
    private void welmebex$fastNameTag(
            Font font,
            Component component,
            float x,
            float y,
            int color,
            boolean dropShadow,
            Matrix4fc matrix,
            MultiBufferSource source,
            Font.DisplayMode displayMode,
            int backgroundColor,
            int packedLightCoords
    ) {
        // Reuse a cached layout for this nametag text when one is available.
        Font.PreparedText batched = NametagLayoutCache.get(
                font, component, x, y, color, dropShadow, backgroundColor);
        // A hit is drawn right away with the background color it was looked up with, before the
        // background toggle is applied.
        if (batched != null) {
            batched.visit(Font.GlyphVisitor.forMultiBufferSource(
                    source, matrix, displayMode, packedLightCoords));
            return;
        }

        // With the background toggle off, 0 is passed in place of the background color.
        int finalBg = WelmebexClientMod.isNametagBackgroundEnabled() ? backgroundColor : 0;
        if (WelmebexClientMod.isFastNamesEnabled()) {
            // Otherwise lay the text out through the dynamic layout cache.
            Font.PreparedText pt = NametagLayoutCache.getDynamic(
                    font, component, x, y, color, dropShadow, finalBg);
            // The glyph visitor writes into the same buffer source, matrix, display mode and light
            // the original call received.
            pt.visit(Font.GlyphVisitor.forMultiBufferSource(
                    source, matrix, displayMode, packedLightCoords));
        } else {
            // Without fast names, only the background toggle changes the original draw.
            font.drawInBatch(component, x, y, color, dropShadow, matrix, source, displayMode, finalBg, packedLightCoords);
        }
    }
}
