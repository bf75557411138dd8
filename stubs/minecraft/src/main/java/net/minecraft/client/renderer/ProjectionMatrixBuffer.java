// Stand-in for the game's ProjectionMatrixBuffer: a projection matrix as uniform data.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

import java.nio.ByteBuffer;

public class ProjectionMatrixBuffer implements AutoCloseable {
    public ProjectionMatrixBuffer(String label) {
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        return new GpuBufferSlice(projection.get(ByteBuffer.allocate(64)));
    }

    @Override
    public void close() {
    }
}
