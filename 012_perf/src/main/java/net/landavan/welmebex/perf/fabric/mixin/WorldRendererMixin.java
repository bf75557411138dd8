/*
 * Lets PerfRuntime replace the chunk-upload deadline given to method_9892, and cancels method_1363
 * when the runtime reports that the rebuild can be skipped.
 */
package net.landavan.welmebex.perf.fabric.mixin;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.class_2427;
import net.minecraft.class_530;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_530.class)
public abstract class WorldRendererMixin {

    /**
     * A skip is only considered while field_10823 is non-null; when it is null, method_1363 runs
     * regardless of the runtime.
     */
    @Shadow private class_2427 field_10823;

    /** Let the runtime bound the chunk-upload deadline. */
    @ModifyVariable(method = "method_9892", at = @At("HEAD"), argsOnly = true, require = 0)
    private long welmebexPerf$governUploads(long finishTimeNano) {
        // argsOnly with HEAD rewrites the finishTimeNano parameter itself, so the rest of
        // method_9892 sees the runtime's deadline.
        return PerfRuntime.chunkUploadDeadlineNs(finishTimeNano);
    }

    /**
     * Smart skip: skip the full world rebuild when the runtime reports it is not needed.
     */
    @Inject(method = "method_1363", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebexPerf$smartSkipRebuild(CallbackInfo ci) {
        if (field_10823 != null && PerfRuntime.shouldSkipRebuild()) ci.cancel();
    }
}
