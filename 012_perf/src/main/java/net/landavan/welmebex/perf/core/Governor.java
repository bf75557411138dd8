package net.landavan.welmebex.perf.core;

import java.util.Arrays;

/**
 * Speed governor. Tracks recent frame times in a fixed window and answers two
 * questions the rest of the system asks:
 *
 * <ul>
 *   <li>{@link #pressure()}: how much over budget we are (0 = on budget, 1 =
 *       2x+ over). Scales chunk-upload throttling and reload pacing.</li>
 *   <li>{@link #hasHeadroom()}: are we comfortably under budget? The ramp only
 *       grows the view distance when there is real headroom.</li>
 * </ul>
 *
 * Pure Java: no Minecraft types.
 */
public final class Governor {
    private static final int WINDOW = 120;
    private final float[] ring = new float[WINDOW];
    /** Reused scratch for percentile sorts: no garbage on the hot frame path. */
    private final float[] sorted = new float[WINDOW];
    private int count;
    private int pos;
    /** Recompute percentiles every N frames, not every frame. */
    private int sinceSort = 1000;
    private double ema;
    private double p95;
    /** Median (p50). The ramp's yardstick: resistant to the load spikes a giant
     * view distance itself causes. */
    private double median;
    private double budgetMs;

    public Governor(double budgetMs) { this.budgetMs = budgetMs; }

    /** Set the frame budget, clamped to [4, 1000] ms. */
    public void setBudgetMs(double ms) { this.budgetMs = Math.max(4.0, Math.min(1000.0, ms)); }
    public double budgetMs() { return budgetMs; }

    /** Record one frame's duration in milliseconds. */
    public void frame(double ms) {
        // Non-positive samples and samples over one second are dropped, so a pause never enters
        // the window or the average.
        if (ms <= 0 || ms > 1000) return; // ignore pauses/garbage samples
        ring[pos] = (float) ms;
        // Wraps at WINDOW: after 120 frames the oldest sample is overwritten.
        pos = (pos + 1) % WINDOW;
        count = Math.min(WINDOW, count + 1);
        // The first sample seeds the average. After that each frame moves it 8% toward the new
        // value.
        ema = count == 1 ? ms : ema + (ms - ema) * 0.08;
        // Percentile sort: only every 6 frames and with a reused array.
        if (++sinceSort >= 6) {
            // sinceSort starts at 1000, so the very first recorded frame sorts at once and
            // percentiles are set from the first sample.
            sinceSort = 0;
            // Only the filled prefix is copied. Once the ring has wrapped, count is WINDOW and the
            // whole ring is used. Order does not matter because it is sorted next.
            System.arraycopy(ring, 0, sorted, 0, count);
            Arrays.sort(sorted, 0, count);
            // Index is ceil(count*0.95)-1, kept within range: count 120 gives index 113, count 10
            // gives 9, count 1 gives 0.
            p95 = sorted[Math.min(count - 1, (int) Math.ceil(count * 0.95) - 1)];
            // Upper median for even counts: count 120 reads index 60.
            median = sorted[count / 2];
        }
    }

    public int samples() { return count; }
    public double averageMs() { return ema; }
    /** Median frame time. */
    public double medianMs() { return median; }
    public double p95Ms() { return p95; }

    /** True when both average and tail are comfortably under budget (grow view distance). */
    public boolean hasHeadroom() {
        // Needs 30 samples. With a 16.67 ms budget, p95 must be under 13.3 ms and the average
        // under 11.7 ms.
        return count >= 30 && p95 < budgetMs * 0.80 && ema < budgetMs * 0.70;
    }

    /**
     * Over-budget ratio in [0, 1]: <code>(p95 - budget) / budget</code>, capped
     * at 1.0 (i.e. at least 2x over budget). 0 means on/under budget — no
     * throttling. Only tail latency (p95) raises pressure: a typical good frame
     * never throttles, only a genuine hitch does. Used to scale chunk-upload
     * caps down so decode/GL work stops competing with rendering when frames
     * hitch.
     */
    public double pressure() {
        // Below 10 samples there is never pressure. Example: budget 16.67 and p95 25 give 0.5; p95
        // of 33.3 or more gives 1.0.
        if (count < 10 || p95 <= budgetMs) return 0.0;
        return Math.min(1.0, (p95 - budgetMs) / budgetMs);
    }
}
