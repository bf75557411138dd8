// Stand-in for the game's GameRenderState: how the game renderer draws this frame.
package net.minecraft.client.renderer;

public class GameRenderState {
    public boolean useShaderTransparency() {
        return false;
    }
}
