// Stand-in for the 1.8.9 game's SimpleReloadableResourceManager: reloadResources installs packs and
// notifyReloadListeners tells each listener; both are the names the mods' mixin targets.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;

public class SimpleReloadableResourceManager implements IResourceManager {
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

    public void reloadResources(List<IResourcePack> packs) {
        notifyReloadListeners();
    }

    private void notifyReloadListeners() {
        for (IResourceManagerReloadListener listener : listeners) {
            listener.func_110549_a(this);
        }
    }
}
