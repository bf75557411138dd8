// Stand-in for the game's BlockAndLightGetter: something that holds blocks and their light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndLightGetter extends BlockGetter {
    int getMaxLocalRawBrightness(BlockPos pos);
}
