// Stand-in for the 1.8.9 game's GrassColorReloadListener (the grass colour map loader); the mods only test for its type.
package net.minecraft.client.resources;

public class GrassColorReloadListener {
}
