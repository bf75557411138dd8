package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.SmartReload;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While viewArea is null, camera repositioning and rendering are skipped for that frame instead of
// running. All three hooks are require = 0 so a missing target does not stop the mixin from applying.
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    /**
     * This vanilla field is the only condition all three hooks test.
     */
    @Shadow @Nullable private ViewArea viewArea;

    // Counts geometry rebuilds, and skips the rebuild when SmartReload has a pending decision
    // that says to skip it.
    @Inject(method = "invalidateCompiledGeometry", at = @At("HEAD"), cancellable = true,
        require = 0)
    private void welmebex$count(CallbackInfo ci) {
        // The trace runs before the policy, so rebuilds that end up skipped are logged as well.
        PerfClientMod.trace("chunk sections are being rebuilt (decision pending: "
            + SmartReload.pending() + ")");
        try {
            // viewArea != null: with no view area there is nothing to rebuild later.
            if (viewArea != null && SmartReload.pending()) {
                // skipRebuild is consulted only while a decision is pending. Cancelling also
                // returns before the count below.
                if (SmartReload.skipRebuild()) {
                    ci.cancel();
                    return;
                }
            }
        } catch (RuntimeException | LinkageError swallowed) {
            // policy must never break the count it sits next to
        }
        // This is reached whenever the rebuild was not cancelled, including when the policy threw.
        PerfClientMod.rebuilds++;
    }

    @Inject(method = "repositionCamera", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$guardRepositionCamera(CallbackInfo ci) {
        if (viewArea == null) ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$guardRender(CallbackInfo ci) {
        if (viewArea == null) ci.cancel();
    }
}
