// Stand-in for the game's ParticleTypes: the particles the mods add.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions WAX_ON = new ParticleOptions() {
    };
    public static final ParticleOptions FLAME = new ParticleOptions() {
    };
}
