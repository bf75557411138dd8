// Stand-in for the game's RenderSystem: the stand-in has no GPU, so no pipeline ever compiles and asking for the device fails.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return null;
    }

    /**
     * The game's version returns its device once it is initialized.
     */
    public static GpuDevice getDevice() {
        throw new IllegalStateException("The stand-in game has no GPU device");
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /**
     * These four do nothing here; the game's bind the uniforms and save, restore or set the
     * projection.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
    }
}
