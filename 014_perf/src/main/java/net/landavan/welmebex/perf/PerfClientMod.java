package net.landavan.welmebex.perf;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.landavan.welmebex.perf.core.Governor;
import net.landavan.welmebex.perf.core.PerfConfig;
import net.landavan.welmebex.perf.core.RadiusGuard;
import net.landavan.welmebex.perf.core.Ramp;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;

/** Client entry: frame governor, view distance ramp on join, chunk throttle and server radius guard. */
public final class PerfClientMod implements ClientModInitializer {
    public static final PerfConfig CONFIG = PerfConfig.load(
            FabricLoader.getInstance().getConfigDir().resolve("welmebex-perf.json"));

    /**
     * Starts at a 60 fps budget, 16.67 ms, until onFrame first re-reads the budget at frame 64.
     */
    public static final Governor GOVERNOR = new Governor(1000.0 / 60.0);

    private static final RadiusGuard GUARD = new RadiusGuard();
    /**
     * The ramp floor defaults to one frame at the configured minimum fps, e.g. minFps 30 gives
     * 33.3 ms. The welmebex.perf.floorMs property replaces it.
     */
    private static final Ramp RAMP = new Ramp(CONFIG.rampStart, CONFIG.rampStepMs,
            Double.parseDouble(System.getProperty("welmebex.perf.floorMs",
                    String.valueOf(1000.0 / CONFIG.minFps))));

    private static final boolean TRACE = Boolean.getBoolean("welmebex.perf.trace");

    private static long lastFrameNs;
    /**
     * A 60 fps value, so readers before the second frame see a plausible time.
     */
    private static volatile double lastFrameMs = 16.7;
    private static long frameCount;
    private static int sent;
    public static volatile int rebuilds;

    @Override
    public void onInitializeClient() {
        trace("mod initialised");
    }

    /** Called once per frame. */
    public static void onFrame() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so it yields no frame time.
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

        // Re-read the frame budget every 64 frames.
        if ((frameCount & 63) == 0) {
            Minecraft mc = Minecraft.getInstance();
            int limit = mc.options.framerateLimit().get();
            // -Dwelmebex.perf.budgetMs overrides the computed budget.
            double budget = CONFIG.budgetMs > 0 ? CONFIG.budgetMs
                    : 1000.0 / (limit > 0 && limit < 260 ? Math.max(30, limit) : 60);
            budget = Double.parseDouble(System.getProperty("welmebex.perf.budgetMs",
                    String.valueOf(budget)));
            GOVERNOR.setBudgetMs(budget);
        }

        if (TRACE && frameCount % 60 == 0) {
            Minecraft mc = Minecraft.getInstance();
            trace(String.format("frames: avg %.1f ms, p95 %.1f ms, chunks loaded %d, view distance %d, section rebuilds %d",
                    GOVERNOR.averageMs(), GOVERNOR.p95Ms(),
                    mc.level == null ? 0 : mc.level.getChunkSource().getLoadedChunksCount(),
                    mc.options.getEffectiveRenderDistance(), rebuilds));
        }

        if (!CONFIG.joinRamp || !RAMP.active()) return;
        Minecraft mc = Minecraft.getInstance();
        int chosen = mc.options.renderDistance().get();
        if (!RAMP.tick(GOVERNOR, now / 1_000_000L, chosen)) return;
        trace("view distance " + RAMP.distance(chosen) + (RAMP.active() ? "" : " (done)")
                + " p95=" + String.format("%.1f", GOVERNOR.p95Ms()) + " ms");

        if (mc.player == null || mc.player.connection == null) return;
        // Sends the client options, including view distance, to the server on each ramp step.
        mc.options.broadcastOptions();
        // Test only: answer with the radius a Paper server would send for the ramp value.
        if (Boolean.getBoolean("welmebex.perf.simulatePaperRadius")) {
            mc.player.connection.handleSetChunkCacheRadius(
                    new ClientboundSetChunkCacheRadiusPacket(Math.min(RAMP.distance(chosen), Math.max(2, GUARD.serverRadius()))));
        }
    }

    /** The ramp distance to use instead of the configured one, or 0 when the normal value applies. */
    public static int rampDistance(int chosen) {
        return CONFIG.joinRamp && RAMP.active() ? RAMP.distance(chosen) : 0;
    }

    /** Called when the world changes: the ramp starts over. */
    public static void worldChange(String why) {
        SmartReload.reset();
        // onFrame calls SmartReload.learn on the first frame at or after this time, then clears
        // it.
        learnAtMs = System.currentTimeMillis() + 2_000;
        if (!CONFIG.joinRamp) return;
        Minecraft mc = Minecraft.getInstance();
        RAMP.reset(mc.options.renderDistance().get(), System.nanoTime() / 1_000_000L);
        GOVERNOR.reset();
        trace(why + ": ramp starts at " + RAMP.current() + " chunks");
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

    private static volatile long learnAtMs;

    /** The most recent frame time in milliseconds. */
    public static double lastFrameMs() { return lastFrameMs; }

    public static void serverLogin(int radius) { GUARD.login(radius); }

    /**
     * The client view radius to use for a server-sent radius, potentially ignored. Applied only
     * with {@link PerfConfig#keepViewArea}.
     */
    public static int clientRadius(int packetRadius) {
        if (!CONFIG.keepViewArea) return packetRadius;
        int used = GUARD.radius(CONFIG.joinRamp && RAMP.active(), packetRadius);
        if (used != packetRadius) {
            trace("server radius " + packetRadius + " ignored while the view distance ramps, view area stays at " + used);
        }
        return used;
    }

    public static boolean rampActive() { return RAMP.active(); }

    /** Fraction of the normal chunk load budget to use. 1.0 while chunking is not being throttled. */
    public static double chunkThrottle() {
        return CONFIG.chunkThrottle ? GOVERNOR.throttle() : 1.0;
    }

    public static void trace(String what) {
        if (TRACE) System.out.printf("[WelmeBex Perf][trace] +%d ms %s%n",
                System.currentTimeMillis() - START_MS, what);
    }

    /**
     * Trace offsets count from JVM start, not from class loading. The current time is used when
     * the runtime bean is unavailable.
     */
    private static final long START_MS = ManagementStart.millis();

    private static final class ManagementStart {
        static long millis() {
            try {
                return ManagementFactory.getRuntimeMXBean().getStartTime();
            } catch (RuntimeException | LinkageError ignored) {
                return System.currentTimeMillis();
            }
        }
    }
}
