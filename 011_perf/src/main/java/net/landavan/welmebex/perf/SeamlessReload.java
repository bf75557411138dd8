package net.landavan.welmebex.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.landavan.welmebex.perf.core.Governor;
import net.landavan.welmebex.perf.core.Priorities;
import net.landavan.welmebex.perf.core.ReloadPacer;
import net.landavan.welmebex.perf.core.TaskQueue;
import net.landavan.welmebex.perf.mixin.LoadingOverlayAccessor;
import net.landavan.welmebex.perf.mixin.MinecraftInvoker;
import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Util;

/**
 * Replaces Minecraft's loading overlay: the player keeps the world visible while resources reload,
 * instead of a full-screen blocking screen. The apply tasks of the reload run from a priority queue,
 * paced per frame.
 */
public final class SeamlessReload {

    private SeamlessReload() {}

    private static final TaskQueue QUEUE = new TaskQueue();

    /** The loading screen, kept off the screen so its progress can still be driven and its cleanup can run. */
    private static LoadingOverlay hidden;

    /** True from {@link #wrap} until the overlay is handed over. */
    private static boolean armed;

    /** Decides how much of the queue may run in each frame. */
    private static final ReloadPacer PACER = new ReloadPacer();

    /** Prepare phases which have finished across all listeners, counted to find the last one. */
    private static final AtomicInteger PREPARED = new AtomicInteger();

    /** How many prepare phases there are to wait for. */
    private static volatile int listenerCount;

    /** Listeners whose reload has not completed yet, as class name and identity hash. */
    private static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

    /** Set once the single frame swap has run, so it only ever happens once per reload. */
    private static boolean swapDone;

    /** Budget for one single frame swap; past it the rest runs paced. */
    private static final long SWAP_LIMIT_NS = 3000L * 1_000_000L;

    /** The startup reload keeps its overlay. */
    private static boolean startup;

    /** True while the single frame swap runs, so {@link #pacedInWorld} returns false. */
    private static boolean swapping;

    /** The startup loading screen is not ticked before this point. */
    private static long holdUntil;

    /** A reload requested while another one is already running, started once that one has finished. */
    private static CompletableFuture<Void> pendingFuture;
    private static boolean pendingForce;
    private static GameLoadCookie pendingCookie;

    private static boolean enabled() {
        return PerfClientMod.CONFIG.seamlessReload && Minecraft.getInstance().level != null;
    }

    /** A loading overlay is armed and not yet attached; {@link #hide} takes it the moment it appears. */
    public static boolean armed() {
        return armed;
    }

    /** A loading overlay has been taken away or is about to be. */
    public static boolean reloading() {
        return hidden != null || armed;
    }

    /** A reload is still running or its queue still holds tasks. */
    public static boolean running() {
        return hidden != null || !QUEUE.isEmpty();
    }

