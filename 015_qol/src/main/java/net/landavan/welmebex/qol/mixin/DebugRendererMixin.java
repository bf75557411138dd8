/*
 * Appends Optimal Aim's markers to each frame's debug gizmos, with the fraction of a game tick
 * elapsed at that frame.
 */
package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.OptimalAim;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.debug.DebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the Optimal Aim markers to the world's debug shapes of each frame. */
@Mixin(DebugRenderer.class)
public abstract class DebugRendererMixin {

    /**
     * TAIL places the markers after vanilla's own shapes for the frame.
     */
    @Inject(method = "emitGizmos", at = @At("TAIL"))
    private void welmebexQol$optimalAim(CallbackInfo ci) {
        OptimalAim.emit(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }
}
