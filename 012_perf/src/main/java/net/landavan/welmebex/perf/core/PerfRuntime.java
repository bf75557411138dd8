package net.landavan.welmebex.perf.core;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton wiring the perf subsystems to engine state. Configured
 * once at startup via {@link #init}; every hook then calls cheap methods here.
 *
 * <p>Reload machinery is driven by the facade:
 * {@code beginReload} -> N x {@code shouldRunListenerNow} -> N x {@code recordAtlas}
 * -> {@code endReload}.
 */
public final class PerfRuntime {
    /**
     * Read once at class load. Setting the property later has no effect.
     */
    private static final boolean TRACE = Boolean.getBoolean("welmebex.perf.trace");

    /**
     * These defaults let hooks run before init: a 60 fps budget and a 30 fps ramp floor.
     */
    private static PerfConfig config = new PerfConfig();
    private static Governor governor = new Governor(1000.0 / 60.0);
    private static Ramp ramp = new Ramp(2, 350, 1000.0 / 30.0);
    private static final RadiusGuard GUARD = new RadiusGuard();
    private static final ReloadPacer PACER = new ReloadPacer();
    private static final TaskQueue QUEUE = new TaskQueue();

    private static PerfBackend backend;
    private static long lastFrameNs;
    /**
     * Volatile for readers on other threads. It is seeded near 60 fps so reads before the first
     * measured frame get a plausible value.
     */
    private static volatile double lastFrameMs = 16.7;
    private static long frameCount;
    private static boolean initialized;

    // ---- reload/resource diff state (reset by beginReload) ----
    private static Map<String, AtlasLayout> oldAtlases;
    private static Map<String, AtlasLayout> nextAtlases = new HashMap<>();
    /**
     * Boxed so that null means no known fingerprint.
     */
    private static Long oldGeomFingerprint;
    private static Long knownGeomFingerprint;
    private static long prevSoundHash, prevLangHash, prevTexHash;
    private static boolean skipSoundThisReload, skipLangThisReload;
    private static boolean keepMeshesPending;
    private static long keepMeshesUntilMs;
    private static long reloadStartNs;

    // ---- stats (cheap counters) ----
    public static volatile int reloadCount;
    public static volatile double lastReloadMs;
    public static volatile int skippedListeners;
    public static volatile int skippedRebuilds;
    public static volatile int deferredListeners;
    public static volatile int throttledChunkUploads;
    public static volatile int atlasesRecorded;

    private PerfRuntime() {}

    /** Called once at startup after the backend is known. */
    public static void init(Path configFile, PerfBackend backend) {
        PerfRuntime.backend = backend;
        // The default path is relative to the working directory.
        config = PerfConfig.load(configFile != null ? configFile
                : Paths.get("config", "welmebex-perf.json"));
        // A system property may override the floor. Otherwise the floor is 1000/minFps, e.g. 30
        // fps gives 33.3 ms.
        double floorMs = Double.parseDouble(
                System.getProperty("welmebex.perf.floorMs", String.valueOf(1000.0 / config.minFps)));
        ramp = new Ramp(config.rampStart, config.rampStepMs, floorMs);
        // Soft frame guard: target 60fps (16.7ms). A config/system budgetMs wins.
        double budget = config.budgetMs > 0 ? config.budgetMs : 1000.0 / 60.0;
        // The system property overrides both the config value and the 60 fps default.
        budget = Double.parseDouble(System.getProperty("welmebex.perf.budgetMs", String.valueOf(budget)));
        governor = new Governor(budget);
        trace("initialized (smartReload=" + config.smartReload + ", seamless=" + config.seamlessReload
                + ", chunkThrottle=" + config.chunkThrottle + ")");
    }

    public static PerfConfig config() { return config; }
    public static Governor governor() { return governor; }
    public static Ramp ramp() { return ramp; }
    public static RadiusGuard guard() { return GUARD; }
    public static TaskQueue queue() { return QUEUE; }
    public static double lastFrameMs() { return lastFrameMs; }

    /** Marks the first successful reload finished, so later reloads use the faster paths. */
    public static void markInitialized() { initialized = true; }
    public static boolean isInitialized() { return initialized; }

    /**
     * Test-only: clear cross-test static state so suites that each drive the whole
     * reload macro don't leak into one another (process-wide runtime state). Resets
     * the reload fingerprints + initialized flag and drains the deferred queue.
     * Package-private test hook.
     */
    static void resetForTest() {
        initialized = false;
        prevSoundHash = 0;
        prevLangHash = 0;
        prevTexHash = 0;
        oldGeomFingerprint = null;
        knownGeomFingerprint = null;
        keepMeshesPending = false;
        while (!QUEUE.isEmpty()) QUEUE.runOne(System::nanoTime, t -> {});
    }

    public static void trace(String msg) {
        if (TRACE) System.out.println("[WelmeBex Perf] " + msg);
    }

    // ---- frame hook: governor feed + ramp + deferred drain ----

    public static void onFrame() {
        long now = System.nanoTime();
        // The first call has no previous timestamp, so it only records one and feeds no sample.
        if (lastFrameNs != 0) {
            lastFrameMs = (now - lastFrameNs) / 1_000_000.0;
            governor.frame(lastFrameMs);
        }
        lastFrameNs = now;
        frameCount++;
        // Re-derive the frame budget from the live fps limit every 64 frames
        // (~1 s at 60 fps): cheap, and adapts when the user toggles vsync or
        // the fps slider at runtime. Only runs with a live backend (in-game).
        if ((frameCount & 63) == 0 && backend != null) {
            int fpsCap = backend.fpsLimit();
            // A cap of 260 or more, or 0, counts as unlimited and uses 60 fps. Caps below 30 are
            // raised to 30. Examples: 144 gives 6.94 ms, 20 gives 33.3 ms. setBudgetMs then clamps
            // the result to 4..1000.
            double auto = 1000.0 / (fpsCap > 0 && fpsCap < 260 ? Math.max(30, fpsCap) : 60);
            // config.budgetMs (if set >0) wins over auto; a system property still
            // overrides both. Recompute: config may change at runtime.
            double budget = config.budgetMs > 0 ? config.budgetMs : auto;
            budget = Double.parseDouble(System.getProperty("welmebex.perf.budgetMs", String.valueOf(budget)));
            governor.setBudgetMs(budget);
        }

        if (config.joinRamp && ramp.active() && backend != null) {
            // Uses the same 2-chunk floor as onWorldJoin.
            int chosen = Math.max(2, backend.renderDistance());
            long nowMs = now / 1_000_000L;
            // Passing the live render distance lets the ramp follow the user changing it mid-ramp.
            boolean stepped = ramp.tick(governor, nowMs, chosen);
            if (stepped) trace("ramp step -> " + ramp.distance(chosen)
                    + (ramp.active() ? "" : " (complete)")
                    + " p95=" + String.format(Locale.ROOT, "%.1f", governor.p95Ms()) + " ms");
        }

        // Drain a slice of deferred reload work, paced to the frame period
        // and pushed hard down by frame-time pressure so it never adds to a spike.
        if (!QUEUE.isEmpty()) {
            long nowMs = now / 1_000_000L;
            double pressure = governor.pressure();
            // The slice is re-planned once per frame, before any task is admitted.
            PACER.frame(lastFrameMs, governor.budgetMs(), pressure, config.reloadShare);
            double remainingMs = PACER.sliceMs();
            // At most 4 tasks run per frame, however large the slice is.
            for (int ran = 0; ran < 4 && !QUEUE.isEmpty(); ran++) {
                int prio = QUEUE.peekPriority();
                // Stops at the first refusal, so tasks further back in the queue are not tried
                // this frame.
                if (!PACER.mayRun(prio, remainingMs, pressure, nowMs)) break;
                double tookMs = QUEUE.runOne(System::nanoTime,
                        t -> System.err.println("[WelmeBex Perf] deferred task error: " + t));
                PACER.record(prio, tookMs);
                PACER.noteRan();
                // This can go negative, after which only the reserve slot or the starvation escape
                // can admit more work this frame.
                remainingMs -= tookMs;
            }
        }
    }

    // ---- world connect / disconnect ----

    /** Call when the player enters a world, with the user's render distance. */
    public static void onWorldJoin(int userRenderDistanceChunks) {
        int rd = Math.max(2, userRenderDistanceChunks);
        GUARD.login(rd);
        if (config.joinRamp) {
            ramp.reset(rd, System.nanoTime() / 1_000_000L);
        } else {
            // Finishing makes distance() return the user's full setting.
            ramp.finish();
        }
        // A fresh join must never reuse meshes kept from an earlier reload.
        keepMeshesPending = false;
    }

    /** Call when leaving/disconnecting/re-creating a world. Stops the ramp. */
    public static void onWorldLeave() {
        ramp.finish();
        keepMeshesPending = false;
    }

    // ---- chunk upload throttle ----

    /**
     * Compute the deadline (System.nanoTime) for this frame's chunk GPU uploads,
     * throttled when frames are slow. {@code defaultDeadline} is what the engine
     * would use on its own; we only ever TIGHTEN it.
     */
    public static long chunkUploadDeadlineNs(long defaultDeadline) {
        if (!config.chunkThrottle) return defaultDeadline;
        long now = System.nanoTime();
        double budget = governor.budgetMs();
        double pressure = governor.pressure();           // 0 healthy .. 1 hitching
        // World streaming can spend only a small slice of a frame. p95
        // lets isolated hitches throttle without making healthy frames stall.
        double share = ramp.active() ? 0.22 : 0.35;
        // Example with a 16.67 ms budget: ramp off and pressure 0 gives 5.83 ms, pressure 1 gives
        // 2.04 ms, ramp on gives 3.67 ms. The result is clamped to 1.2..12 ms.
        double capMs = Math.max(1.2, Math.min(12.0, budget * share * (1.0 - 0.65 * pressure)));
        long cap = now + (long) (capMs * 1_000_000L);
        // Only a later engine deadline is replaced, so the deadline is never loosened.
        if (defaultDeadline > cap) {
            throttledChunkUploads++;
            return cap;
        }
        return defaultDeadline;
    }

    // ---- reload orchestration / smart reload state ----

    /** Snapshot state at the start of a managed reload. */
    public static void beginReload(Map<String, AtlasLayout> prevAtlases,
                                   long soundOld, long langOld, long texOld, Long oldGeom) {
        reloadStartNs = System.nanoTime();
        // Tasks still queued from an earlier reload are cleared here.
        QUEUE.clear();
        nextAtlases = new HashMap<>();
        // The map is copied, so later changes to the caller's map cannot affect the diff in
        // endReload.
        oldAtlases = prevAtlases != null ? new HashMap<>(prevAtlases) : Collections.emptyMap();
        // Captured before oldGeom below updates knownGeomFingerprint, so the diff compares against
        // the last fingerprint recorded by a reload.
        oldGeomFingerprint = knownGeomFingerprint;
        keepMeshesPending = false;

        // A zero hash is treated as unknown and never skips. Skipping also needs a completed first
        // reload.
        skipSoundThisReload = initialized && config.smartReload && prevSoundHash != 0 && prevSoundHash == soundOld;
        skipLangThisReload = initialized && config.smartReload && prevLangHash != 0 && prevLangHash == langOld;

        // The baseline is only replaced when not skipping. When skipping, the hashes are equal
        // anyway.
        if (!skipSoundThisReload) prevSoundHash = soundOld;
        if (!skipLangThisReload) prevLangHash = langOld;
        prevTexHash = texOld;
        // Null and 0 leave the known fingerprint unchanged.
        if (oldGeom != null && oldGeom != 0) knownGeomFingerprint = oldGeom;
    }

    public static long prevTexHash() { return prevTexHash; }

    /**
     * Decide whether this resource listener should run {@code task} now, or have
     * it deferred. Skips, by class name, listeners rendered redundant by smart
     * reload. Submits deferrable work to the queue at its {@link Priorities}
     * level and returns {@code false}. Cheap and engine-agnostic.
     *
     * @return true if the caller should run the listener now
     */
    public static boolean shouldRunListenerNow(String listenerClassName, Runnable task) {
        // Matching is by lowercase substring over the full class name.
        String cn = listenerClassName == null ? "" : listenerClassName.toLowerCase(Locale.ROOT);

        // Smart reload skips (only after the first reload established a baseline).
        if (skipSoundThisReload && (cn.contains("soundmanager") || cn.contains("soundhandler"))) {
            skippedListeners++;
            trace("smart reload: skipped unchanged " + listenerClassName);
            return false;
        }
        if (skipLangThisReload && cn.contains("languagemanager")) {
            skippedListeners++;
            trace("smart reload: skipped unchanged " + listenerClassName);
            return false;
        }

        // Skipped listeners return before classification; the rest go to NOW, GRAPHICS or other.
        int prio = Priorities.of(listenerClassName);

        // First reload: don't block the title screen on non-critical, non-graphics listeners.
        if (!initialized && config.earlyTitle && !CriticalSet.isCritical(listenerClassName)
                && prio >= 2) {
            deferredListeners++;
            QUEUE.submit(prio, task);
            return false;
        }
        // In-world reload (settings/pack apply): spread everything but 'now' work.
        if (initialized && config.seamlessReload && backend != null && backend.inWorld()
                && prio >= 1) {
            deferredListeners++;
            QUEUE.submit(prio, task);
            return false;
        }
        return true;
    }

    /** Record a built atlas layout for the post-reload mesh-reuse decision. */
    public static void recordAtlas(String location, AtlasLayout layout) {
        if (location == null || layout == null) return;
        nextAtlases.put(location, layout);
        atlasesRecorded++;
    }

    /**
     * Close out the reload, decide whether the world-mesh rebuild could be
     * skipped (atlas+geometry unchanged), and roll baselines.
     *
     * @param newGeom fingerprint of the about-to-be-current baked model registry (or null)
     */
    public static void endReload(Long newGeom) {
        long dt = System.nanoTime() - reloadStartNs;
        reloadCount++;
        lastReloadMs = dt / 1_000_000.0;
        // Zero and null leave the previous fingerprint in place.
        if (newGeom != null && newGeom != 0) knownGeomFingerprint = newGeom;

        if (initialized && config.smartReload
                && ResourceDiff.canKeepMeshes(oldAtlases, nextAtlases, oldGeomFingerprint, newGeom)) {
            keepMeshesPending = true;
            // Wall-clock window: the rebuild must arrive within 3 s to be skipped.
            keepMeshesUntilMs = System.currentTimeMillis() + 3000L;
            trace("smart reload: atlas & geometry unchanged -> mesh rebuild can be skipped");
        }

        // Set at the end of every reload, so the first reload can never keep meshes or skip
        // listeners.
        initialized = true;
        trace(String.format(Locale.ROOT, "reload #%d finished in %.1f ms (skipped=%d, deferred=%d, keepMeshes=%s)",
                reloadCount, lastReloadMs, skippedListeners, deferredListeners, keepMeshesPending));
    }

    /**
     * Should the world chunk mesh rebuild be skipped? Only true within a few
     * seconds after a reload where atlas/geometry were confirmed unchanged and
     * the world already has chunks. Consumes the pending flag when it skips or
     * expires.
     */
    public static boolean shouldSkipRebuild() {
        if (!config.smartReload || !keepMeshesPending) return false;
        // An expired window clears the flag, so a later rebuild runs normally.
        if (System.currentTimeMillis() > keepMeshesUntilMs) { keepMeshesPending = false; return false; }
        // With no chunks yet the flag is kept until the window expires.
        if (backend != null && !backend.worldHasChunks()) return false; // no chunks loaded yet
        keepMeshesPending = false; // consume
        skippedRebuilds++;
        trace("smart reload: skipped redundant world chunk rebuild");
        return true;
    }

    // ---- deferred work drain for safe non-frame points ----

    /** Drain whatever deferred work is safe regardless of frame budget. Best-effort. */
    public static void drainDeferred() {
        if (QUEUE.isEmpty()) return;
        // A 60 s budget lets this drain effectively everything queued.
        QUEUE.pump(60_000_000_000L /* generous */, System::nanoTime,
                t -> System.err.println("[WelmeBex Perf] drain error: " + t));
    }
}
