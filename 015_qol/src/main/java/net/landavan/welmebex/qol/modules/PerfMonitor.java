/*
 * Builds a HUD readout of fps, average and worst frame time, and heap use. The static onFrame
 * sampler must be called once per frame. It accumulates frame intervals in shared static fields
 * and publishes an average and a peak at the end of each half-second window, and lines only reads
 * those published values. always copies the enabled state and the log setting into Perf.runtimeOn.
 */
package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.qol.Backend;
import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Perf;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.core.TextHud;

/** FPS / frame-pacing / memory readout, plus optional per-module timing logs. */
public final class PerfMonitor extends TextHud {

    private final Setting.Bool showFrameTime =
            add(new Setting.Bool("frame_time", "Show frame time", true));
    private final Setting.Bool showMemory =
            add(new Setting.Bool("memory", "Show memory usage", true));
    private final Setting.Bool logTimings =
            add(new Setting.Bool("log_timings", "Log HUD timings", false));

    private static long lastFrameNs;
    private static long windowStartNs;
    private static int frames;
    private static double avgFrameMs;
    private static double maxFrameMs;
    private static double windowMaxMs;
    private static long sumFrameNs;

    public PerfMonitor() {
        super("perf", "Performance",
                "Shows FPS, frame pacing (ms) and memory usage on HUD, and can log per-module timings.",
                Category.HUD, "PF", false, 0.004f, 0.16f);
    }

    /** Frame pacing sample, taken once per frame; averages over half-second windows. */
    public static void onFrame() {
        long now = System.nanoTime();
        // A zero lastFrameNs means no earlier frame exists, so the first call only records its
        // timestamp.
        if (lastFrameNs != 0) {
            long dt = now - lastFrameNs;
            sumFrameNs += dt;
            double ms = dt / 1_000_000.0;
            if (ms > windowMaxMs) windowMaxMs = ms;
            frames++;
            if (windowStartNs == 0) windowStartNs = now;
            // For example, 30 frames totalling 510,000,000 ns give an average of 17.0 ms, and the
            // window then restarts.
            if (now - windowStartNs >= 500_000_000L && frames > 0) {
                avgFrameMs = (sumFrameNs / (double) frames) / 1_000_000.0;
                maxFrameMs = windowMaxMs;
                sumFrameNs = 0;
                windowMaxMs = 0;
                frames = 0;
                windowStartNs = now;
            }
        }
        lastFrameNs = now;
    }

    @Override
    public void always(Backend game) {
        // Recomputed on each call, so disabling the module also turns timing logs off.
        Perf.runtimeOn = isEnabled() && logTimings.value;
    }

    @Override
    protected List<String[]> lines(Backend game, boolean preview) {
        List<String[]> out = new ArrayList<>(3);
        int fps = game.fps();
        if (showFrameTime.value) {
            // In preview, before any window has closed, a placeholder of 4.2 ms is shown.
            double avg = preview && avgFrameMs <= 0 ? 4.2 : avgFrameMs;
            out.add(new String[]{"PERF",
                    String.format(Locale.ROOT, "%d fps (%.1f ms)",
                            fps > 0 ? fps : (preview ? 144 : 0), avg)});
        } else {
            out.add(new String[]{"PERF", (fps > 0 ? fps : (preview ? 144 : 0)) + " fps"});
        }
        if (showMemory.value) {
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free, rounded down to whole MiB.
            long usedMb = Math.max(0, (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
            // Raised to at least the used value, so the readout never shows used above max.
            long maxMb = Math.max(usedMb, rt.maxMemory() / (1024 * 1024));
            out.add(new String[]{"MEM", usedMb + " / " + maxMb + " MB"});
        }
        // Stays hidden until the first window has published a peak.
        if (showFrameTime.value && maxFrameMs > 0) {
            out.add(new String[]{"MAX", String.format(Locale.ROOT, "%.1f ms", maxFrameMs)});
        }
        return out;
    }
}
