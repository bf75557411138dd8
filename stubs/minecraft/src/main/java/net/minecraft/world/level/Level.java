// Stand-in for the game's Level: a world, on the client or on the server; full daylight everywhere.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;

public class Level {
    private static final DimensionType OVERWORLD = new DimensionType(0.0F);
    private final boolean clientSide;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return 15;
    }

    public DimensionType dimensionType() {
        return OVERWORLD;
    }
}
