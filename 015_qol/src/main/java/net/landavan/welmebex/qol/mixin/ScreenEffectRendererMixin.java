package net.landavan.welmebex.qol.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.landavan.welmebex.qol.modules.LowFire;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts the first-person fire overlay down by the offset {@link LowFire}
 * provides, restoring the pose stack afterwards.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectRendererMixin {

    /**
     * Static flag that pairs the HEAD push with the RETURN pop, so nested calls would break the
     * pairing.
     */
    @Unique private static boolean welmebexQol$pushed;

    @Inject(method = "submitFire", at = @At("HEAD"))
    private static void welmebexQol$lowerFire(PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite, CallbackInfo ci) {
        float drop = LowFire.offset();
        // With no positive offset there is no push, and the RETURN hook skips the pop, keeping the
        // stack balanced.
        welmebexQol$pushed = drop > 0.0f;
        if (welmebexQol$pushed) {
            poseStack.pushPose();
            // Translate, then let vanilla draw as usual; pop on return so the
            // rest of the frame renders untouched.
            poseStack.translate(0.0f, -drop, 0.0f);
        }
    }

    @Inject(method = "submitFire", at = @At("RETURN"))
    private static void welmebexQol$restoreFire(PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite, CallbackInfo ci) {
        if (welmebexQol$pushed) {
            // Cleared before popping so a later call cannot pop twice.
            welmebexQol$pushed = false;
            poseStack.popPose();
        }
    }
}
