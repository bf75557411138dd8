// Stand-in for the render API's GpuTextureView: a view of a GPU texture.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTextureView implements AutoCloseable {
    @Override
    public abstract void close();
}
