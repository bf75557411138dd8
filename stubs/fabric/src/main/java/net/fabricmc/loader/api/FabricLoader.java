// Stand-in for Fabric Loader's FabricLoader: the run folder, the loaded mods and their entrypoints.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.Launcher;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launcher.loader();
    }

    Path getGameDir();

    Path getConfigDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);
}
