// Stand-in for the game's LevelRenderState (level package): what one frame of the level draws.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
