// Stand-in for the game's AbstractTexture: a texture the texture manager holds.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    /**
     * Closes nothing here, unlike the game, which closes the GPU texture and its view.
     */
    @Override
    public void close() {
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }
}
