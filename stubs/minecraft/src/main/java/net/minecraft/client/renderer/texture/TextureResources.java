// Stand-in for the game's TextureResources: the GPU texture behind an atlas (the stand-in draws nothing).
package net.minecraft.client.renderer.texture;

public class TextureResources {
}
