// Stand-in for the render API's CompiledRenderPipeline: a pipeline the GPU has compiled.
package com.mojang.renderpearl.api.pipeline;

public class CompiledRenderPipeline {
}
