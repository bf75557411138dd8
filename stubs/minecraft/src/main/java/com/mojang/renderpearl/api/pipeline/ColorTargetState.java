// Stand-in for the render API's ColorTargetState: blending of the colour target (DEFAULT: none).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
