// Stand-in for the game's BlockState: a block, as it is drawn and collided with; solid blocks are full cubes, air is invisible.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public static final VoxelShape CUBE = new VoxelShape(false);
    public static final VoxelShape EMPTY = new VoxelShape(true);

    private final boolean solid;

    public BlockState(boolean solid) {
        this.solid = solid;
    }

    public RenderShape getRenderShape() {
        return solid ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return solid;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return solid ? CUBE : EMPTY;
    }
}
