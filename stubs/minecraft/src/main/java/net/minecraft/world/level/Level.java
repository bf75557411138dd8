// Stand-in for the game's Level: a world, on the client or on the server; full daylight everywhere.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = new ResourceKey<>(Identifier.withDefaultNamespace("the_end"));
    private static final DimensionType OVERWORLD_TYPE = new DimensionType(0.0F);
    private final boolean clientSide;
    private float rainLevel;
    private float thunderLevel;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /**
     * Always 15 here; the game works it out from block and sky light.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return 15;
    }

    public DimensionType dimensionType() {
        return OVERWORLD_TYPE;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    /**
     * Ignores partialTick; the game blends the previous and current level.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setRainLevel(float level) {
        rainLevel = level;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }
}
