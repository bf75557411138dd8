// Stand-in for the game's ClientLevel: the world as the client sees it, with its chunk cache.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel() {
        super(true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }
}
