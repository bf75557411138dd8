// Stand-in for the game's GpuBuffer: a buffer on the GPU (the stand-in has no GPU, so none is ever made).
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    public abstract GpuBufferSlice.MappedView map(boolean read, boolean write);

    @Override
    public abstract void close();
}
