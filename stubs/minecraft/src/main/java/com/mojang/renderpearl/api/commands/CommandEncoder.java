// Stand-in for the render API's CommandEncoder: records GPU copies, clears and render passes.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.function.Supplier;

public interface CommandEncoder {
    void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int x, int y, int sourceX,
                              int sourceY, int width, int height);

    void clearColorTexture(GpuTexture texture, int color);

    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Integer> clearColor);
}
