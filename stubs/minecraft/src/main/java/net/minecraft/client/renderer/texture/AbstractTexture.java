// Stand-in for the game's AbstractTexture: a texture the texture manager holds.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;
    @Override
    public void close() {
    }

    /** The texture on the GPU: none in the stand-in. */
    public GpuTexture getTexture() {
        return null;
    }
}
