// Stand-in for the 1.8.9 game's IResourceManagerReloadListener: told when the resources were reloaded.
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager manager);
}
