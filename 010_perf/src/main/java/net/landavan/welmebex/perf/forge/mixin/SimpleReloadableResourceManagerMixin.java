/*
 * Reports each full resource reload to ForgeBackend at its start and at its return, and routes
 * every reload-listener call through PerfRuntime. The runtime decides whether each listener runs
 * immediately.
 */
package net.landavan.welmebex.perf.forge.mixin;

import java.util.List;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.landavan.welmebex.perf.forge.ForgeBackend;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link SimpleReloadableResourceManager}:
 * 1. notifies the backend before and after a full resource reload.
 * 2. lets the runtime decide whether each reload listener runs now or later.
 */
@Mixin(SimpleReloadableResourceManager.class)
public abstract class SimpleReloadableResourceManagerMixin {

    @Inject(method = "reloadResources", at = @At("HEAD"), require = 0)
    private void welmebexPerf$beforeReload(List<IResourcePack> packs, CallbackInfo ci) {
        try { ForgeBackend.beforeReload(packs); }
        catch (RuntimeException | LinkageError ignored) { /* never crash */ }
    }

    /**
     * Replaces each onResourceManagerReload call inside notifyReloadListeners, so the listener
     * runs here only when the runtime agrees.
     */
    @Redirect(
        method = "notifyReloadListeners",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/client/resources/IResourceManagerReloadListener;onResourceManagerReload(Lnet/minecraft/client/resources/IResourceManager;)V"),
        require = 0)
    private void welmebexPerf$paceListener(IResourceManagerReloadListener listener, IResourceManager mgr) {
        // The task repeats the same call with the same manager, so the runtime can run the
        // listener later; it is handed over whichever way the decision goes.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                listener.func_110549_a(mgr);
            }
        };
        // On true the listener is called right here; on false it is not called here at all, and
        // only the task held by the runtime can still run it.
        if (PerfRuntime.shouldRunListenerNow(ForgeBackend.listenerKey(listener), task)) {
            listener.func_110549_a(mgr);
        }
    }

    /**
     * Runs only when reloadResources returns normally; if the reload throws, afterReload is not
     * called for it.
     */
    @Inject(method = "reloadResources", at = @At("RETURN"), require = 0)
    private void welmebexPerf$afterReload(List<IResourcePack> packs, CallbackInfo ci) {
        try { ForgeBackend.afterReload(packs); }
        catch (RuntimeException | LinkageError ignored) { /* never crash */ }
    }
}
