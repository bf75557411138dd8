package net.landavan.welmebex.perf.core;

/**
 * Collected frame times for the benchmark and the "1% low" figure.
 *
 * {@link #onePercentLowFps} reports the slowest frames, which the mean hides.
 */
public final class FrameStats {

    private double[] frames = new double[1024];
    private int count;

    public void add(double frameMs) {
        // Drops NaN, zero, negative and over-5000 ms samples so stalls like loading screens do not
        // skew the figures.
        if (!(frameMs > 0) || frameMs > 5000) return;
        // Doubles capacity; reset() keeps the grown array.
        if (count == frames.length) frames = java.util.Arrays.copyOf(frames, count * 2);
        frames[count++] = frameMs;
    }

    public int count() {
        return count;
    }

    public double averageFps() {
        double total = 0;
        for (int i = 0; i < count; i++) total += frames[i];
        return total <= 0 ? 0 : count * 1000.0 / total;
    }

    /** Worst 1% of frames, expressed as FPS. */
    public double onePercentLowFps() {
        if (count == 0) return 0;
        double[] sorted = java.util.Arrays.copyOf(frames, count);
        java.util.Arrays.sort(sorted);
        // At least one frame: 250 frames gives n = 2, the mean of the two slowest; under 100
        // frames it is the single worst.
        int n = Math.max(1, count / 100);
        double total = 0;
        for (int i = count - n; i < count; i++) total += sorted[i];
        // Inverse of the mean slow-frame time, e.g. slowest frames averaging 40 ms give 25 FPS.
        return 1000.0 / (total / n);
    }

    public void reset() {
        count = 0;
    }
}
