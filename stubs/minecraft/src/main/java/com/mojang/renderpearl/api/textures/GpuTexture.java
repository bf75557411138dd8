// Stand-in for the render API's GpuTexture: a texture on the GPU.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTexture implements AutoCloseable {
    public abstract int getWidth(int mipLevel);

    public abstract int getHeight(int mipLevel);

    public abstract TextureFormat getFormat();

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
