// Stand-in for the game's ARGB colour helpers.
package net.minecraft.util;

public final class ARGB {
    /** The colour with its alpha replaced by alpha (0..1). */
    public static int color(float alpha, int color) {
        return Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | color & 0xFFFFFF;
    }
}
