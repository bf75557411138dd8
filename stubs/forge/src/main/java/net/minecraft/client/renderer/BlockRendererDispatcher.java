// Stand-in for the 1.8.9 game's BlockRendererDispatcher (the block model renderer); the mods only test for its type.
package net.minecraft.client.renderer;

public class BlockRendererDispatcher {
}
