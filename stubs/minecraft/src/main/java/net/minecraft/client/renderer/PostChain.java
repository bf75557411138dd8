// Stand-in for the game's PostChain: a chain of full-screen shader passes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

public class PostChain {
    public void process(RenderTarget target, CrossFrameResourcePool pool) {
    }

    /** Adds the chain's passes to the frame being built. */
    public void addToFrame(FrameGraphBuilder frame, int width, int height, LevelTargetBundle targets) {
    }
}
