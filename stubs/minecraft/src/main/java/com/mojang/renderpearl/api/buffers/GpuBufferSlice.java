// Stand-in for the render API's GpuBufferSlice: part of a GPU buffer, kept in memory here.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBufferSlice {
    private final ByteBuffer data;

    public GpuBufferSlice(ByteBuffer data) {
        this.data = data;
    }

    public MappedView map(boolean read, boolean write) {
        return new MappedView(data.duplicate().clear());
    }

    /** The slice's bytes, open for writing until closed. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
