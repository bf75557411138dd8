// Stand-in for the game's CardinalLighting: the light directions of a dimension.
package net.minecraft.world.level;

public class CardinalLighting {
    public enum Type {
        DEFAULT
    }
}
