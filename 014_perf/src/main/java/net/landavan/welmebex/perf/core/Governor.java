package net.landavan.welmebex.perf.core;

import java.util.Arrays;

/**
 * Measures the frame times and decides how much work the game can spend on
 * the asset queue this frame. It works on a percentile (P95) and an
 * exponential average over the last frames.
 */
public final class Governor {
    private static final int WINDOW = 120;
    private final float[] ring = new float[WINDOW];
    private final float[] sorted = new float[WINDOW];
    /**
     * Starts at 1000 so the very first frame sorts right away.
     */
    private int count, pos, sinceSort = 1000;
    private double ema, p95, median;
    private double budgetMs;

    public Governor(double budgetMs) {
        this.budgetMs = budgetMs;
    }

    public void setBudgetMs(double ms) {
        // Clamped to 4..1000 ms. The constructor does not clamp.
        this.budgetMs = Math.max(4.0, Math.min(1000.0, ms));
    }

    public double budgetMs() {
        return budgetMs;
    }

    public void frame(double ms) {
        // Samples outside (0, 1000] ms leave every statistic untouched.
        if (ms <= 0.0 || ms > 1000.0) return; // ignores pauses and the splash
        ring[pos] = (float) ms;
        pos = (pos + 1) % WINDOW;
        count = Math.min(WINDOW, count + 1);
        // The first sample seeds the average. After that, each frame moves it 8% toward the new
        // time.
        ema = count == 1 ? ms : ema + (ms - ema) * 0.08;
        if (++sinceSort >= 6) { // re-sorts every 6 frames
            sinceSort = 0;
            System.arraycopy(ring, 0, sorted, 0, count);
            Arrays.sort(sorted, 0, count);
            // Nearest-rank P95: 120 samples give index ceil(114) - 1 = 113, and 10 samples give
            // index 9.
            p95 = sorted[Math.min(count - 1, (int) Math.ceil(count * 0.95) - 1)];
            median = sorted[count / 2];
        }
    }

    public int samples() { return count; }

    public double averageMs() { return ema; }

    public double medianMs() { return median; }

    public double p95Ms() { return p95; }

    public boolean hasHeadroom() { return count >= 30 && p95 < budgetMs * 0.8 && ema < budgetMs * 0.7; }

    /** 0..1: how much the frame times exceed the budget. */
    public double pressure() {
        if (count < 10) return 0;
        // Budget 16 ms and P95 24 ms give (24 - 16) / 16 = 0.5, so throttle() is 0.6.
        double over = (p95 - budgetMs) / budgetMs;
        return Math.max(0.0, Math.min(1.0, over));
    }

    /** Asset-time multiplier, never below 0.2. */
    public double throttle() {
        return 1.0 - 0.8 * pressure();
    }

    public void reset() {
        count = 0; pos = 0; ema = 0; p95 = 0; median = 0; sinceSort = 1000;
    }
}
