// Stand-in for the render API's UniformType: kinds of shader inputs.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    COMBINED_IMAGE_SAMPLER,
    UNIFORM_BUFFER
}