    /** Wraps the reload's listeners so each one applies on the priority queue instead of the executor. */
    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> listeners) {
        // With the feature off, or a hidden reload still running, the listeners pass through
        // unwrapped and armed is cleared, so hide leaves this reload's overlay on screen.
        if (!enabled() || hidden != null) {
            armed = false;
            return listeners;
        }
        armed = true;
        // Set before any prepare phase can finish, because onFrame compares PREPARED against it to
        // detect the last one.
        listenerCount = listeners.size();
        PREPARED.set(0);
        OPEN.clear();
        swapDone = false;

        List<PreparableReloadListener> wrapped = new ArrayList<>(listeners.size());
        for (PreparableReloadListener listener : listeners) {
            // The priority is looked up by the class name and getName joined by a space.
            int priority = Priorities.of(listener.getClass().getName() + " " + listener.getName());
            PerfClientMod.trace("reload listener " + listener.getClass().getSimpleName() + " priority " + priority);
            wrapped.add(new Prioritized(listener, priority));
        }
        return wrapped;
    }

    /**
     * Takes over a loading overlay created for an armed reload. {@code true} means it must not be
     * attached to the screen at all.
     */
    public static boolean hide(Overlay overlay) {
        if (!armed || !(overlay instanceof LoadingOverlay loading) || !enabled()) {
            return false;
        }
        hidden = loading;
        // Starts the 15 s clock for rush and restarts the 3 s done timer for this reload; clearing
        // armed means only the first overlay of the reload is taken.
        hiddenSinceMs = System.currentTimeMillis();
        doneSinceMs = 0L;
        armed = false;
        PerfClientMod.trace("reload without loading screen");
        return true;
    }

    /**
     * Runs the queue in one frame until the reload is done or the time limit is reached. Used when a
     * texture may have changed its size, so the new atlases are in place all at once.
     */
    private static void applyAtOnce(LoadingOverlay loading) {
        long start = System.nanoTime();
        int ran = 0;
        // Set before anything else runs so pacedInWorld reports false for the whole swap; finally
        // clears it even when a task throws.
        swapping = true;
        AtlasUploads.flushAll();
        boolean done = false;
        int waits = 0;
        try {
            ReloadInstance reload = ((LoadingOverlayAccessor) loading).welmebex$reload();
            // Tasks run first. The loop only sleeps when the queue is empty but the reload is not
            // done yet, since prepare phases on other threads still submit tasks. It stops after
            // 3000 ms (3000 × 1 000 000 ns).
            while (System.nanoTime() - start < SWAP_LIMIT_NS) {
                if (!QUEUE.isEmpty()) {
                    double ms = QUEUE.runOne(System::nanoTime,
                            error -> System.err.println("[WelmeBex Perf] reload task failed: " + error));
                    // Swap tasks are recorded under priority 0.
                    PACER.record(0, ms);
                    ran++;
                    continue;
                }
                if (reload.isDone()) {
                    done = true;
                    break;
                }
                // Traces once every 200 empty waits, so at least about every 200 ms of waiting.
                if (waits++ % 200 == 199) {
                    PerfClientMod.trace(String.format(
                            "reload swap: waiting at %.0f ms for %s",
                            (System.nanoTime() - start) / 1_000_000.0, openNames()));
                }
                Thread.sleep(1);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the loop is left and what is queued runs paced.
            Thread.currentThread().interrupt();
        } catch (RuntimeException | LinkageError error) {
            // Whatever is left runs paced.
            System.err.println("[WelmeBex Perf] single frame swap failed, the rest runs paced: " + error);
        } finally {
            swapping = false;
        }
        PerfClientMod.trace(String.format(
                "reload swap: %d tasks in one frame, %.1f ms, %s (a texture changed its size)",
                ran, (System.nanoTime() - start) / 1_000_000.0,
                done ? "reload done" : "limit reached, the rest runs paced, still open: " + openNames()));
    }

    private static String openNames() {
        List<String> names = new ArrayList<>();
        for (String key : OPEN) {
            // Keys have the form "pkg.Cls@hash" (see Prioritized); the hash and then the package
            // are cut off, so "a.b.C@42" gives "C".
            String name = key.substring(0, key.indexOf('@'));
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    /** True while the queue runs paced during normal rendering. */
    public static boolean pacedInWorld() {
        return (hidden != null || armed) && !startup && !swapping && enabled();
    }

    /** Keeps the startup loading screen hidden and unticked for {@code testTailMs} from now. */
    static void holdStartup(LoadingOverlay overlay, long testTailMs) {
        hidden = overlay;
        startup = true;
        // Wall-clock milliseconds; onFrame does not tick the startup overlay before this.
        holdUntil = System.currentTimeMillis() + testTailMs;
    }

    /** The startup overlay is being held. */
    static boolean startupHidden() {
        return startup && hidden != null;
    }

    /** Hands back the held startup overlay and ends the hold. */
    static LoadingOverlay releaseStartup() {
        LoadingOverlay overlay = hidden;
        hidden = null;
        startup = false;
        return overlay;
    }

    /** True when a hidden, non-startup reload has finished its work. */
    static boolean endingNow() {
        LoadingOverlay loading = hidden;
        if (loading == null || startup) {
            return false;
        }
        try {
            // Any failure to read the reload state counts as not finished.
            return ((LoadingOverlayAccessor) loading).welmebex$reload().isDone();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static boolean busy() {
        return hidden != null;
    }

    /**
     * Called when a reload arrives while one is still running. Returns a future that completes with
     * the reload started once the current one has finished.
     */
    public static CompletableFuture<Void> defer(boolean force, GameLoadCookie cookie) {
        // Every request that arrives while a reload runs gets the same future. Force is OR-ed, so
        // one forced request makes the held reload forced, and the latest non-null cookie wins.
        if (pendingFuture == null) {
            pendingFuture = new CompletableFuture<>();
        }
        pendingForce |= force;
        if (cookie != null) {
            pendingCookie = cookie;
        }
        PerfClientMod.trace("reload requested while one runs: waits for it, which now runs at full speed");
        return pendingFuture;
    }

    /** Starts the held reload once no hidden reload is running any more. */
    private static void startDeferred() {
        CompletableFuture<Void> future = pendingFuture;
        // Waits until onFrame has let go of the hidden overlay.
        if (future == null || hidden != null) {
            return;
        }
        // The held values are cleared before the reload is started, so a request arriving from
        // here on gets a new future instead of this one.
        boolean force = pendingForce;
        GameLoadCookie cookie = pendingCookie;
        pendingFuture = null;
        pendingForce = false;
        pendingCookie = null;

        try {
            PerfClientMod.trace("the waiting reload starts now");
            ((MinecraftInvoker) Minecraft.getInstance())
                    .welmebex$reload(force, cookie)
                    .whenComplete((value, error) -> {
                        // Relays the outcome of the reload that actually ran to everyone waiting
                        // on the deferred future.
                        if (error != null) {
                            future.completeExceptionally(error);
                        } else {
                            future.complete(value);
                        }
                    });
        } catch (RuntimeException | LinkageError error) {
            // Completing the future keeps the caller from waiting on a reload that never started.
            future.complete(null);
            System.err.println("[WelmeBex Perf] the waiting reload could not start: " + error);
        }
    }

    /** After this long a hidden reload stops being paced and runs at full speed. */
    private static final long RUSH_AFTER_MS = 15_000L;

    private static boolean rush() {
        if (pendingFuture != null) {
            // Another reload is waiting for this one.
            return true;
        }
        if (Minecraft.getInstance().level == null) {
            // No world to keep smooth.
            return true;
        }
        // hiddenSinceMs of 0 means no overlay was taken by hide; the startup overlay never rushes.
        return hidden != null && !startup && hiddenSinceMs != 0L
                && System.currentTimeMillis() - hiddenSinceMs > RUSH_AFTER_MS;
    }

    /** When the overlay was hidden. */
    private static long hiddenSinceMs = 0L;

    /** When the hidden reload was first seen done without the overlay fading out. */
    private static long doneSinceMs = 0L;

    /** When the reload state was last traced. */
    private static long lastStateTraceMs;

    /** Driven from the render loop: ticks the hidden overlay and runs the queued reload tasks. */
    public static void onFrame() {
        LoadingOverlay loading = hidden;
        // Traces at most once per second, only while something is hidden or waiting.
        if ((loading != null || pendingFuture != null) && System.currentTimeMillis() - lastStateTraceMs > 1000L) {
            lastStateTraceMs = System.currentTimeMillis();
            boolean isHidden = loading != null;
            try {
                PerfClientMod.trace("reload state: hidden=" + isHidden
                        + " waiting=" + (pendingFuture != null)
                        + " queue=" + QUEUE.size()
                        + (loading == null
                                ? ""
                                : " done=" + ((LoadingOverlayAccessor) loading).welmebex$reload().isDone()
                                        + " fadeOutStart=" + ((LoadingOverlayAccessor) loading).welmebex$fadeOutStart()));
            } catch (RuntimeException | LinkageError ignored) {
                // Diagnostics only.
            }
        }
        // A non-startup overlay is ticked every frame; the startup one only once holdUntil has
        // passed.
        if (loading != null && (!startup || System.currentTimeMillis() >= holdUntil)) {
            try {
                LoadingOverlayAccessor access = (LoadingOverlayAccessor) loading;
                // Backdates the fade in so the overlay counts as fully faded in.
                if (access.welmebex$fadeInStart() == -1L) {
                    access.welmebex$setFadeInStart(Util.getMillis() - 5000L);
                }
                // The overlay is never attached, so this tick is the only thing that drives its
                // progress and lets it finish.
                loading.tick();
                // A set fade-out start means the overlay has ended its reload, so it is released.
                if (access.welmebex$fadeOutStart() != -1L) {
                    hidden = null;
                    startup = false;
                    PerfClientMod.trace("reload finished");
                    SmartReload.finished();
                } else if (startup || !QUEUE.isEmpty() || !access.welmebex$reload().isDone()) {
                    doneSinceMs = 0L;
                } else {
                    // The work is done but the overlay has not started fading out: release it after 3 s.
                    long now = System.currentTimeMillis();
                    if (doneSinceMs == 0L) {
                        doneSinceMs = now;
                    } else if (now - doneSinceMs > 3000L) {
                        hidden = null;
                        doneSinceMs = 0L;
                        System.err.println("[WelmeBex Perf] the hidden loading screen did not finish, released after 3 s");
                        SmartReload.finished();
                    }
                }
            } catch (RuntimeException | LinkageError error) {
                // Dropping the overlay keeps the next frames from repeating the same failure.
                hidden = null;
                startup = false;
                System.err.println("[WelmeBex Perf] reload tick failed: " + error);
                SmartReload.finished();
            }
        }

        // Runs after the tick, so a reload held by defer starts in the same frame the hidden one
        // ends.
        startDeferred();

        // Once every prepare phase has finished and a texture may have changed its size, the rest is
        // applied in one frame.
        if (PerfClientMod.CONFIG.atomicSwap && hidden != null && !startup && !swapDone
                && listenerCount > 0 && PREPARED.get() >= listenerCount
                && SmartReload.layoutChangeExpected()) {
            // Marked before the swap, so a swap that hits its limit or fails is not tried again
            // next frame.
            swapDone = true;
            applyAtOnce(hidden);
        }

        if (!QUEUE.isEmpty() && rush()) {
            // Up to 30 ms of tasks per frame.
            long start = System.nanoTime();
            // The time is checked before each task, so at least one task runs per frame even if it
            // takes longer than 30 ms.
            while (!QUEUE.isEmpty() && System.nanoTime() - start < 30_000_000L) {
                QUEUE.runOne(System::nanoTime, error -> System.err.println("[WelmeBex Perf] reload task failed: " + error));
            }
        } else if (!QUEUE.isEmpty()) {
            Governor governor = PerfClientMod.GOVERNOR;
            // The pacer takes the current time in milliseconds.
            long now = System.nanoTime() / 1_000_000L;
            double pressure = governor.pressure();
            PACER.frame(PerfClientMod.lastFrameMs(), governor.budgetMs(), pressure, PerfClientMod.CONFIG.reloadShare);
            double remaining = PACER.sliceMs();
            int ran = 0;
            double used = 0;
            // At most eight tasks per frame, each only if the pacer allows it.
            while (ran < 8 && !QUEUE.isEmpty()) {
                int priority = QUEUE.peekPriority();
                if (!PACER.mayRun(priority, remaining, pressure, now)) {
                    break;
                }
                double ms = QUEUE.runOne(System::nanoTime, error -> System.err.println("[WelmeBex Perf] reload task failed: " + error));
                PACER.record(priority, ms);
                PACER.noteRan();
                // The slice shrinks by the measured time of each task, so one slow task can use up
                // the rest of the frame.
                remaining -= ms;
                used += ms;
                ran++;
            }
            if (ran > 0) {
                PerfClientMod.trace(String.format(
                        "reload: %d tasks in %.1f ms (slice %.2f ms, cap %.1f ms), %d left, last frame %.1f ms",
                        ran, used, PACER.sliceMs(), PACER.capMs(), QUEUE.size(), PerfClientMod.lastFrameMs()));
            }
        }
    }

    /** A reload listener whose apply tasks go to the priority queue with the given priority. */
    private record Prioritized(PreparableReloadListener delegate, int priority)
            implements PreparableReloadListener {

        @Override
        public CompletableFuture<Void> reload(
                PreparableReloadListener.SharedState sharedState,
                Executor prepareExecutor,
                PreparableReloadListener.PreparationBarrier barrier,
                Executor applyExecutor
        ) {
            // Counts every prepare end so the last one can be detected.
            PreparableReloadListener.PreparationBarrier counting = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T result) {
                    // Counted once per barrier wait. onFrame checks with >=, so extra counts do
                    // not matter.
                    PREPARED.incrementAndGet();
                    return barrier.wait(result);
                }
            };

            // The identity hash keeps two instances of the same class apart; openNames relies on
            // the '@'.
            String key = delegate.getClass().getName() + "@" + System.identityHashCode(delegate);
            OPEN.add(key);
            // Only the apply executor is replaced, prepare work still runs on the given executor.
            // The key is removed on success and on failure alike.
            return delegate
                    .reload(sharedState, prepareExecutor, counting, task -> QUEUE.submit(priority, task))
                    .whenComplete((result, error) -> OPEN.remove(key));
        }

        @Override
        public void prepareSharedState(PreparableReloadListener.SharedState sharedState) {
            delegate.prepareSharedState(sharedState);
        }

        @Override
        public String getName() {
            return delegate.getName();
        }
    }
}
