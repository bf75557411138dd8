// Stand-in for the game's MappableRingBuffer: a few uniform buffers used in turn, one per frame (kept in memory).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class MappableRingBuffer {
    private final GpuBufferSlice[] buffers = new GpuBufferSlice[3];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new GpuBufferSlice(ByteBuffer.allocate(size));
        }
    }

    public GpuBufferSlice currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % buffers.length;
    }
}
