package net.landavan.welmebex.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.landavan.welmebex.perf.core.CriticalSet;
import net.landavan.welmebex.perf.mixin.MinecraftInvoker;
import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Shows the title screen while the rest of the resource reload still runs.
 *
 * <p>Only the listeners in {@link CriticalSet} keep the loading screen up; as soon as they are
 * done, the finish callback runs and the menu comes up. The remaining resources keep reloading
 * in the background.</p>
 *
 * <p>With quick play on, the game opens a world once the reload is done, so the menu is not
 * shown early and the full reload runs as usual.</p>
 */
public final class EarlyTitle {
    private EarlyTitle() {}

    /** Set when the reload was requested; kept for delivery to the finish callback. */
    private static volatile GameLoadCookie COOKIE;

    /** The loading screen of the startup reload. */
    private static volatile LoadingOverlay STARTUP_OVERLAY;

    /** Critical listeners not done yet in the current reload. */
    private static final AtomicInteger CRITICAL_LEFT = new AtomicInteger();

    /** Set on the first attempt to show the title early; later attempts do nothing. */
    private static final AtomicBoolean SHOWN = new AtomicBoolean();

    /** Only the first reload of a game session can raise the title screen. */
    private static boolean CONSUMED;

    /** Set while {@code onResourceLoadFinished} runs, so that {@link #gate} leaves its screen alone. */
    private static volatile boolean SHOWING;

    /** Remembers the cookie of the requested reload. */
    public static void noteCookie(GameLoadCookie cookie) {
        COOKIE = cookie;
        PerfClientMod.trace("reload requested, cookie " + (cookie == null ? "none" : "present"));
    }

    /** Eligible only for the first reload of this session, with the feature enabled and no world loaded. */
    private static boolean applies() {
        // The single chance is used up before the checks below. A first reload with the feature
        // off or a world loaded still means no later reload raises the title early.
        if (CONSUMED) return false;
        CONSUMED = true;
        return PerfClientMod.CONFIG.earlyTitle
                && Minecraft.getInstance().level == null;
    }

    /**
     * Set by wrap only when the reload has at least one critical listener. Until then, noteOverlay
     * records nothing.
     */
    private static boolean ARMED;

    /** Remembers the loading screen that was just set up while the early title is armed. */
    public static void noteOverlay(Overlay overlay) {
        if (ARMED && overlay instanceof LoadingOverlay lo) {
            STARTUP_OVERLAY = lo;
        }
    }

    /** Wraps the reload listeners: critical ones count down the wait counter when they are done. */
    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> listeners) {
        if (!applies()) {
            PerfClientMod.trace("early title not used for this reload");
            return listeners;
        }
        int critical = 0;
        for (PreparableReloadListener l : listeners) {
            // Matched on the runtime class name of each listener. Wrapped listeners from elsewhere
            // are counted under their wrapper's name.
            if (CriticalSet.isCritical(l.getClass().getName())) critical++;
        }
        // With no critical listener nothing would ever count down to zero, so the list is returned
        // unchanged and the title comes at the normal time.
        if (critical == 0) return listeners;
        ARMED = true;
        // The counter holds the full count before any wrapped listener is handed out, so no
        // completion can decrement it early.
        CRITICAL_LEFT.set(critical);
        List<PreparableReloadListener> out = new ArrayList<>(listeners.size());
        for (PreparableReloadListener l : listeners) {
            boolean isCritical = CriticalSet.isCritical(l.getClass().getName());
            out.add(new PreparableReloadListener() {
                @Override
                public CompletableFuture<Void> reload(
                        PreparableReloadListener.SharedState state,
                        Executor prepare,
                        PreparableReloadListener.PreparationBarrier barrier,
                        Executor apply) {
                    CompletableFuture<Void> done = l.reload(state, prepare, barrier, apply);
                    if (!isCritical) return done;
                    // whenComplete runs on success and on failure alike, so a failing critical
                    // listener still counts down. The returned future keeps the listener's own
                    // result or error.
                    return done.whenComplete((v, e) -> {
                        // The "left" figure is read before the decrement, e.g. with 3 critical
                        // listeners the first one done prints 2. Under concurrent completions it
                        // can be off.
                        PerfClientMod.trace("early title: " + l.getClass().getSimpleName()
                                + " done (" + (CRITICAL_LEFT.get() - 1) + " critical left)"
                                + (e != null ? " with error " + e : ""));
                        if (CRITICAL_LEFT.decrementAndGet() == 0) {
                            // The last completion may run on any reload thread. show touches the
                            // GUI, so it is posted to the client thread.
                            Minecraft.getInstance().execute(EarlyTitle::show);
                        }
                    });
                }

                @Override
                public void prepareSharedState(PreparableReloadListener.SharedState state) {
                    l.prepareSharedState(state);
                }

                @Override
                public String getName() {
                    return l.getName();
                }
            });
        }
        PerfClientMod.trace("early title armed: " + critical + " critical listeners of "
                + listeners.size());
        return out;
    }

    /**
     * The critical listeners are done: run the finish callback, then take down the loading screen
     * so the menu shows while the rest of the reload runs.
     */
    private static void show() {
        Minecraft mc = Minecraft.getInstance();
        LoadingOverlay overlay = STARTUP_OVERLAY;
        // SHOWN is set even on the early return, so show does its work at most once. It is skipped
        // if another overlay replaced the loading screen or no cookie was noted.
        if (SHOWN.getAndSet(true) || overlay == null || mc.gui.overlay() != overlay || COOKIE == null) {
            PerfClientMod.trace("early title: not shown (overlay " + (overlay != null)
                    + ", cookie " + (COOKIE != null) + ')');
            return;
        }
        if (COOKIE.quickPlayData().isEnabled()) {
            // Quick play opens a world when the reload is done: let the full reload run.
            PerfClientMod.trace("early title: quick play is on, the game opens a world when done:"
                    + " waiting for the full reload");
            return;
        }
        PerfClientMod.trace("early title shown (the rest of the reload is still running)");
        // The finish callback may open screens. Without this flag, gate would see them and bring
        // the loading screen straight back.
        SHOWING = true;
        try {
            // The game's own step after the loading screen.
            ((MinecraftInvoker) mc).welmebex$onResourceLoadFinished(COOKIE);
            // The overlay leaves the screen but is handed to SeamlessReload, which keeps ticking
            // it until the reload completes. The property delays that ticking by the given
            // milliseconds, 0 by default.
            mc.gui.setOverlay(null);
            // Keep the loading screen hidden while the rest of the reload runs.
            SeamlessReload.holdStartup(overlay,
                    Long.getLong("welmebex.perf.earlyTitleTestTailMs", 0));
        } finally {
            SHOWING = false;
        }
    }

    /**
     * Every screen that replaces ours: if the startup reload is still running, any screen other
     * than the title screen brings the loading screen back until the reload is done.
     */
    public static void gate(Screen next) {
        // Null and the title screen keep the early state. Any other screen must wait for the full
        // reload.
        if (SHOWING || next == null || next instanceof TitleScreen) return;
        if (!SeamlessReload.startupHidden()) return;
        // Releasing clears the hidden overlay, so SeamlessReload stops ticking it and the restored
        // loading screen finishes the reload on screen.
        LoadingOverlay overlay = SeamlessReload.releaseStartup();
        if (overlay != null) {
            PerfClientMod.trace("a menu was opened before the reload was done: loading screen is back");
            Minecraft.getInstance().gui.setOverlay(overlay);
        }
    }
}
