// Stand-in for the 1.8.9 game's TextureManager (the texture manager); the mods only test for its type.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
