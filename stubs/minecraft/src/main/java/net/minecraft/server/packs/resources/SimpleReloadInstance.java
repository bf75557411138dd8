// Stand-in for the game's SimpleReloadInstance: runs every listener's reload, holding all at the barrier until each has prepared.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.util.Unit;

public class SimpleReloadInstance implements ReloadInstance {
    private final CompletableFuture<?> done;

    private SimpleReloadInstance(CompletableFuture<?> done) {
        this.done = done;
    }

    /**
     * The profiled flag is ignored here, unlike the game, which returns a profiling reload
     * instance when it is set.
     */
    public static ReloadInstance create(ResourceManager resources, List<PreparableReloadListener> listeners,
                                        Executor background, Executor game, CompletableFuture<Unit> waitingFor,
                                        boolean profiled) {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resources);
        listeners.forEach(listener -> listener.prepareSharedState(state));
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger left = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T result) {
                if (left.decrementAndGet() == 0) {
                    allPrepared.complete(null);
                }
                return allPrepared.thenApply(v -> result);
            }
        };
        if (listeners.isEmpty()) {
            allPrepared.complete(null);
        }
        List<CompletableFuture<Void>> running = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            running.add(waitingFor.thenCompose(v -> listener.reload(state, background, barrier, game)));
        }
        return new SimpleReloadInstance(CompletableFuture.allOf(running.toArray(new CompletableFuture[0])));
    }

    @Override
    public CompletableFuture<?> done() {
        return done;
    }
}
