// Stand-in for the game's PreparableReloadListener: a part of the game that reloads with the resources, preparing in the background, waiting at the barrier for every other listener, then applying on the game executor.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState state, Executor prepareExecutor, PreparationBarrier barrier,
                                   Executor applyExecutor);

    default void prepareSharedState(SharedState state) {
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** What every listener of one reload shares: the new resources. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }

    /** Holds each listener's prepared result until every listener has prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T result);
    }
}
