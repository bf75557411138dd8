// Stand-in for the render API's RenderPipeline: a named set of shaders and fixed-function states (the stand-in compiles none).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

/**
 * Imitates a pipeline builder: builder ignores its snippets, every with-method ignores its
 * arguments and returns the same builder, and build and buildSnippet return new empty objects that
 * record no setting.
 */
public class RenderPipeline {
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    /** Shared settings that several pipelines start from. */
    public static final class Snippet {
    }

    public static final class Builder {
        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withShaderDefine(String name) {
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet();
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
