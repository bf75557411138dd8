// Stand-in for the game's Biome: what falls from its sky.
package net.minecraft.world.level.biome;

public class Biome {
    public enum Precipitation {
        NONE,
        RAIN
    }
}
