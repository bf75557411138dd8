package net.landavan.welmebex.perf.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Decides how much of a spread atlas upload runs on one frame. Pure so the policy can be tested
 * without NativeImage.
 */
public final class UploadSlicer {

    /** Batch size used while no per-sprite upload cost has been measured yet. */
    public static final int FIRST_BATCH = 32;

    private UploadSlicer() {}

    /**
     * Sprites to upload this frame: the larger of the even share over {@code maxFrames} frames and
     * what fits into {@code sliceMs}, at least one and at most {@code remaining}.
     *
     * @param total       sprites to upload in the whole pass
     * @param remaining   sprites not yet uploaded
     * @param msPerSprite measured upload cost, or 0 before we have a measurement
     * @param sliceMs     time available for the upload this frame
     * @param maxFrames   number of frames the upload is spread over at most
     */
    public static int batch(int total, int remaining, double msPerSprite, double sliceMs, int maxFrames) {
        if (remaining <= 0) return 0;
        // Zero or negative maxFrames means one frame, so share becomes the whole total.
        int frames = Math.max(1, maxFrames);
        // Ceiling division: 100 sprites over 3 frames gives 34 per frame.
        int share = (total + frames - 1) / frames;
        // E.g. 2 ms slice at 0.05 ms per sprite gives 40; a negative slice gives 0 here, lifted to
        // 1 below.
        int byTime = msPerSprite > 0 ? (int) Math.floor(Math.max(0, sliceMs) / msPerSprite) : FIRST_BATCH;
        // At least one sprite per frame so the pass always completes, never more than what is
        // left.
        return Math.min(remaining, Math.max(1, Math.max(share, byTime)));
    }

    /**
     * Whether the old atlas registered every sprite at the same pixel rectangle as the new one.
     *
     * <p>Exact comparison, because the mesh bakes pixel offsets.
     */
    public static boolean samePlaces(int oldWidth, int oldHeight, int oldMip,
                                     Map<String, int[]> oldSprites,
                                     int newWidth, int newHeight, int newMip,
                                     Map<String, int[]> newSprites) {
        if (oldWidth != newWidth || oldHeight != newHeight || oldMip != newMip) return false;
        // Zero or negative sizes never count as a match.
        if (oldWidth <= 0 || oldHeight <= 0) return false;
        // Equal sizes plus every new key found in the old map means both maps hold the same sprite
        // names.
        if (oldSprites == null || newSprites == null || oldSprites.isEmpty() || oldSprites.size() != newSprites.size()) return false;
        for (Map.Entry<String, int[]> entry : newSprites.entrySet()) {
            int[] from = oldSprites.get(entry.getKey());
            int[] to = entry.getValue();
            // A rectangle must be exactly four ints on both sides.
            if (from == null || to == null || from.length != 4 || to.length != 4) return false;
            for (int i = 0; i < 4; i++) {
                if (from[i] != to[i]) return false;
            }
        }
        return true;
    }

    /** A contiguous view of the list, clamped to its bounds; not a copy. */
    public static <T> List<T> slice(List<T> all, int from, int count) {
        Objects.requireNonNull(all);
        // from is clamped into the list, and a negative count gives an empty view.
        int start = Math.max(0, Math.min(from, all.size()));
        int end = Math.min(all.size(), start + Math.max(0, count));
        // Structural changes to the list invalidate this view.
        return all.subList(start, end);
    }
}
