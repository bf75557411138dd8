// Stand-in for the game's RenderPipeline: the game's name for the render API's pipeline.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline extends com.mojang.renderpearl.api.pipeline.RenderPipeline {
}
