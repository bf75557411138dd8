// Stand-in for the game's LivingEntity: an entity with health; createInterpolationHandler is the combat fix mixin's target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public int hurtTime;
    private float health = 20.0F;

    public LivingEntity(Level level) {
        super(level);
    }

    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }
}
