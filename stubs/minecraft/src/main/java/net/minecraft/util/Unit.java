// Stand-in for the game's Unit: the one value of a future that carries none.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
