// Stand-in for the render API's GpuSampler: how a texture is sampled.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
