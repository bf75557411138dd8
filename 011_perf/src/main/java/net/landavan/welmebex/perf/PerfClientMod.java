package net.landavan.welmebex.perf;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.landavan.welmebex.perf.core.Governor;
import net.landavan.welmebex.perf.core.PerfConfig;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * WelmeBex Perf — client-only performance mod.
 */
public final class PerfClientMod implements ClientModInitializer {

    public static final PerfConfig CONFIG = PerfConfig.load(
            FabricLoader.getInstance().getConfigDir().resolve("welmebex-perf.json"));

    /** Trace mode: -Delotiers.perf.trace=true prints timing lines to stdout. */
    private static final boolean TRACE = Boolean.getBoolean("welmebex.perf.trace");

    /**
     * Starts at a 60 fps budget (16.67 ms). onFrame replaces it every 64 frames.
     */
    public static final Governor GOVERNOR = new Governor(1000.0 / 60.0);

    private static long lastFrameNs;
    /**
     * Reported before a second frame has been timed, because the first call has no previous
     * timestamp.
     */
    private static volatile double lastFrameMs = 16.7;
    private static long frameCount;

    @Override
    public void onInitializeClient() {
        trace("mod initialised");
    }

    // ---- called once per frame ------------------------------------------------

    public static void onFrame() {
        long now = System.nanoTime();
        // On the first call there is no previous frame, so the governor is not fed.
        if (lastFrameNs != 0) {
            lastFrameMs = (now - lastFrameNs) / 1_000_000.0;
            GOVERNOR.frame(lastFrameMs);
        }
        lastFrameNs = now;
        RenderCaches.frame(now);

        // SmartReload learns after the first 600 frames, and again two seconds
        // after a world change (set in worldChange(...)).
        if (frameCount == 600 || (learnAtMs != 0 && System.currentTimeMillis() >= learnAtMs)) {
            learnAtMs = 0;
            SmartReload.learn();
        }

        frameCount++;

        // The frame budget follows the FPS limit, refreshed every 64 frames. An
        // explicit budgetMs or the welmebex.perf.budgetMs property overrides it.
        if ((frameCount & 63) == 0) {
            Minecraft mc = Minecraft.getInstance();
            int limit = mc.options.framerateLimit().get();
            // Limits of 0 or 260 and above fall back to 60 fps, and limits below 30 are raised to
            // 30. For example, 144 gives 6.94 ms, 20 gives 33.3 ms and 260 gives 16.7 ms.
            double budget = CONFIG.budgetMs > 0 ? CONFIG.budgetMs
                    : 1000.0 / (limit > 0 && limit < 260 ? Math.max(30, limit) : 60);
            // The system property wins over both the config and the FPS limit.
            budget = Double.parseDouble(System.getProperty("welmebex.perf.budgetMs", String.valueOf(budget)));
            GOVERNOR.setBudgetMs(budget);
        }
        if (TRACE && frameCount % 60 == 0) {
            Minecraft mc = Minecraft.getInstance();
            trace(String.format("frames: avg %.1f ms, p95 %.1f ms, chunks loaded %d, view distance %d, section rebuilds %d",
                    GOVERNOR.averageMs(), GOVERNOR.p95Ms(),
                    mc.level == null ? 0 : mc.level.getChunkSource().getLoadedChunksCount(),
                    mc.options.getEffectiveRenderDistance(), rebuilds));
        }
    }

    /** World change (join/leave): frame windows and caches describe another world. */
    public static void worldChange(String why) {
        SmartReload.reset();
        GOVERNOR.reset();
        // onFrame calls SmartReload.learn on the first frame at or after this time, then clears
        // it.
        learnAtMs = System.currentTimeMillis() + 2_000;
        trace(why);
    }

    /** Background worker for the font reload. */
    public static final Executor FONT_WORKER =
            Executors.newSingleThreadExecutor(task -> {
                var thread = new Thread(task, "WelmeBex-Perf-Fonts");
                // Daemon, so a queued font task never keeps the JVM from exiting.
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    /** Section rebuild counter, shown in the trace output. */
    public static volatile int rebuilds;
    private static volatile long learnAtMs;

    public static double lastFrameMs() {
        return lastFrameMs;
    }

    /**
     * Throttle for chunk rebuilds from the governor.
     * 1.0 = no throttling; smaller values rebuild less.
     */
    public static double chunkThrottle() {
        return CONFIG.chunkThrottle ? GOVERNOR.throttle() : 1.0;
    }

    public static void trace(String what) {
        if (TRACE) {
            System.out.printf("[WelmeBex Perf][trace] +%d ms %s%n",
                    System.currentTimeMillis() - START_MS, what);
        }
    }

    /**
     * Trace offsets count from JVM start. If the management bean is unavailable they count from
     * class initialisation.
     */
    private static final long START_MS = ManagementStart.millis();

    private static final class ManagementStart {
        static long millis() {
            try { return ManagementFactory.getRuntimeMXBean().getStartTime(); }
            catch (RuntimeException | LinkageError e) { return System.currentTimeMillis(); }
        }
    }
}
