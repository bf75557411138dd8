// Stand-in for the game's LevelRenderState: what the frame knows about the world, its camera among it.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.CameraRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
