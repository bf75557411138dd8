// Stand-in for the 1.8.9 game's IResourceManager: where reload listeners read resources from.
package net.minecraft.client.resources;

public interface IResourceManager {
}
