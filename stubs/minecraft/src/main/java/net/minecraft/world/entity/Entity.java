// Stand-in for the game's Entity: a thing in a level, at a position.
package net.minecraft.world.entity;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Entity {
    private final Level level;
    public double x;
    public double y;
    public double z;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
