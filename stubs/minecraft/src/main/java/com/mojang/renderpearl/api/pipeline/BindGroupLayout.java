// Stand-in for the render API's BindGroupLayout: the uniforms and samplers a pipeline takes.
package com.mojang.renderpearl.api.pipeline;

public class BindGroupLayout {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout();
        }
    }
}
