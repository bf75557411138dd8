// Stand-in for the game's Lightmap: turns a light level into a brightness.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class Lightmap {
    /** Light level 0..15 to 0..1, at least the dimension's ambient light. */
    public static float getBrightness(DimensionType dimension, int light) {
        return Math.max(dimension.ambientLight(), light / 15.0F);
    }
}
