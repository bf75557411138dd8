package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.NametagLayoutCache;
import net.minecraft.class_11689;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_11689.class)
public class LabelCommandRendererMixin {

    @Redirect(
            method = "method_73014(Lnet/minecraft/class_11788;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_327;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_327;method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V"
            )
    )
    private void welmebex$cacheLabelLayout(class_327 textRenderer, class_2561 text, float x, float y, int color,
                                           boolean shadow, Matrix4f matrix, class_4597 buffer,
                                           class_327.class_6415 layer, int backgroundColor, int light) {
        // The cache key leaves out matrix, buffer, layer and light, so those come fresh from each
        // draw.
        class_327.class_11465 prepared = NametagLayoutCache.get(textRenderer, text, x, y, color, shadow, backgroundColor);
        if (prepared == null) {
            // No cached layout: draw exactly as the redirected call would have.
            textRenderer.method_27522(text, x, y, color, shadow, matrix, buffer, layer, backgroundColor, light);
        } else {
            // Replays the cached layout into the current buffer with this frame's matrix, layer
            // and light.
            prepared.method_71801(class_327.class_11464.method_71799(buffer, matrix, layer, light));
        }
    }
}
