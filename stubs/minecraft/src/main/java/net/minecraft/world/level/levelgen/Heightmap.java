// Stand-in for the game's Heightmap: the highest block of a column, by kind.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING
    }
}
