// Stand-in for the game's DisplaySlot: where an objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot {
    SIDEBAR
}
