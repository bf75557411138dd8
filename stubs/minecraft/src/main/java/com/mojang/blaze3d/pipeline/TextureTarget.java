// Stand-in for the game's TextureTarget: an off-screen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class TextureTarget extends RenderTarget {
    /**
     * Arguments ignored, unlike the game's: no textures are made and the size stays 1920x1080.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth) {
    }

    @Override
    public GpuTexture getColorTexture() {
        return null;
    }

    @Override
    public GpuTextureView getColorTextureView() {
        return null;
    }
}
