package net.landavan.welmebex.perf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.landavan.welmebex.perf.core.AtlasLayout;
import net.landavan.welmebex.perf.core.PngSize;
import net.landavan.welmebex.perf.core.ResourceDiff;
import net.landavan.welmebex.perf.mixin.TextureAtlasAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Smart reload: when a reload left the atlas layouts and every geometry
 * resource identical, the chunk meshes are KEPT instead of rebuilding the
 * world. Anything that could change the geometry (models, blockstates, atlas
 * definitions, equipment, colormaps) rebuilds the world as the game always does.
 *
 * <p>Two independent signals are compared:</p>
 * <ul>
 *   <li>the atlas LAYOUT (sprite positions/sizes/transparency/frames), read
 *       via {@link TextureAtlasAccessor};</li>
 *   <li>a fingerprint HASH of every geometry-relevant resource, computed in
 *       the background.</li>
 * </ul>
 *
 * <p><b>Hard rule:</b> ANY doubt keeps the normal rebuild.</p>
 */
public final class SmartReload {
    /** Directories that can influence chunk geometry, resource packs included, with
     *  the colormaps that recolor grass/foliage/water baked into chunk meshes. */
    private static final String[] GEOMETRY =
        {"models", "blockstates", "items", "atlases", "equipment", "textures/colormap"};

    /**
     * Fingerprint of the geometry-relevant resources currently loaded, learned
     * in the background; null = unknown.
     */
    private static volatile Long knownFingerprint;
    /**
     * Set while a background fingerprint runs, so learn() never starts a second one. The
     * completion callback clears it, and so does finished() when it drops a reload's unfinished
     * hash.
     */
    private static volatile boolean computing;
    /** Number of the latest background fingerprint run; only that run may write its result. */
    private static volatile int learnRun;
    /**
     * before and after are set and cleared together. A comparison is only possible while both are
     * non-null.
     */
    private static Map<String, AtlasLayout> before;     // layout before the reload
    private static Long oldFingerprint;                 // its fingerprint
    private static CompletableFuture<Long> after;       // fingerprint of the NEW resources

    /** Path and dimension signature of all textures currently loaded. */
    private static volatile Long knownSizes;
    /**
     * sizesBefore is only ever a completed future of knownSizes, or null when that is unknown.
     * sizesAfter hashes the incoming resources.
     */
    private static CompletableFuture<Long> sizesBefore, sizesAfter;

    private static long graceUntilMs = 0;   // end of the grace period after finished(), 0 = none

    private SmartReload() {}

    /**
     * Keyed by the atlas id string, so the maps taken before and after a reload compare with
     * equals.
     */
    private static Map<String, AtlasLayout> layouts() {
        Map<String, AtlasLayout> result = new HashMap<>();
        Minecraft.getInstance().getAtlasManager().forEach((id, atlas) ->
            result.put(id.toString(), layout(atlas)));
        return result;
    }

    private static AtlasLayout layout(TextureAtlas atlas) {
        TextureAtlasAccessor access = (TextureAtlasAccessor) atlas;
        Map<String, AtlasLayout.Sprite> sprites = new TreeMap<>();
        for (Map.Entry<Identifier, TextureAtlasSprite> entry : access.welmebex$sprites().entrySet()) {
            TextureAtlasSprite sprite = entry.getValue();
            // A still sprite always counts 1 frame, so a sprite that turns animated with a single
            // unique frame reads the same.
            int frames = sprite.isAnimated() ? sprite.contents().getUniqueFrames().size() : 1;
            // Transparency packed into bits: transparent and translucent gives 3, translucent only
            // gives 2.
            sprites.put(entry.getKey().toString(), new AtlasLayout.Sprite(
                sprite.getX(), sprite.getY(), sprite.contents().width(), sprite.contents().height(),
                (sprite.transparency().hasTransparent() ? 1 : 0) | (sprite.transparency().hasTranslucent() ? 2 : 0),
                frames));
        }
        return new AtlasLayout(access.welmebex$width(), access.welmebex$height(), sprites);
    }

