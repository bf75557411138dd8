// Stand-in for the game's EntityRenderState: an entity as one frame draws it.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double distanceToCameraSq;
    public float boundingBoxHeight;
    public int lightCoords;
    public boolean isInvisible;
    public int outlineColor;
}
