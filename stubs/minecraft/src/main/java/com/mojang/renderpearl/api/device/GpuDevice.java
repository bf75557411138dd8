// Stand-in for the render API's GpuDevice: makes textures and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.TextureFormat;

import java.util.function.Supplier;

public interface GpuDevice {
    GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depth,
                             int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    CommandEncoder createCommandEncoder();
}
