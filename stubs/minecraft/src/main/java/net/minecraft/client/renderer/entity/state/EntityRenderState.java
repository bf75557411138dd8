// Stand-in for the game's EntityRenderState: an entity as one frame draws it: its position, light and shadow pieces.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public double distanceToCameraSq;
    public float boundingBoxHeight;
    public int lightCoords;
    public boolean isInvisible;
    public int outlineColor;

    /** One block's part of a shadow, relative to the entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, VoxelShape shape, float alpha) {
    }
}
