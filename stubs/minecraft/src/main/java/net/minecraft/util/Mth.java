// Stand-in for the game's Mth: the number helpers the mods call.
package net.minecraft.util;

public final class Mth {
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
