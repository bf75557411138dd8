package net.landavan.welmebex.qol.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long each feature takes.
 *
 * Off unless the game has the system property {@code -Dwelmebex.qol.perf=true}. Prints the average
 * per feature every {@code welmebex.qol.perf.frames} frames (300 by default).
 */
public final class Perf {

    /**
     * Read once at class load. Setting the property later has no effect.
     */
    public static final boolean ON = Boolean.getBoolean("welmebex.qol.perf");
    /**
     * A value of 0 or below makes every record/count call print.
     */
    private static final int FRAMES = Integer.getInteger("welmebex.qol.perf.frames", 300);

    private static final Map<String, long[]> STATS = new HashMap<>();

    private Perf() {}

    /** Adds one frame's measurement for a feature and prints the average every {@link #FRAMES}. */
    public static void record(String id, long nanos) {
        // Index 0 is the running sum and index 1 the sample count. Both reset after each print.
        long[] s = STATS.computeIfAbsent(id, k -> new long[2]);
        s[0] += nanos;
        s[1]++;
        if (s[1] >= FRAMES) {
            // Example: 300 frames summing 150,000,000 ns print 0.500 ms.
            System.out.printf("[WelmeBex Utilities][perf] %s: %.3f ms per frame (%d frames)%n",
                    id, s[0] / (double) s[1] / 1_000_000.0, s[1]);
            s[0] = 0;
            s[1] = 0;
        }
    }

    /** Counts how many GUI elements a frame draws for a feature and prints the average. */
    public static void count(String id, long elements) {
        // The suffix keeps element counts apart from timings recorded under the same id.
        long[] s = STATS.computeIfAbsent(id + " [GUI elements]", k -> new long[2]);
        s[0] += elements;
        s[1]++;
        if (s[1] >= FRAMES) {
            System.out.printf("[WelmeBex Utilities][perf] %s [GUI elements]: %.1f per frame (%d frames)%n",
                    id, s[0] / (double) s[1], s[1]);
            s[0] = 0;
            s[1] = 0;
        }
    }
}
