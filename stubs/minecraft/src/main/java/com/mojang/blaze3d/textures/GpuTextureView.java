// Stand-in for the game's GpuTextureView: the game's view type over the render API's.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView extends com.mojang.renderpearl.api.textures.GpuTextureView {
}
