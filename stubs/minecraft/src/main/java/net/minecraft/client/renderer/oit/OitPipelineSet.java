// Stand-in for the game's OitPipelineSet: the order-independent transparency variants of a pipeline.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class OitPipelineSet {
    public static Builder builder(String name, RenderPipeline.Builder pipeline) {
        return new Builder();
    }

    public static final class Builder {
        public OitPipelineSet build() {
            return new OitPipelineSet();
        }
    }
}
