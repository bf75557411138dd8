// Stand-in for the game's ChunkAccess: a chunk's blocks, by position; unset positions are air.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess implements BlockGetter {
    private static final BlockState AIR = new BlockState(false);
    private final Map<Long, BlockState> blocks = new HashMap<>();

    public void setBlockState(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), AIR);
    }
}
