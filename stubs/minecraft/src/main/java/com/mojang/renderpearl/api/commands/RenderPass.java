// Stand-in for the render API's RenderPass: draws with one pipeline into a target.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface RenderPass extends AutoCloseable {
    void setPipeline(CompiledRenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice buffer);

    void setUniform(String name, GpuTextureView texture, GpuSampler sampler);

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    @Override
    void close();
}
