/*
 * Hooks three methods of class_1600 to feed the perf runtime. The tail of method_2916 calls
 * PerfRuntime.onFrame. The head of method_2930 reports a world leave when the world argument is
 * null, or drains deferred work and reports a join otherwise. The head of method_2928 drains
 * deferred work when a screen opens. Every hook swallows RuntimeException and LinkageError, so a
 * runtime failure never reaches the game.
 */
package net.landavan.welmebex.perf.fabric.mixin;

import java.util.Locale;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.class_1600;
import net.minecraft.class_388;
import net.minecraft.class_478;
import net.minecraft.class_624;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1600.class)
public abstract class MinecraftMixin {

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean BENCH = Boolean.getBoolean("welmebex.perf.bench");
    /**
     * Static and unsynchronized; it counts only frames where field_3803 is non-null and keeps
     * climbing past 80, so each benchmark call happens once per session.
     */
    private static int benchFrames;

    /** Per-frame hook into the perf runtime, plus the optional reload benchmark. */
    @Inject(method = "method_2916", at = @At("TAIL"))
    private void welmebexPerf$frame(CallbackInfo ci) {
        try {
            PerfRuntime.onFrame();
            if (BENCH) {
                class_1600 mc = (class_1600) (Object) this;
                if (mc.field_3803 != null) {
                    benchFrames++;
                    // measure a forced reload at frames 40 and 80 in a world
                    if (benchFrames == 40 || benchFrames == 80) {
                        // System.nanoTime is used here rather than the runtime's clock, so the
                        // figure is plain wall time around method_5576.
                        long t0 = System.nanoTime();
                        mc.method_5576();
                        // Dividing by 1_000_000.0 keeps the fraction, e.g. 12_345_678 ns becomes
                        // 12.345678 ms and prints as 12.3.
                        double ms = (System.nanoTime() - t0) / 1_000_000.0;
                        // Locale.ROOT keeps the decimal separator a dot whatever the default
                        // locale is.
                        System.out.println(String.format(Locale.ROOT,
                                "[WelmeBex Perf BENCH] wallReloadMs=%.1f skipped=%d avgFrameMs=%.2f p95FrameMs=%.2f throttled=%d",
                                ms, PerfRuntime.skippedListeners, PerfRuntime.governor().averageMs(),
                                PerfRuntime.governor().p95Ms(), PerfRuntime.throttledChunkUploads));
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb the game tick
        }
    }

    @Inject(method = "method_2930", at = @At("HEAD"))
    private void welmebexPerf$connect(class_478 world, String msg, CallbackInfo ci) {
        try {
            class_1600 mc = (class_1600) (Object) this;
            // A null world marks a leave; otherwise deferred work is drained first, and
            // onWorldJoin gets field_7668, or 8 when field_3823 is absent, the same fallback
            // FabricBackend.renderDistance uses.
            if (world == null) {
                PerfRuntime.onWorldLeave();
            } else {
                PerfRuntime.drainDeferred();
                PerfRuntime.onWorldJoin(mc.field_3823 != null ? mc.field_3823.field_7668 : 8);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb the world-join handler
        }
    }

    /** When a screen other than class_624 opens, drain any deferred reload work. */
    @Inject(method = "method_2928", at = @At("HEAD"))
    private void welmebexPerf$screen(class_388 screen, CallbackInfo ci) {
        try {
            // A null screen or a class_624 instance leaves deferred work queued.
            if (screen != null && !((Object) screen instanceof class_624)) PerfRuntime.drainDeferred();
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb the game loop
        }
    }
}
