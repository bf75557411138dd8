// Stand-in for the game's RenderSetup: the pipelines a render type draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.oit.OitPipelineSet;

public class RenderSetup {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder();
    }

    public static final class Builder {
        public Builder setOitPipelines(OitPipelineSet pipelines) {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
