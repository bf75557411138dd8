// Stand-in for Fabric Loader's ModMetadata: the version a fabric.mod.json declares.
package net.fabricmc.loader.api;

public interface ModMetadata {
    Version getVersion();
}
