package net.landavan.welmebex.client;

import java.util.Arrays;

/**
 * Per-frame LOD: keep the nearest MAX_VISIBLE_BADGES nametags' tier badges, drop the rest.
 *
 * record() collects squared camera distances for the current frame. A gap of more than FRAME_GAP_NS
 * between records closes the frame: the threshold becomes the MAX_VISIBLE_BADGES-th smallest distance,
 * or always-render when no more than MAX_VISIBLE_BADGES came in. shouldRender answers from the
 * threshold of the last closed frame.
 */
public final class NametagLodController {
    private static final int MAX_VISIBLE_BADGES = 64;
    // Records further apart than this are treated as belonging to different frames.
    private static final long FRAME_GAP_NS = 2_000_000L;

    private static double thresholdDistSq = Double.MAX_VALUE;
    /**
     * The buffer doubles when full and is never shrunk.
     */
    private static double[] distances = new double[MAX_VISIBLE_BADGES];
    private static int count = 0;
    private static long lastRecordNs = 0L;
    // Accumulated submit time, drained by takeSubmitNanos().
    private static long submitAccumNs = 0L;

    /**
     * Accumulates until takeSubmitNanos() drains it.
     */
    public static void addSubmitNanos(long ns) {
        submitAccumNs += ns;
    }

    public static long takeSubmitNanos() {
        long v = submitAccumNs;
        submitAccumNs = 0L;
        return v;
    }

    private NametagLodController() {
    }

    /**
     * Records one nametag's squared camera distance, closing the previous frame first if the gap since the
     * last record exceeds FRAME_GAP_NS.
     */
    public static void record(double distSq) {
        long now = System.nanoTime();
        // A frame is closed only by the first record of the next one, so shouldRender always uses
        // the previous frame's threshold. The very first record closes an empty frame, which sets
        // always-render.
        if (now - lastRecordNs > FRAME_GAP_NS) {
            finalizeFrame();
        }
        lastRecordNs = now;
        if (count == distances.length) {
            distances = Arrays.copyOf(distances, distances.length * 2);
        }
        distances[count++] = distSq;
    }

    /**
     * Inclusive <=, so the MAX_VISIBLE_BADGES-th nearest stays visible and anything farther doesn't.
     */
    public static boolean shouldRender(double distSq) {
        return distSq <= thresholdDistSq;
    }

    private static void finalizeFrame() {
        // With 64 or fewer nametags, every badge renders.
        if (count > MAX_VISIBLE_BADGES) {
            double[] sorted = Arrays.copyOf(distances, count);
            Arrays.sort(sorted);
            // For 100 nametags the threshold is the 64th smallest distance. Tags tied at that
            // distance all render, so more than 64 can show.
            thresholdDistSq = sorted[MAX_VISIBLE_BADGES - 1];
        } else {
            thresholdDistSq = Double.MAX_VALUE;
        }
        count = 0;
    }
}
