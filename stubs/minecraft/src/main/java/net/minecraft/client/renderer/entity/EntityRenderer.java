// Stand-in for the game's EntityRenderer: turns an entity into its render state (light, shadow); the stand-in draws
// nothing. finalizeRenderState, extractRenderState and the shadow steps are mixin targets of the mods.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected int getPackedLightCoords(T entity, float partialTick) {
        int light = entity.level().getMaxLocalRawBrightness(new BlockPos((int) entity.getX(), (int) entity.getY(), (int) entity.getZ()));
        return light << 20 | light << 4;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.lightCoords = getPackedLightCoords(entity, partialTick);
        finalizeRenderState(entity, state);
    }

    protected void finalizeRenderState(T entity, S state) {
        extractShadow(state, Minecraft.getInstance(), entity.level());
    }

    private void extractShadow(S state, Minecraft minecraft, Level level) {
        state.shadowPieces.clear();
    }

    private void extractShadowPiece(EntityRenderState state, Level level, float radius, BlockPos.MutableBlockPos pos,
                                    ChunkAccess chunk) {
    }
}
