// Stand-in for the game's MultiBufferSource: vertex buffers by render type (the stand-in draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        public void endBatch() {
        }
    }
}
