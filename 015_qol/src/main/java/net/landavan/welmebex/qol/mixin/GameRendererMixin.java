package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;

import net.landavan.welmebex.qol.fx.HitPost;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.ShaderEffects;
import net.landavan.welmebex.qol.modules.SkyData;
import net.landavan.welmebex.qol.modules.Zoom;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Post-effect installation from the live module states. Effects owned by
 * {@link ShaderEffects} run as a world chain over the level render target;
 * any other selected effect goes into vanilla's {@code postEffectId} slot,
 * which is only taken over when it is empty or already holds one of ours.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Shadow
    private Identifier postEffectId;
    @Shadow
    private boolean effectActive;
    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    private RenderTarget mainRenderTarget;
    @Shadow
    private CrossFrameResourcePool resourcePool;

    private Identifier welmebexQol$worldChain;
    private boolean welmebexQol$worldDone;

    @Inject(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V", at = @At("HEAD"))
    private void welmebexQol$effects(DeltaTracker deltaTracker, boolean renderWorld, CallbackInfo ci) {
        Identifier desired = ShaderEffects.current();
        // Our own chains run over the world inside renderLevel instead of
        // through vanilla's post-effect slot.
        welmebexQol$worldChain = ShaderEffects.isOurs(desired) ? desired : null;
        // Read before the slot is changed: whether it currently holds one of our effects.
        boolean ours = MotionBlur.isOurs(postEffectId) || ShaderEffects.isOurs(postEffectId);
        // Cleared every frame so the world chain runs once per frame and never carries over.
        welmebexQol$worldDone = false;
        Identifier slot = welmebexQol$worldChain != null ? null : desired;
        if (slot != null) {
            // A vanilla effect already in the slot is left alone; ours only replace empty or our
            // own.
            if (postEffectId == null || ours) {
                postEffectId = slot;
                effectActive = true;
            }
        } else if (ours) {
            // Clears the slot only when it holds ours, so a vanilla effect survives switching ours
            // off.
            postEffectId = null;
            effectActive = false;
        }
    }

    /** Runs the world chain at most once per frame; whichever of the two
     * hooks below gets there first does the pass. */
    private void welmebexQol$runWorldChain() {
        Identifier chain = welmebexQol$worldChain;
        if (chain == null || welmebexQol$worldDone) {
            return;
        }
        // Marked before processing, so a chain that cannot be loaded is not retried by the second
        // hook this frame.
        welmebexQol$worldDone = true;
        PostChain post =
                this.minecraft.getShaderManager().getPostChain(chain, LevelTargetBundle.MAIN_TARGETS);
        // A chain that does not resolve is skipped without a pass.
        if (post != null) {
            post.process(this.mainRenderTarget, this.resourcePool);
        }
    }

    // Run before the depth clear that precedes the hand.
    @WrapOperation(
        method = "renderLevel",
        require = 0,
        at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/CommandEncoder;clearDepthTexture(Lcom/mojang/blaze3d/textures/GpuTexture;D)V"))
    private void welmebexQol$beforeHandClearsDepth(CommandEncoder encoder, GpuTexture depth, double value,
            Operation<Void> original) {
        // The chain runs before the clear, so the hand, drawn after it, is left out of the effect.
        welmebexQol$runWorldChain();
        original.call(encoder, depth, value);
    }

    // Fallback when the depth clear was never reached this frame.
    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void welmebexQol$afterLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Does nothing if the depth-clear hook already ran the chain this frame.
        welmebexQol$runWorldChain();
    }

    /** The hit effects' full-screen world pass, once the level has been drawn, before the HUD. */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void welmebexQol$hitWorldPass(DeltaTracker deltaTracker, CallbackInfo ci) {
        HitPost.apply();
    }

    /** Zoom divides the field of view; the world's one is what the sky shaders project with. */
    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float welmebexQol$zoom(float fov, @Local(argsOnly = true) boolean useFovSetting) {
        float zoomed = Zoom.apply(fov);
        if (useFovSetting) {
            SkyData.fov = zoomed;
        }
        return zoomed;
    }
}
