/*
 * Adds a long field to every entity, exposed through RenderCaches.LightSlot so an entity's light
 * value lives on the entity itself; the accessors are a plain getter and setter.
 */
package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.RenderCaches;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Cache entry attached directly to each {@link Entity}. */
@Mixin(Entity.class)
abstract class EntityLightMixin implements RenderCaches.LightSlot {

    @Unique private long welmebex$lightCache;

    @Override
    public long welmebex$light() {
        return welmebex$lightCache;
    }

    @Override
    public void welmebex$light(long value) {
        welmebex$lightCache = value;
    }
}
