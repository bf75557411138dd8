// Stand-in for the 1.8.9 game's IResourcePack: a pack's name and the set of resource domains it holds.
package net.minecraft.client.resources;

import java.util.Set;

public interface IResourcePack {
    String func_130077_b();

    Set<String> func_110587_b();
}
