// Stand-in for Fabric API's LevelRenderContext: the frame being drawn when the world's submits are collected.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;

public interface LevelRenderContext {
    LevelRenderState levelState();

    SubmitNodeCollector submitNodeCollector();
}
