// Stand-in for the game's GpuDevice: the game's name for the render API's device, which also makes buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.function.Supplier;

public interface GpuDevice extends com.mojang.renderpearl.api.device.GpuDevice {
    GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

    @Override
    CommandEncoder createCommandEncoder();
}
