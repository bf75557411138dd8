/*
 * Wraps the light lookup in BlockEntityRenderState.extractBase so a value kept for the block
 * entity can replace a level query. A failed cache lookup is reported and sent to vanilla, a miss
 * computes the vanilla value and stores it when kind 1 is on, and every path is timed into bench
 * slot 1. With require = 0 a missing target does not fail mixin application.
 */
package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.landavan.welmebex.perf.RenderCaches;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Serves a block entity's packed light from its cache slot; falls back to vanilla on error. */
@Mixin(BlockEntityRenderState.class)
abstract class BlockEntityRenderStateMixin {

    // Cache kind 1 is the block-entity light cache; Integer.MIN_VALUE means "not cached".
    @WrapOperation(
            method = "extractBase",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/LightCoordsUtil;getLightCoords("
                    + "Lnet/minecraft/world/level/BlockAndLightGetter;Lnet/minecraft/core/BlockPos;)I"),
            require = 0)
    private static int welmebex$light(BlockAndLightGetter level, BlockPos pos,
                                      Operation<Integer> original, @Local(argsOnly = true) BlockEntity blockEntity) {
        // Taken before the try so the finally has a start time on every exit, fallback included.
        long t0 = RenderCaches.Bench.start();
        try {
            int cached;
            try {
                cached = RenderCaches.cachedLight(1, blockEntity);
            } catch (RuntimeException | LinkageError e) {
                RenderCaches.fail(1, e);
                // Only errors from the cache lookup come here; an exception from the vanilla call
                // itself propagates after the timing is recorded.
                return original.call(level, pos);
            }
            if (cached != Integer.MIN_VALUE) return cached;
            int light = original.call(level, pos);
            // With kind 1 switched off the vanilla value is still returned, just not kept.
            if (RenderCaches.enabled(1)) RenderCaches.storeLight(blockEntity, light);
            return light;
        } finally {
            RenderCaches.Bench.stop(1, t0);
        }
    }
}
