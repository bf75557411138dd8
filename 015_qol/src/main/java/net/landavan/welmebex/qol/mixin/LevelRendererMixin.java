package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;

import net.landavan.welmebex.qol.modules.ShaderEffects;
import net.landavan.welmebex.qol.modules.SkyData;
import net.landavan.welmebex.qol.modules.Skybox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** LevelRenderer hooks: per-frame sky state and the shader pass after the main pass. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Shadow @Final private LevelTargetBundle targets;
    @Shadow @Final private LevelRenderState levelRenderState;

    /** Tints the frame's fog towards the Skybox sky, then hands its colour to SkyData before the level renders. */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void welmebexQol$clearColour(CallbackInfo ci) {
        Skybox.tintFog(levelRenderState.cameraRenderState.fogData, Minecraft.getInstance().gameRenderer.mainCamera());
        // At HEAD, so SkyData has this frame's fog colour before anything in the level draws.
        // require = 0 lets the mod load without this hook if the target is not found.
        SkyData.levelFrame(levelRenderState.cameraRenderState.fogData.color);
    }

    /** Skips vanilla's sky while SkyData composites its own. */
    @Inject(method = "shouldRenderSky", at = @At("RETURN"), cancellable = true, require = 0)
    private void welmebexQol$noVanillaSky(CallbackInfoReturnable<Boolean> cir) {
        // Only turns true into false; never forces the sky on when vanilla skipped it.
        if (cir.getReturnValueZ() && SkyData.compositesSky()) {
            cir.setReturnValue(false);
        }
    }

    /** Adds the shader effects to the frame graph after the main pass. */
    @Inject(method = "render", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;addMainPass", shift = At.Shift.AFTER))
    private void welmebexQol$worldEffects(CallbackInfo ci,
                                           @Local FrameGraphBuilder frame) {
        // Shifted AFTER addMainPass so the effects are added once the main pass is in the graph.
        // @Local needs exactly one FrameGraphBuilder local in render.
        ShaderEffects.addToLevel(frame, targets);
    }
}
