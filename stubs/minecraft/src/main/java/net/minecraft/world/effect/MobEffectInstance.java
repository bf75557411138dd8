// Stand-in for the game's MobEffectInstance: an effect on an entity, with its level and time left.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    /** A duration of -1 never runs out. */
    public boolean isInfiniteDuration() {
        return duration == -1;
    }

    public boolean showIcon() {
        return true;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
