package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.landavan.welmebex.perf.EarlyTitle;
import net.landavan.welmebex.perf.SeamlessReload;
import net.landavan.welmebex.perf.SmartReload;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reload start: where the reload instance is created from the new resources and the listeners,
 * before the loading overlay is set, the smart reload begins its comparison and the listeners
 * are handed to the seamless reload (a world is loaded) and to the early title (first reload).
 */
@Mixin(ReloadableResourceManager.class)
abstract class ReloadableResourceManagerMixin {
    @WrapOperation(method = "createReload", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/"
            + "SimpleReloadInstance;create(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;"
            + "Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Ljava/util/concurrent/CompletableFuture;Z)"
            + "Lnet/minecraft/server/packs/resources/ReloadInstance;"))
    private ReloadInstance welmebex$start(ResourceManager resources, List<PreparableReloadListener> listeners,
                                          Executor background, Executor game, CompletableFuture<Unit> waitingFor,
                                          boolean profiled, Operation<ReloadInstance> original) {
        try {
            SmartReload.begin(resources);
            listeners = EarlyTitle.wrap(SeamlessReload.wrap(listeners));
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
        return original.call(resources, listeners, background, game, waitingFor, profiled);
    }
}
