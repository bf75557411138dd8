// Stand-in for the render API's DepthStencilState: depth test and depth writes.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
