// Stand-in for the game's RenderTarget: colour and depth textures drawn into (the stand-in has none, so all are null).
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public int width = 1920;
    public int height = 1080;
    public GpuTexture getColorTexture() {
        return null;
    }

    public GpuTextureView getColorTextureView() {
        return null;
    }

    public GpuTextureView getDepthTextureView() {
        return null;
    }

    public void destroyBuffers() {
    }

}
