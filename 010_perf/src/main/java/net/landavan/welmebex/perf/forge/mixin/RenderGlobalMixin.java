package net.landavan.welmebex.perf.forge.mixin;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.RenderGlobal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two adaptive-render hooks on {@link RenderGlobal}:
 *
 * <ol>
 *   <li>Chunk-upload governor: lets the runtime adjust the deadline passed to
 *       chunk updates.</li>
 *   <li>Smart-skip rebuild: cancels a renderer rebuild while a world is loaded
 *       when the runtime says it can be skipped.</li>
 * </ol>
 *
 * <p>{@code require=0}: a missing target skips that injection instead of
 * breaking launch.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin {

    /**
     * Shadowed so the skip check can tell whether a world is loaded; the name must match the
     * target field.
     */
    @Shadow private net.minecraft.client.multiplayer.WorldClient theWorld;

    /** Adjust the deadline passed to the chunk-upload loop. */
    @ModifyVariable(method = "updateChunks", at = @At("HEAD"), argsOnly = true, require = 0)
    private long welmebexPerf$governUploads(long finishTimeNano) {
        // With argsOnly at HEAD, the returned value replaces finishTimeNano before the body reads
        // it, so it becomes the deadline for the whole upload loop.
        return PerfRuntime.chunkUploadDeadlineNs(finishTimeNano);
    }

    /** Skip the full rebuild when the runtime allows it. */
    @Inject(method = "loadRenderers", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebexPerf$smartSkipRebuild(CallbackInfo ci) {
        // With no world loaded, the rebuild always runs and shouldSkipRebuild is not consulted.
        if (theWorld != null && PerfRuntime.shouldSkipRebuild()) {
            ci.cancel();
        }
    }
}