    /**
     * Fingerprints the GEOMETRY-relevant resources: their ids and contents,
     * PNGs excluded except the colormaps.
     */
    static long fingerprint(ResourceManager manager) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder counts = new StringBuilder();
            for (String dir : GEOMETRY) {
                // The TreeMap fixes the hashing order by id, so equal resources always give the
                // same digest. PNGs are skipped except colormaps, because colormap colors are
                // baked into chunk meshes.
                Map<Identifier, Resource> found =
                    new TreeMap<>(manager.listResources(dir,
                        id -> !id.getPath().endsWith(".png") || id.getPath().startsWith("textures/colormap")));
                // Per-directory counts, used only in the trace.
                counts.append(dir).append('=').append(found.size()).append(' ');
                for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
                    // The id is hashed as well as the bytes, so a rename changes the fingerprint
                    // even when the contents are identical.
                    digest.update(entry.getKey().toString().getBytes());
                    // Stream the contents without materializing the resources.
                    try (InputStream in = entry.getValue().open()) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
                    }
                }
            }
            byte[] d = digest.digest();
            // Trace the head of the hash only.
            PerfClientMod.trace("smart reload: hashed " + counts + "-> "
                + HexFormat.of().formatHex(d, 0, 4));
            long h = 0;
            // Folds the first 8 digest bytes into a long, big-endian. 0 means failure to every
            // caller.
            for (int i = 0; i < 8; i++) h = h << 8 | (d[i] & 0xFF);
            return h;
        } catch (Exception e) {
            return 0L;     // any doubt -> no anchor -> full rebuild
        }
    }

    /** Learns the signatures of the running resources in the background, when still unknown. */
    public static void learn() {
        // Learned only with atomicSwap on. A value set meanwhile by finished() is not overwritten.
        if (knownSizes == null && PerfClientMod.CONFIG.atomicSwap) {
            ResourceManager loaded =
                Minecraft.getInstance().getResourceManager();
            CompletableFuture.supplyAsync(() -> textureSizes(loaded))
                .thenAccept(h -> { if (h != 0 && knownSizes == null) knownSizes = h; });
        }
        // Skipped when the fingerprint is already known, being computed, or the feature is off.
        if (knownFingerprint != null || computing || !PerfClientMod.CONFIG.smartReload) return;
        computing = true;
        int run = ++learnRun;
        // Capture the manager on this thread for the background hash.
        ResourceManager manager =
            Minecraft.getInstance().getResourceManager();
        // A failed hash (0) leaves the fingerprint unknown, so the next learn() retries.
        CompletableFuture.supplyAsync(() -> fingerprint(manager)).thenAccept(h -> {
            if (run != learnRun) return;
            if (h != 0) {
                knownFingerprint = h;
                PerfClientMod.trace("smart reload: fingerprint of the loaded resources known");
            }
            computing = false;
        });
    }

    /**
     * Signature of ALL textures, read WITHOUT decoding: path and image
     * dimensions, parsed from the first 24 bytes of each PNG (IHDR).
     */
    static long textureSizes(ResourceManager manager) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            Map<Identifier, Resource> found =
                new TreeMap<>(manager.listResources("textures",
                    id -> id.getPath().endsWith(".png")));
            // The buffer is reused for every PNG. A file shorter than 24 bytes yields n < 24, and
            // PngSize returns -1.
            byte[] head = new byte[24];
            for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
                digest.update(entry.getKey().toString().getBytes());
                long size = -1;
                try (InputStream in = entry.getValue().open()) {
                    int n = in.readNBytes(head, 0, head.length);
                    size = PngSize.read(head, n);
                } catch (IOException ignored) {
                    // An unreadable PNG is hashed with size -1.
                }
                // The size follows the id as 8 bytes. A 16x32 PNG adds (16 << 32) | 32. An
                // unrecognized header adds -1.
                digest.update(ByteBuffer.allocate(8).putLong(size).array());
            }
            byte[] d = digest.digest();
            long h = 0;
            for (int i = 0; i < 8; i++) h = h << 8 | (d[i] & 0xFF);
            return h;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * False only when both texture signatures are known, valid and equal:
     * the texture paths and dimensions did not change.
     */
    public static boolean layoutChangeExpected() {
        CompletableFuture<Long> a = sizesBefore;
        CompletableFuture<Long> b = sizesAfter;
        // A signature that is missing or still running counts as a change.
        if (a == null || b == null || !a.isDone() || !b.isDone()) return true;
        long x = a.getNow(0L);
        long y = b.getNow(0L);
        // 0 on either side means a hash failed, so a change is assumed.
        return x == 0L || y == 0L || x != y;
    }

    /**
     * Starts a reload comparison. Everything from a previous reload is cleared first.
     */
    public static void begin(ResourceManager newResources) {
        before = null;
        after = null;
        graceUntilMs = 0L;
        sizesBefore = sizesAfter = null;
        if (PerfClientMod.CONFIG.atomicSwap) {
            Long known = knownSizes;
            // The old signature is never computed here. When it is unknown, layoutChangeExpected()
            // stays true for this reload.
            sizesBefore = known == null ? null : CompletableFuture.completedFuture(known);
            sizesAfter = CompletableFuture.supplyAsync(() -> textureSizes(newResources));
        }
        // Without the fingerprint of the old resources there is nothing to compare against, so no
        // smart path.
        if (PerfClientMod.CONFIG.smartReload && knownFingerprint != null) {
            try {
                // Read now, while the atlases still hold the old layout.
                before = layouts();
                // Snapshot of the anchor, because finished() and learn() may replace
                // knownFingerprint before the verdict.
                oldFingerprint = knownFingerprint;
                after = CompletableFuture.supplyAsync(() -> fingerprint(newResources));
                PerfClientMod.trace("smart reload: " + before.size() + " atlases noted, hashing the new resources");
            } catch (RuntimeException | LinkageError error) {
                // A failing atlas must never abort the reload. No comparison, no smart path.
                before = null;
                after = null;
                PerfClientMod.trace("smart reload: could not note the atlases: " + error);
            }
        } else {
            PerfClientMod.trace("smart reload: not possible this time (fingerprint of the old resources "
                + (knownFingerprint == null ? "unknown" : "known") + ")");
        }
    }

    /** True while a comparison is pending. Drops the state once the grace period expired. */
    public static boolean pending() {
        if (before == null || after == null) return false;
        // The expiry applies only after finished() has set a deadline, which is 3000 ms later.
        if (graceUntilMs != 0 && System.currentTimeMillis() > graceUntilMs) {
            before = null;
            after = null;
            graceUntilMs = 0L;
            return false;
        }
        return true;
    }

    /** Final verdict. True = keep the chunk meshes. */
    public static boolean skipRebuild() {
        try {
            // Never waits for the hash. If it has not finished at rebuild time, the world is
            // rebuilt.
            if (before == null || after == null || !after.isDone()) {
                PerfClientMod.trace("smart reload: not ready at the rebuild (atlases "
                    + (before != null) + ", hash " + (after != null && after.isDone()) + ")");
                return false;
            }
            long now = after.getNow(0L);
            // layouts() here reads the atlases after the reload. A failed hash (0) never keeps the
            // meshes.
            boolean keep = now != 0L && ResourceDiff.canKeepMeshes(before, layouts(), oldFingerprint, now);
            PerfClientMod.trace(keep ? "smart reload: only pixels changed, the chunk meshes are kept"
                : "smart reload: layout or geometry resources changed, the world is rebuilt");
            // Cleared whether kept or not, so each reload gets exactly one verdict.
            before = null;
            after = null;
            graceUntilMs = 0L;
            // On keep, the new resources become the anchor at once.
            if (keep) knownFingerprint = now;
            return keep;
        } catch (RuntimeException | LinkageError error) {
            // A comparison must never abort the reload: fall back to the full rebuild.
            PerfClientMod.trace("smart reload: comparison failed: " + error);
            return false;
        }
    }

    /** Forgets whatever was noted for the current reload. */
    public static void reset() {
        before = null;
        after = null;
        sizesBefore = sizesAfter = null;
        graceUntilMs = 0L;
    }

    /** A reload completed: the RUNNING resources become the anchor. */
    static void finished() {
        // Take the texture signature from the reload itself when it completed,
        // otherwise forget it and learn it again.
        if (sizesAfter != null && sizesAfter.isDone() && sizesAfter.getNow(0L) != 0L) {
            knownSizes = sizesAfter.getNow(0L);
        } else {
            knownSizes = null;
            // learn() relearns only when atomicSwap is on. Otherwise the signature stays unknown.
            learn();
        }
        CompletableFuture<Long> f = after;
        if (f != null && f.isDone()) {
            long h = f.getNow(0L);
            // A failed hash keeps the previous anchor.
            if (h != 0L) knownFingerprint = h;
        } else if (f != null) {
            // Still hashing: drop the fingerprint and learn it again from the running resources.
            knownFingerprint = null;
            // Cleared so the learn() below is not blocked by an older run that is still flagged.
            computing = false;
            learn();
        }
        // Keeps pending() true for 3 s after the reload completes.
        graceUntilMs = System.currentTimeMillis() + 3000;
    }
}
