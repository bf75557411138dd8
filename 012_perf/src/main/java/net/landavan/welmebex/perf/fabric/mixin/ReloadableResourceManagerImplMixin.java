/*
 * Wraps the resource reload of class_1660. Before method_5886 runs, FabricBackend.beforeReload
 * fingerprints the pack list and begins the runtime's reload; after it returns, afterReload
 * fingerprints the packs again and ends it. Inside method_5918, each listener's method_5895 call
 * is routed through PerfRuntime.shouldRunListenerNow, which gets a stable key and a Runnable that
 * performs the same call.
 */
package net.landavan.welmebex.perf.fabric.mixin;

import java.util.List;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.landavan.welmebex.perf.fabric.FabricBackend;
import net.minecraft.class_1654;
import net.minecraft.class_1655;
import net.minecraft.class_1660;
import net.minecraft.class_286;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1660.class)
public abstract class ReloadableResourceManagerImplMixin {

    /**
     * The fingerprint must be computed before listeners run, because beforeReload sets the flag
     * that canSkipTextureAtlas reads.
     */
    @Inject(method = "method_5886", at = @At("HEAD"))
    private void welmebexPerf$beforeReload(List<class_1655> packs, CallbackInfo ci) {
        try {
            FabricBackend.beforeReload(packs);
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb vanilla reload
        }
    }

    /** Let the runtime decide whether each listener runs now; a throw propagates to vanilla. */
    @Redirect(
            method = "method_5918",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_286;method_5895(Lnet/minecraft/class_1654;)V"),
            require = 0
    )
    private void welmebexPerf$paceListener(class_286 listener, class_1654 manager) {
        // With require = 0 a missing target does not fail loading, and listeners are then called
        // directly with no pacing.
        final Runnable task = new Runnable() {
            @Override public void run() { listener.method_5895(manager); }
        };
        // The Runnable captures listener and manager, so the runtime can repeat exactly this call
        // later if it does not allow it now.
        if (PerfRuntime.shouldRunListenerNow(FabricBackend.listenerKey(listener), task)) {
            listener.method_5895(manager);
        }
        // otherwise the listener is not run here
    }

    /**
     * RETURN only catches normal returns; if method_5886 throws, afterReload is skipped and
     * sameTexturesAsLast stays as beforeReload left it.
     */
    @Inject(method = "method_5886", at = @At("RETURN"))
    private void welmebexPerf$afterReload(List<class_1655> packs, CallbackInfo ci) {
        try {
            FabricBackend.afterReload(packs);
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb vanilla reload
        }
    }
}
