// Stand-in for the game's GameRenderer: the camera, the main render target and the world pass of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera mainCamera() {
        return camera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Draws the world for one frame (nothing to draw here). */
    public void renderLevel(DeltaTracker deltaTracker) {
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }
}
