// Stand-in for the game's CommandEncoder: the game's name for the render API's encoder, with a texture read-back.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;

public interface CommandEncoder extends com.mojang.renderpearl.api.commands.CommandEncoder {
    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable done, int mipLevel);
}
