// Stand-in for the game's GpuTexture: the game's name for the render API's texture.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture extends com.mojang.renderpearl.api.textures.GpuTexture {
}
