// Stand-in for the game's RenderPipelines: the vanilla pipelines the mods build on.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /**
     * A bare pipeline with no location or shaders, unlike the game's GUI pipeline.
     */
    public static final com.mojang.blaze3d.pipeline.RenderPipeline GUI = new com.mojang.blaze3d.pipeline.RenderPipeline();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder().buildSnippet();
}
