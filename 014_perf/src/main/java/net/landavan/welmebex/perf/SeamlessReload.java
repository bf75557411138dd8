package net.landavan.welmebex.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.landavan.welmebex.perf.core.Governor;
import net.landavan.welmebex.perf.core.Priorities;
import net.landavan.welmebex.perf.core.ReloadPacer;
import net.landavan.welmebex.perf.core.TaskQueue;
import net.landavan.welmebex.perf.mixin.LoadingOverlayAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Util;

/**
 * Resource reload without the loading screen.
 *
 * <p>The loading screen is kept off screen and ticked each frame, while the listeners' apply tasks
 * go through a priority queue that is drained in paced slices on the render thread.</p>
 */
public final class SeamlessReload {
    private SeamlessReload() {}

    private static final TaskQueue QUEUE = new TaskQueue();

    /** The loading screen of a running reload, kept off screen and ticked by {@link #onFrame}. */
    private static LoadingOverlay hidden;

    /** The listeners are wrapped, but the loading screen of this reload has not been hidden yet. */
    private static boolean armed;

    /** Shared across reloads: the frame history belongs to the machine, not to one reload. */
    private static final ReloadPacer PACER = new ReloadPacer();

    /** Wrapped listeners prepared so far. Once all of them report, the swap can be brought forward. */
    private static final AtomicInteger PREPARED = new AtomicInteger();
    /**
     * Volatile because it is read on the render thread each frame. PREPARED is incremented from
     * reload threads.
     */
    private static volatile int listenerCount;

    /** Set when the atomic swap ran once in this reload: do not swap again afterwards. */
    private static boolean swapDone;

    /** Hard cap on the single-frame swap. */
    private static final long SWAP_LIMIT_NS = 3_000_000_000L;

    /** The hidden loading screen belongs to the startup reload. */
    private static boolean startup;

    private static boolean enabled() {
        // Only with a world loaded. The startup reload is handled by EarlyTitle instead.
        return PerfClientMod.CONFIG.seamlessReload && Minecraft.getInstance().level != null;
    }

    /** True when the next loading screen of this reload gets hidden. */
    public static boolean armed() { return armed; }

    /** True while a reload runs or is about to hide its loading screen. */
    public static boolean reloading() { return hidden != null || armed; }

    /** True while the reload or its queued tasks are still running. */
    public static boolean running() { return hidden != null || !QUEUE.isEmpty(); }

