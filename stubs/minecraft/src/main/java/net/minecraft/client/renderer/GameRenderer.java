// Stand-in for the game's GameRenderer: the camera and the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public Camera mainCamera() {
        return camera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }
}
