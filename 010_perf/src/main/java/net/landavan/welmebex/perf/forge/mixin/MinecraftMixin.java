package net.landavan.welmebex.perf.forge.mixin;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.landavan.welmebex.perf.forge.PerfForgeMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports frames and world join / leave from {@link Minecraft} to the runtime.
 *
 * <p>{@code require=0}: if a target method is not found, the injection is
 * skipped rather than breaking the client launch. Exceptions are always
 * swallowed — a mixin must never crash the game.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /** End of every pass through the game loop. */
    @Inject(method = "runGameLoop", at = @At("TAIL"), require = 0)
    private void welmebexPerf$frame(CallbackInfo ci) {
        try {
            // The flag is set before onFrame, so the frame is recorded as seen even if onFrame
            // throws.
            PerfForgeMod.mixinFrameSeen = true;
            PerfRuntime.onFrame();
        } catch (RuntimeException | LinkageError ignored) {
            // never crash the game over instrumentation
        }
    }

    /** Start of every world load or unload, plus the deferred drain on join. */
    @Inject(method = "loadWorld(Lnet/minecraft/client/multiplayer/WorldClient;Ljava/lang/String;)V",
            at = @At("HEAD"), require = 0)
    private void welmebexPerf$loadWorld(WorldClient world, String msg, CallbackInfo ci) {
        try {
            // The cast through Object is needed because the mixin class does not extend Minecraft;
            // at runtime this is the Minecraft instance.
            Minecraft mc = (Minecraft) (Object) this;
            // A null world means the client is leaving, and no drain happens on that path.
            if (world == null) {
                PerfRuntime.onWorldLeave();
            } else {
                // A world is being entered: deferred work is drained before the join is reported.
                PerfRuntime.drainDeferred();
                // If field_71474_y is null, 8 is reported instead.
                PerfRuntime.onWorldJoin(mc.field_71474_y != null ? mc.field_71474_y.field_151451_c : 8);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // never crash
        }
    }
}