    /** Wraps the listeners so that their apply tasks run through the paced queue. */
    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> listeners) {
        // A reload arriving while a hidden one still runs is left unwrapped, and any pending
        // arming is dropped.
        if (!enabled() || hidden != null) {
            armed = false;
            return listeners;
        }
        armed = true;
        listenerCount = listeners.size();
        // Per-reload state starts over, so counts from an earlier reload cannot trigger the swap.
        PREPARED.set(0);
        swapDone = false;
        List<PreparableReloadListener> out = new ArrayList<>(listeners.size());
        for (PreparableReloadListener l : listeners) {
            // The key joins class name and listener name with a space, so a priority can match
            // either.
            int priority = Priorities.of(l.getClass().getName() + ' ' + l.getName());
            PerfClientMod.trace("reload listener " + l.getClass().getSimpleName()
                    + " priority " + priority);
            out.add(new Prioritized(l, priority));
        }
        return out;
    }

    /** Hides the loading screen of an armed reload. */
    public static boolean hide(Overlay overlay) {
        // Each arming hides one overlay only; armed is cleared here.
        if (!armed || !(overlay instanceof LoadingOverlay lo) || !enabled()) return false;
        hidden = lo;
        armed = false;
        PerfClientMod.trace("reload without loading screen");
        return true;
    }

    /**
     * Every listener has reported prepared: runs the queued apply tasks in one frame until the
     * reload is done or the time limit is reached; the rest then runs paced.
     */
    private static void applyAtOnce(LoadingOverlay lo) {
        long start = System.nanoTime();
        int ran = 0;
        boolean done = false;
        try {
            ReloadInstance reload = ((LoadingOverlayAccessor) lo).welmebex$reload();
            // Runs tasks as they arrive and sleeps 1 ms while the queue is empty and the reload
            // still runs. This blocks the render thread for at most SWAP_LIMIT_NS, 3 s.
            while (System.nanoTime() - start < SWAP_LIMIT_NS) {
                if (!QUEUE.isEmpty()) {
                    double ms = QUEUE.runOne(System::nanoTime,
                            t -> System.err.println("[WelmeBex Perf] reload task failed: " + t));
                    PACER.record(0, ms);
                    ran++;
                    continue;
                }
                if (reload.isDone()) { done = true; break; }
                Thread.sleep(1); // wait for more apply tasks
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Tasks left in the queue are drained paced in later
            // frames.
            Thread.currentThread().interrupt();
        } catch (RuntimeException | LinkageError t) {
            System.err.println("[WelmeBex Perf] single frame swap failed, the rest runs paced: " + t);
        }
        PerfClientMod.trace(String.format(
                "reload swap: %d tasks in one frame, %.1f ms, %s (a texture changed its size)",
                ran, (System.nanoTime() - start) / 1_000_000.0,
                done ? "reload done" : "limit reached, the rest runs paced"));
    }

    /**
     * With tailMs 0 the overlay is ticked from the next frame. Otherwise onFrame leaves it alone
     * until holdUntil.
     */
    static void holdStartup(LoadingOverlay hide, long tailMs) {
        hidden = hide;
        startup = true;
        holdUntil = System.currentTimeMillis() + tailMs;
    }
    private static long holdUntil;

    static boolean startupHidden() { return startup && hidden != null; }
    static LoadingOverlay releaseStartup() {
        LoadingOverlay o = hidden;
        hidden = null;
        startup = false;
        return o;
    }

    /** True while a hidden loading screen is active. */
    public static boolean busy() { return hidden != null; }

    /** Called every frame: ticks the hidden loading screen and drains the queue. */
    public static void onFrame() {
        LoadingOverlay lo = hidden;
        if (lo != null && (!startup || System.currentTimeMillis() >= holdUntil)) {
            try {
                // Start the fade-in clock as if the overlay had already been up for a while.
                LoadingOverlayAccessor access = (LoadingOverlayAccessor) lo;
                // -1 means the overlay has never started its fade-in, as it is never rendered
                // while hidden.
                if (access.welmebex$fadeInStart() == -1L) {
                    access.welmebex$setFadeInStart(Util.getMillis() - 5000);
                }
                lo.tick();
                // Clearing hidden here ends the reload for this class; SmartReload is told once.
                if (access.welmebex$fadeOutStart() != -1L) {
                    // The overlay started fading out: the reload is done.
                    hidden = null;
                    startup = false;
                    PerfClientMod.trace("reload finished");
                    SmartReload.finished();
                }
            } catch (RuntimeException | LinkageError t) {
                // A failing tick drops the overlay so it is not retried every frame. Queued tasks
                // still drain below.
                hidden = null;
                startup = false;
                System.err.println("[WelmeBex Perf] reload tick failed: " + t);
                SmartReload.finished();
            }
        }

        // All listeners are prepared and the layout is expected to change: apply the rest in one frame.
        if (hidden != null && !startup && !swapDone
                && PerfClientMod.CONFIG.atomicSwap
                && listenerCount > 0 && PREPARED.get() >= listenerCount
                && SmartReload.layoutChangeExpected()) {
            swapDone = true;
            applyAtOnce(hidden);
        }

        if (QUEUE.isEmpty()) return;

        // Drain the queue within the pacer's slice, at most 8 tasks per frame.
        Governor gov = PerfClientMod.GOVERNOR;
        long now = System.nanoTime() / 1_000_000L;
        double pressure = gov.pressure();
        PACER.frame(PerfClientMod.lastFrameMs(), gov.budgetMs(), pressure,
                PerfClientMod.CONFIG.reloadShare);
        double budgetMs = PACER.sliceMs();
        double usedMs = 0;
        int ran = 0;
        // Stops at 8 tasks, an empty queue, or when the pacer refuses the next priority with the
        // slice left. Each task's time is taken off the slice.
        while (ran < 8 && !QUEUE.isEmpty()) {
            int priority = QUEUE.peekPriority();
            if (!PACER.mayRun(priority, budgetMs, pressure, now)) break;
            double ms = QUEUE.runOne(System::nanoTime,
                    t -> System.err.println("[WelmeBex Perf] reload task failed: " + t));
            PACER.record(priority, ms);
            PACER.noteRan();
            usedMs += ms;
            budgetMs -= ms;
            ran++;
        }
        if (ran > 0) {
            PerfClientMod.trace(String.format(
                    "reload: %d tasks in %.1f ms (slice %.2f ms, cap %.1f ms), %d left, last frame %.1f ms",
                    ran, usedMs, PACER.sliceMs(), PACER.capMs(), QUEUE.size(),
                    PerfClientMod.lastFrameMs()));
        }
    }

    private record Prioritized(PreparableReloadListener delegate, int priority)
            implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(SharedState state, Executor prepareExecutor,
                                              PreparableReloadListener.PreparationBarrier barrier,
                                              Executor applyExecutor) {
            // Wraps the barrier to count how many listeners are prepared.
            PreparableReloadListener.PreparationBarrier counting = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T t) {
                    // Counts every wait call. The swap check assumes one call per listener,
                    // reaching listenerCount once all have prepared.
                    PREPARED.incrementAndGet();
                    return barrier.wait(t);
                }
            };
            return delegate.reload(state, prepareExecutor, counting,
                    task -> QUEUE.submit(priority, task));
        }

        @Override
        public void prepareSharedState(SharedState state) {
            delegate.prepareSharedState(state);
        }
        @Override public String getName() { return delegate.getName(); }
    }
}
