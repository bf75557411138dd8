// Stand-in for the game's GpuBufferSlice: the game's name for the render API's buffer slice.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBufferSlice extends com.mojang.renderpearl.api.buffers.GpuBufferSlice {
    public GpuBufferSlice(ByteBuffer data) {
        super(data);
    }
}
