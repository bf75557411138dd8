/*
 * Hooks three calls inside EntityRenderer. The packed-light lookup in extractRenderState follows
 * the block-entity pattern with cache kind 2 and bench slot 2: try the cache, fall back to vanilla
 * on a lookup error, and compute and store on a miss. Each extractShadowPiece call is handed, with
 * its original operation, to RenderCaches.shadowPiece. The extractShadow call in
 * finalizeRenderState runs unchanged but is timed into slot 3, so that figure includes every
 * shadow piece made inside it.
 */
package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.perf.RenderCaches;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the entity-light lookup (cache kind 2), each shadow piece, and times the whole shadow
 * extraction (bench slot 3). The light lookup falls back to vanilla on error.
 */
@Mixin(EntityRenderer.class)
abstract class EntityRendererMixin {

    @WrapOperation(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;getPackedLightCoords("
                    + "Lnet/minecraft/world/entity/Entity;F)I"),
            require = 0)
    private int welmebex$entityLight(EntityRenderer<?, ?> renderer, Entity entity, float partialTick,
                                     Operation<Integer> original) {
        // Started outside the try so the finally always has a start value, even on the fallback
        // path.
        long t0 = RenderCaches.Bench.start();
        try {
            int cached;
            try {
                cached = RenderCaches.cachedLight(2, entity);
            } catch (RuntimeException | LinkageError e) {
                RenderCaches.fail(2, e);
                // The renderer is passed first because the wrapped operation is an instance call
                // on it.
                return original.call(renderer, entity, partialTick);
            }
            if (cached != Integer.MIN_VALUE) return cached;
            int light = original.call(renderer, entity, partialTick);
            // With kind 2 switched off the computed light is still returned, only not stored.
            if (RenderCaches.enabled(2)) RenderCaches.storeLight(entity, light);
            return light;
        } finally {
            RenderCaches.Bench.stop(2, t0);
        }
    }

    @WrapOperation(
            method = "extractShadow",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;"
                    + "extractShadowPiece(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"
                    + "Lnet/minecraft/world/level/Level;FLnet/minecraft/core/BlockPos$MutableBlockPos;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V"),
            require = 0)
    private void welmebex$shadowPiece(
            EntityRenderer<?, ?> renderer,
            EntityRenderState state,
            Level level,
            float strength,
            BlockPos.MutableBlockPos pos,
            ChunkAccess chunk,
            Operation<Void> original) {
        // Every argument and the original operation are forwarded unchanged; nothing here catches
        // or times, and the slot 3 timing around extractShadow includes this call.
        RenderCaches.shadowPiece(renderer, state, level, strength, pos, chunk, original);
    }

    @WrapOperation(
            method = "finalizeRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;extractShadow("
                    + "Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"
                    + "Lnet/minecraft/client/Minecraft;Lnet/minecraft/world/level/Level;)V"),
            require = 0)
    private void welmebex$shadow(EntityRenderer<?, ?> renderer, EntityRenderState state,
                                 Minecraft mc, Level level, Operation<Void> original) {
        long t0 = RenderCaches.Bench.start();
        try {
            // Runs vanilla shadow extraction as is; the wrapper only measures it.
            original.call(renderer, state, mc, level);
        } finally {
            // Slot 3 is kept apart from the entity-light slot 2, so shadow time and light-lookup
            // time are reported separately.
            RenderCaches.Bench.stop(3, t0);
        }
    }
}
