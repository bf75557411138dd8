// Stand-in for Fabric Loader's ModContainer: one loaded fabric.mod.json.
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();
}
