// Stand-in for the game's LevelRenderer: draws the world from its view area (the stand-in draws nothing).
package net.minecraft.client.renderer;

public class LevelRenderer {
    private ViewArea viewArea;

    public void invalidateCompiledGeometry() {
        viewArea = new ViewArea();
    }

    public void repositionCamera() {
    }

    public void render() {
    }
}
