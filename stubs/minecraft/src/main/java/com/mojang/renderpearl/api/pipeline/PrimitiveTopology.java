// Stand-in for the render API's PrimitiveTopology: how vertices form shapes.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS
}
