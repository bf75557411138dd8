package net.landavan.welmebex.perf.core;

import java.util.Arrays;

/**
 * Paces deferred reload work into the frame period, so a burst of queued
 * tasks spreads over several frames instead of landing in one.
 *
 * <p>Cost model: the most recent runs are tracked per priority class, and
 * drain planning uses a conservative estimate (3rd highest, 0.5 ms on no
 * data). Task classes have very different costs, so no single global figure
 * sizes the slice correctly. The slice itself is driven by the frame period
 * against the budget.
 *
 * <ul>
 *   <li><b>Cheap fast path:</b> a deferred task whose estimate fits the
 *       remainder of the slice runs immediately.</li>
 *   <li><b>Reserve slot:</b> once the slice has grown to the cap, at most one
 *       oversized task per spacing window is allowed.</li>
 *   <li><b>Hard stop under pressure:</b> while there is frame-time pressure no
 *       queued work runs. After a minute of pause a single task is allowed per
 *       trickle interval so the queue cannot stall forever.</li>
 *   <li><b>Starvation escape:</b> if nothing ran for a while, one task is
 *       admitted regardless of cost.</li>
 * </ul>
 *
 * <p>Pure logic with no Minecraft types.</p>
 */
public final class ReloadPacer {
    private static final int HISTORY = 8;

    /** Pressure held this long with work pending starts trickling tasks through. */
    private static final long PATIENCE_MS = 60_000L;
    /** Minimum spacing between tasks trickled through under pressure. */
    private static final long TRICKLE_MS = 3_000L;
    /** Minimum spacing between two oversized tasks admitted via the reserve slot. */
    private static final long BIG_TASK_SPACING_MS = 400L;
    /** No runs for this long: force one task. */
    private static final long STARVED_MS = 2_000L;

    /**
     * A ring of the last 8 costs for each priority class.
     */
    private final double[][] costs = new double[3][HISTORY];
    private final int[] pos = new int[3];
    private final int[] count = new int[3];

    private double sliceMs = 0.5;
    private double capMs = 3.0;
    private long lastBigMs = -1_000_000L;
    private long lastRunMs = -1_000_000L;
    private long lastTrickleMs = -1_000_000L;
    /**
     * -1 means not currently paused by pressure.
     */
    private long pausedSinceMs = -1L;
    private boolean ranLastFrame;

    private static int index(int priority) {
        // Out-of-range priorities map to class 0 or 2.
        return Math.max(0, Math.min(2, priority));
    }

    /** Conservative (3rd-highest of last 8) estimate for one task class, 0.5 ms on no data. */
    public double estimate(int priority) {
        int i = index(priority);
        if (count[i] == 0) return 0.5;
        int n = Math.min(count[i], HISTORY);
        double[] c = new double[n];
        System.arraycopy(costs[i], 0, c, 0, n);
        Arrays.sort(c);
        // n-3 picks the third highest: with 8 samples that is index 5. With fewer than 3 samples
        // it is the lowest.
        return c[Math.max(0, n - 3)];
    }

    /** Record one measured run for its task class. */
    public void record(int priority, double ms) {
        int i = index(priority);
        costs[i][pos[i]] = ms;
        pos[i] = (pos[i] + 1) % HISTORY;
        // count keeps rising past HISTORY. Readers take min(count, HISTORY).
        count[i]++;
    }

    /** Note that the last slice performed work: lets the slice grow faster. */
    public void noteRan() {
        ranLastFrame = true;
    }

    /** Current slice size in ms (grows toward {@link #capMs()} when headroom allows). */
    public double sliceMs() {
        return sliceMs;
    }

    public double capMs() {
        return capMs;
    }

    /** Re-plan the slice: grow on healthy frames, halve under pressure/hitches. */
    public void frame(double periodMs, double budgetMs, double pressure, double maxShare) {
        // Example: 16.67 ms × 0.20 gives a 3.33 ms cap, never below 0.2 ms.
        capMs = Math.max(0.2, budgetMs * maxShare);
        // Halves on pressure or on a frame more than 8% over budget. Frames 3..8% over leave the
        // slice unchanged.
        if (pressure > 0 || periodMs > budgetMs * 1.08) {
            sliceMs = Math.max(0.2, sliceMs * 0.5);
        } else if (periodMs <= budgetMs * 1.03) {
            // Grow faster after frames that actually ran deferred work.
            sliceMs = Math.min(capMs, sliceMs + (ranLastFrame ? 0.25 : 0.05));
        }
        sliceMs = Math.min(sliceMs, capMs);
        // Cleared so each frame's growth reflects only work done since the previous plan.
        ranLastFrame = false;
    }

    /**
     * Admission for the next queued task inside this frame's slice.
     *
     * @param priority     Priorities class of the candidate task
     * @param remainingMs  unspent slice budget for this frame
     * @param pressure     current governor over-budget ratio (0 = healthy)
     * @param nowMs        monotonic time (differences only)
     */
    public boolean mayRun(int priority, double remainingMs, double pressure, long nowMs) {
        if (pressure > 0) {
            // The pause start is set on the first pressured check and cleared at the first check
            // without pressure.
            if (pausedSinceMs < 0) pausedSinceMs = nowMs;
            // After 60 s of continuous pressure, one task is let through every 3 s. The trickle
            // does not update lastRunMs.
            if (nowMs - pausedSinceMs > PATIENCE_MS && nowMs - lastTrickleMs >= TRICKLE_MS) {
                lastTrickleMs = nowMs;
                return true;
            }
            return false;
        }
        pausedSinceMs = -1L;

        double est = estimate(priority);
        // Cheap fast path: the task finishes before the slice runs out.
        if (est <= remainingMs) {
            lastRunMs = nowMs;
            return true;
        }
        // Reserve slot: one oversized task per spacing window once the slice
        // has reached the cap.
        if (est > capMs && sliceMs >= capMs * 0.9 && nowMs - lastBigMs >= BIG_TASK_SPACING_MS) {
            lastBigMs = nowMs;
            lastRunMs = nowMs;
            return true;
        }
        // Starvation escape: nothing has run for a while, admit one task regardless of cost.
        if (nowMs - lastRunMs >= STARVED_MS) {
            lastRunMs = nowMs;
            return true;
        }
        return false;
    }
}
