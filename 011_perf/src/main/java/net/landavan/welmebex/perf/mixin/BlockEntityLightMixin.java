/*
 * Gives every block entity its own long field that RenderCaches reads and writes through the
 * LightSlot interface; the two overloads are a plain getter and setter with no check on the value.
 */
package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.RenderCaches;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** One private render-light slot on every block entity, with no cross-object lookup. */
@Mixin(BlockEntity.class)
abstract class BlockEntityLightMixin implements RenderCaches.LightSlot {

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
