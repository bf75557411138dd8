/*
 * Sends every nametag text draw in NameTagFeatureRenderer's render through NametagLayoutCache, so
 * a layout that was already prepared can be reused rather than laid out again. When the cache
 * returns a layout, its glyphs go straight into the same buffer under the same matrix, display
 * mode and light. When it returns null, the original drawInBatch call runs with identical
 * arguments.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.NametagLayoutCache;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NameTagFeatureRenderer.class)
public class LabelCommandRendererMixin {

    @Redirect(
            method = "render(Lnet/minecraft/client/renderer/SubmitNodeCollection;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lnet/minecraft/client/gui/Font;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Font;drawInBatch(Lnet/minecraft/network/chat/Component;FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/gui/Font$DisplayMode;II)V"
            )
    )
    private void welmebex$cacheLabelLayout(Font textRenderer, Component text, float x, float y, int color,
                                           boolean shadow, Matrix4f matrix, MultiBufferSource buffer,
                                           Font.DisplayMode layer, int backgroundColor, int light) {
        // The lookup gets text, position, color, shadow and background color, but not matrix,
        // buffer, layer or light; those are supplied only at draw time.
        Font.PreparedText prepared = NametagLayoutCache.get(textRenderer, text, x, y, color, shadow, backgroundColor);
        if (prepared == null) {
            // A miss draws exactly as vanilla would, so nothing visible changes.
            textRenderer.drawInBatch(text, x, y, color, shadow, matrix, buffer, layer, backgroundColor, light);
        } else {
            // The visitor is built from the intercepted buffer, matrix, layer and light, so cached
            // glyphs land where the replaced call would have put them.
            prepared.visit(Font.GlyphVisitor.forMultiBufferSource(buffer, matrix, layer, light));
        }
    }
}
