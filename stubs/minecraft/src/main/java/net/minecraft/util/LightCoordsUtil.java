// Stand-in for the game's light coordinate helpers (block light in the low half, sky light in the high half).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** Raises the block light to at least the emission level (0..15). */
    public static int lightCoordsWithEmission(int packed, int emission) {
        int block = Math.max((packed & 0xFFFF) >> 4, emission);
        return packed & 0xFFFF0000 | block << 4;
    }

    /** The light at a position, packed: the level's brightness as both block and sky light. */
    public static int getLightCoords(BlockAndLightGetter level, BlockPos pos) {
        int light = level.getMaxLocalRawBrightness(pos);
        return light << 20 | light << 4;
    }
}
