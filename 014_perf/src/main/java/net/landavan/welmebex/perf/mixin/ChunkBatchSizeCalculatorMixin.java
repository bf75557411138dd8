package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.multiplayer.ChunkBatchSizeCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Scales the adaptive chunk-receive rate the vanilla batch size calculator computes.
@Mixin(ChunkBatchSizeCalculator.class)
abstract class ChunkBatchSizeCalculatorMixin {

    /**
     * With a throttle of 0.25, a desired 8 chunks per tick becomes 2, while a desired 1 becomes
     * 0.25 and is raised to 0.5 by the floor.
     */
    @ModifyReturnValue(method = "getDesiredChunksPerTick", at = @At("RETURN"))
    private float welmebex$throttle(float desired) {
        try {
            // Floor at 0.5 chunks/tick so chunks always keep streaming.
            return (float) Math.max(0.5, desired * PerfClientMod.chunkThrottle());
        } catch (RuntimeException | LinkageError e) {
            // If the throttle lookup fails, the vanilla rate is returned unchanged so chunk
            // batching keeps working.
            return desired;
        }
    }
}
