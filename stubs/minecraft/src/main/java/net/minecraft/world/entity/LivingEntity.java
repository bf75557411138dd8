// Stand-in for the game's LivingEntity; createInterpolationHandler is the combat fix mixin's target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(Level level) {
        super(level);
    }

    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler();
    }
}
