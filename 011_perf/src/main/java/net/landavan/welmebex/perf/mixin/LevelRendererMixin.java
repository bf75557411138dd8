package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts rebuilds of the chunk sections and guards against a missing view area.
 *
 * <ul>
 *   <li>Each call of {@code invalidateCompiledGeometry} is counted and traced.</li>
 *   <li>{@code repositionCamera} and {@code render} are skipped while no {@code ViewArea}
 *       exists.</li>
 * </ul>
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Shadow
    @Nullable
    private ViewArea viewArea;

    @Inject(method = "invalidateCompiledGeometry", at = @At("HEAD"), require = 0)
    private void welmebex$count(CallbackInfo ci) {
        // The running count goes into the trace, so each rebuild shows its number.
        PerfClientMod.rebuilds++;
        PerfClientMod.trace("chunk sections are being rebuilt (" + PerfClientMod.rebuilds + ")");
    }

    @Inject(method = "repositionCamera", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$guardRepositionCamera(CallbackInfo ci) {
        // While viewArea is null, the whole call is cancelled at its head. The call runs normally
        // again once a view area exists.
        if (viewArea == null) ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$guardRender(CallbackInfo ci) {
        // This is the same guard as for repositionCamera, applied to each render call.
        if (viewArea == null) ci.cancel();
    }
}
