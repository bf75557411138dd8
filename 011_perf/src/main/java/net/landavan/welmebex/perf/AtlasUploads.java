package net.landavan.welmebex.perf;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.perf.core.UploadSlicer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Copies the still (non-animated) sprites of an atlas whose texture was kept
 * back into it, spread over several frames.
 *
 * The batch size per frame is sized so that an atlas aims to finish within
 * {@link #MAX_FRAMES} frames.
 */
public final class AtlasUploads {

    /**
     * Passed to UploadSlicer.batch as the number of frames an atlas aims to finish in, so a larger
     * value gives smaller batches per frame.
     */
    public static final int MAX_FRAMES = 8;

    /**
     * The time for all atlases together in one step. The time already spent on earlier atlases in
     * the same step is subtracted before the next batch is sized.
     */
    private static final double SLICE_MS = 4.0;

    public interface Target {
        /** Copies exactly these sprites into the atlas texture. */
        void welmebex$uploadSprites(List<TextureAtlasSprite> sprites);

        String welmebex$name();
    }

    private static final class Pending {
        final List<TextureAtlasSprite> sprites;
        final long queuedFrame;
        final long startNs = System.nanoTime();
        int next;
        int frames;
        /**
         * Stays -1 until the first copy has been timed. After that it is the running average
         * spentMs / next, for example 6 ms over 120 sprites gives 0.05 ms.
         */
        double msPerSprite = -1.0;
        double spentMs;

        Pending(List<TextureAtlasSprite> sprites, long queuedFrame) {
            this.sprites = sprites;
            this.queuedFrame = queuedFrame;
        }
    }

    /**
     * Keyed by instance identity, so each atlas object has at most one pending entry. Queueing it
     * again replaces the earlier entry and starts over at sprite 0.
     */
    private static final Map<Target, Pending> PENDING = new IdentityHashMap<>();
    private static long frame;

    private AtlasUploads() {}

    public static boolean allowed() {
        return PerfClientMod.CONFIG.spreadAtlasUpload && SeamlessReload.pacedInWorld();
    }

    /** Queues the still sprites of an atlas whose texture was kept (same layout). */
    public static void queue(Target atlas, List<TextureAtlasSprite> sprites) {
        List<TextureAtlasSprite> still = new ArrayList<>(sprites.size());
        for (TextureAtlasSprite sprite : sprites) {
            if (!sprite.isAnimated())
                still.add(sprite);
        }
        // An atlas with only animated sprites still removes any older entry, so stale copies of a
        // previous queue are never made.
        if (still.isEmpty()) {
            PENDING.remove(atlas);
            return;
        }
        PENDING.put(atlas, new Pending(still, frame));
        PerfClientMod.trace("atlas " + atlas.welmebex$name() + ": texture kept (same layout), " + still.size()
                + " sprites copied over the next frames");
    }

    /** The atlas was reloaded or closed: its pending copies are obsolete. */
    public static void drop(Target atlas) {
        Pending p = PENDING.remove(atlas);
        if (p != null)
            PerfClientMod.trace("atlas " + atlas.welmebex$name() + ": " + (p.sprites.size() - p.next)
                    + " pending sprite copies dropped (atlas reloaded or closed)");
    }

    public static boolean busy() {
        return !PENDING.isEmpty();
    }

    /** Copies everything still pending right now. */
    public static void flushAll() {
        if (PENDING.isEmpty())
            return;
        for (Iterator<Map.Entry<Target, Pending>> it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Target, Pending> entry = it.next();
            Pending p = entry.getValue();
            // Removed before copying, so the entry is gone whether the copy succeeds or fails.
            it.remove();
            copy(entry.getKey(), p, p.sprites.size() - p.next);
        }
    }

    /** Once per frame. */
    public static void step() {
        // Advanced before the check, so the frame counter keeps running while nothing is pending.
        frame++;
        if (PENDING.isEmpty())
            return;
        // A shared clock for all atlases: at most about SLICE_MS per frame.
        long start = System.nanoTime();
        for (Iterator<Map.Entry<Target, Pending>> it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Target, Pending> entry = it.next();
            Pending p = entry.getValue();
            // Nothing is copied in the frame right after the queueing.
            if (p.queuedFrame == frame - 1)
                continue;
            double left = SLICE_MS - (System.nanoTime() - start) / 1_000_000.0;
            int n = UploadSlicer.batch(p.sprites.size(), p.sprites.size() - p.next, p.msPerSprite, left, MAX_FRAMES);
            // The entry leaves when a copy fails (the rest is skipped) or when the last sprite is
            // done. A batch of 0 keeps it for the next frame.
            if (!copy(entry.getKey(), p, n) || p.next >= p.sprites.size())
                it.remove();
        }
    }

    private static boolean copy(Target atlas, Pending p, int n) {
        // An empty batch counts as success and changes no progress or timing.
        if (n <= 0)
            return true;
        long t0 = System.nanoTime();
        try {
            atlas.welmebex$uploadSprites(UploadSlicer.slice(p.sprites, p.next, n));
        } catch (RuntimeException | LinkageError error) {
            System.err.println("[WelmeBex Perf] atlas " + atlas.welmebex$name() + ": sprite copy failed, the rest is skipped: " + error);
            return false;
        }
        double ms = (System.nanoTime() - t0) / 1_000_000.0;
        // Progress moves only after a successful upload.
        p.next += n;
        p.frames++;
        p.spentMs += ms;
        p.msPerSprite = p.spentMs / p.next;
        if (p.next >= p.sprites.size()) {
            PerfClientMod.trace(String.format("atlas %s: %d sprites copied in %d frames, %.1f ms in all (%.1f s after the upload)",
                    atlas.welmebex$name(), p.sprites.size(), p.frames, p.spentMs, (System.nanoTime() - p.startNs) / 1e9));
        }
        return true;
    }
}
