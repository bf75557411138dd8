// Stand-in for the game's BlockEntityRenderState: what is drawn of a block entity this frame, starting with its light.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderState {
    public int lightCoords;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state, BlockAndLightGetter level) {
        state.lightCoords = LightCoordsUtil.getLightCoords(level, blockEntity.getBlockPos());
    }
}
