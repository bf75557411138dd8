// Stand-in for the game's ReloadableResourceManager: the client's resources and the listeners that reload with them.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public class ReloadableResourceManager implements ResourceManager {
    /**
     * Nothing adds to this list in the stub, so every reload runs with no listeners; the game
     * fills it through registerReloadListener.
     */
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources = new MultiPackResourceManager(List.of());

    /** Installs the packs (folders) and starts reloading every listener with them. */
    public ReloadInstance createReload(Executor background, Executor game, CompletableFuture<Unit> waitingFor,
                                       List<Path> packs) {
        resources = new MultiPackResourceManager(packs);
        return SimpleReloadInstance.create(resources, listeners, background, game, waitingFor, false);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        return resources.listResources(path, filter);
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        return resources.listResourceStacks(path, filter);
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return resources.getResourceStack(id);
    }
}
