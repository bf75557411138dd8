// Stand-in for the game's BlockGetter: something that holds blocks.
package net.minecraft.world.level;

public interface BlockGetter {
}
