/*
 * Limits how many nametag badges draw per frame. record collects squared camera distances during a
 * frame, and beginFrame turns the previous frame's list into a cutoff at the 64th-nearest
 * distance. shouldRender then passes roughly the nearest 64, plus any ties at the cutoff. With 64
 * or fewer recorded, including the first frame, the cutoff is unlimited.
 */
package net.landavan.welmebex.legacy;

import java.util.Arrays;

public final class LegacyNametagLodController {
    static final int MAX_VISIBLE_BADGES = 64;

    private static double thresholdDistanceSq = Double.MAX_VALUE;
    private static double[] frameDistances = new double[MAX_VISIBLE_BADGES];
    private static int frameCount;

    private LegacyNametagLodController() {}

    public static void beginFrame() {
        thresholdDistanceSq = selectThreshold(frameDistances, frameCount);
        frameCount = 0;
    }

    static void record(double distanceSq) {
        if (frameCount == frameDistances.length) {
            frameDistances = Arrays.copyOf(frameDistances, frameDistances.length * 2);
        }
        frameDistances[frameCount++] = distanceSq;
    }

    static boolean shouldRender(double distanceSq) {
        return distanceSq <= thresholdDistanceSq;
    }

    static double selectThreshold(double[] distances, int count) {
        if (count <= MAX_VISIBLE_BADGES) return Double.MAX_VALUE;
        double[] sorted = Arrays.copyOf(distances, count);
        Arrays.sort(sorted);
        return sorted[MAX_VISIBLE_BADGES - 1];
    }
}
