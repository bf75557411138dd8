// Stand-in for the game's ChunkBatchSizeCalculator: how many chunks per tick the client asks the server for.
package net.minecraft.client.multiplayer;

public class ChunkBatchSizeCalculator {
    private float desiredChunksPerTick = 2.0F;

    public float getDesiredChunksPerTick() {
        return desiredChunksPerTick;
    }
}
