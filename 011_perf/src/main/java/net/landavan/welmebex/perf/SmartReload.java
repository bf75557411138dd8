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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Keeps the loaded world when a reload changed no geometry: compares the atlas layouts before and
 * after, together with a fingerprint of the geometry resources.
 */
public final class SmartReload {

    private SmartReload() {}

    /**
     * Null when no comparison is in progress.
     */
    private static Map<String, AtlasLayout> before;
    /** Fingerprint of the resources loaded when the comparison began. */
    private static Long oldFingerprint;
    private static CompletableFuture<Long> after;
    /** How many reloads kept the world. */
    public static volatile int kept;

    /** Directories that decide which geometry gets built. The fingerprint covers these and nothing else. */
    private static final String[] GEOMETRY = {
        "models", "blockstates", "items", "atlases", "equipment", "textures/colormap",
    };

    /** Fingerprint of the currently loaded resources; null until first determined. */
    private static volatile Long knownFingerprint;
    /**
     * Keeps learn from starting a second fingerprint while one is computing.
     */
    private static volatile boolean computing;

    /**
     * SHA-1 over the geometry resources, reduced to its first 8 bytes. PNGs are skipped except the
     * colormaps. 0 if hashing failed.
     */
    static long fingerprint(ResourceManager resources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder counts = new StringBuilder();
            for (String dir : GEOMETRY) {
                // PNGs are left out except under textures/colormap. The TreeMap sorts by id, so
                // the same resources always hash in the same order.
                Map<Identifier, Resource> found = new TreeMap<>(
                        resources.listResources(dir, id -> !id.getPath().endsWith(".png")
                                || id.getPath().startsWith("textures/colormap")));
                // Only used for the trace.
                counts.append(dir).append('=').append(found.size()).append(' ');
                for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
                    digest.update(entry.getKey().toString().getBytes());
                    try (InputStream in = entry.getValue().open()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            digest.update(buffer, 0, read);
                        }
                    }
                }
            }
            byte[] bytes = digest.digest();
            PerfClientMod.trace("smart reload: hashed " + counts + "-> " + HexFormat.of().formatHex(bytes, 0, 4));
            // The first 8 digest bytes are read big-endian, so bytes 01 02 03 04 05 06 07 08 give
            // 0x0102030405060708.
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (bytes[i] & 0xFF);
            }
            return value;
        } catch (Exception failure) {
            return 0;
        }
    }

    /**
     * Determines the texture sizes and the fingerprint of the loaded resources on a background thread,
     * where they are not known yet.
     */
    public static void learn() {

        // Only the first result is kept, and only when hashing did not fail (0).
        if (knownSizes == null && PerfClientMod.CONFIG.atomicSwap) {
            ResourceManager loaded = Minecraft.getInstance().getResourceManager();
            CompletableFuture.supplyAsync(() -> textureSizes(loaded))
                .thenAccept(value -> { if (value != 0 && knownSizes == null) knownSizes = value; });
        }
        if (knownFingerprint != null || computing || !PerfClientMod.CONFIG.smartReload) return;
        computing = true;
        ResourceManager manager = Minecraft.getInstance().getResourceManager();

        // A failed hash (0) leaves the fingerprint unknown, so a later learn tries again.
        CompletableFuture.supplyAsync(() -> fingerprint(manager)).thenAccept(value -> {
            if (value != 0) {
                knownFingerprint = value;
                PerfClientMod.trace("smart reload: fingerprint of the loaded resources known");
            }
            computing = false;
        });
    }

    private static volatile Long knownSizes;

    /**
     * Hash over the names and sizes of all PNG textures. The size is read from the first 24 bytes of
     * each file, the PNG signature and IHDR header; -1 where it cannot be read. 0 if hashing failed.
     */
    static long textureSizes(ResourceManager manager) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            Map<Identifier, Resource> found =
                new TreeMap<>(manager.listResources("textures", id -> id.getPath().endsWith(".png")));
            // 24 bytes: the 8-byte PNG signature, the IHDR length and type (8), then width and
            // height (4 each).
            byte[] head = new byte[24];
            for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
                digest.update(entry.getKey().toString().getBytes());
                long size = -1;
                try (InputStream in = entry.getValue().open()) {
                    int n = in.readNBytes(head, 0, 24);
                    // Short files pass the real byte count, so they are not read past their end.
                    size = PngSize.read(head, n);
                } catch (IOException truncated) {
                    // Keeps whatever size was read.
                }
                // Every texture adds 8 bytes, including the -1 size, so an unreadable header still
                // changes the hash.
                digest.update(ByteBuffer.allocate(8).putLong(size).array());
            }
            byte[] bytes = digest.digest();
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (bytes[i] & 0xFF);
            }
            return value;
        } catch (Exception failure) {
            return 0;
        }
    }

    private static CompletableFuture<Long> sizesBefore, sizesAfter;

    /**
     * Whether any texture changed size between the loaded resources and the reloaded ones. Unknown
     * means assume yes.
     */
    public static boolean layoutChangeExpected() {
        CompletableFuture<Long> a = sizesBefore, b = sizesAfter;
        if (a == null || b == null || !a.isDone() || !b.isDone()) return true;
        long x = a.getNow(0L), y = b.getNow(0L);
        // 0 means hashing failed, which counts as a change.
        return x == 0 || y == 0 || x != y;
    }

    /**
     * Starts a comparison for a reload to {@code reloaded}: notes the current atlas layouts and hashes
     * the new resources in the background. Skipped if smartReload is off or the old fingerprint is not
     * known yet.
     */
    public static void begin(ResourceManager reloaded) {
        // Cleared first, so results left over from the previous reload are never compared.
        before = null;
        after = null;
        sizesBefore = null;
        sizesAfter = null;

        if (PerfClientMod.CONFIG.atomicSwap) {
            Long known = knownSizes;
            // Without learned sizes there is no "before", and layoutChangeExpected answers true.
            sizesBefore = known == null ? null : CompletableFuture.completedFuture(known);
            sizesAfter = CompletableFuture.supplyAsync(() -> textureSizes(reloaded));
        }

        if (!PerfClientMod.CONFIG.smartReload || knownFingerprint == null) {
            PerfClientMod.trace("smart reload: not possible this time (fingerprint of the old resources "
                + (knownFingerprint == null ? "unknown" : "known") + ")");
            return;
        }
        try {
            before = layouts();
            // Taken now, because knownFingerprint may be replaced before keepWorld runs.
            oldFingerprint = knownFingerprint;
            after = CompletableFuture.supplyAsync(() -> fingerprint(reloaded));

            PerfClientMod.trace("smart reload: " + before.size() + " atlases noted, hashing the new resources");
        } catch (RuntimeException | LinkageError failure) {
            before = null;
            after = null;
            PerfClientMod.trace("smart reload: could not note the atlases: " + failure);
        }
    }

    /** Whether a comparison is in progress. */
    public static boolean pending() {
        return before != null && after != null;
    }

    /**
     * Decides at the end of a hidden reload whether the world can stay on screen: true only if the new
     * fingerprint is known and {@link ResourceDiff} finds that only pixels changed.
     */
    public static boolean keepWorld() {
        // Only decides at the very end of a hidden, non-startup reload.
        if (!PerfClientMod.CONFIG.smartReload || !pending() || !SeamlessReload.endingNow()) {
            return false;
        }
        try {
            if (before == null || after == null || !after.isDone()) {
                PerfClientMod.trace("smart reload: not ready at the rebuild (atlases " + (before != null)
                    + ", hash " + (after != null && after.isDone()) + ")");
                return false;
            }
            long result = after.getNow(0L);
            // A failed hash (0) always rebuilds. layouts() here reads the atlases after the
            // reload.
            boolean keep = result != 0 && ResourceDiff.canKeepMeshes(before, layouts(), oldFingerprint, result);
            PerfClientMod.trace(keep
                ? "smart reload: only pixels changed, the world stays on screen"
                : "smart reload: layout or geometry resources changed, the world is rebuilt");
            before = null;
            after = null;
            // The new fingerprint becomes the known one even when the world is rebuilt.
            if (result != 0) {
                knownFingerprint = result;
            } else {
                knownFingerprint = null;
            }
            if (keep) kept++;
            return keep;
        } catch (RuntimeException | LinkageError failure) {
            PerfClientMod.trace("smart reload: comparison failed: " + failure);
            return false;
        }
    }

    /** Marks the chunks within render distance for a rebuild, leaving the old ones in place meanwhile. */
    public static void refreshInBackground(LevelExtractor extractor, ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // One chunk beyond render distance: a distance of 12 gives r = 13, which marks 27 × 27 =
        // 729 chunks.
        int r = mc.options.getEffectiveRenderDistance() + 1;
        int cx = mc.player.chunkPosition().x(), cz = mc.player.chunkPosition().z();
        // Chunk coordinates shifted into block coordinates; the +15 includes the last block of the
        // far chunks.
        extractor.setBlocksDirty(
                ((cx - r) << 4), level.getMinY(), ((cz - r) << 4),
                ((cx + r) << 4) + 15, level.getMaxY(), ((cz + r) << 4) + 15);
        PerfClientMod.trace("smart reload: " + ((2 * r + 1) * (2 * r + 1)) + " chunks marked for a rebuild in the background");
    }

    /** Drops the comparison state. */
    public static void reset() {
        before = null;
        after = null;
        sizesBefore = null;
        sizesAfter = null;
    }

    /**
     * Called when a hidden reload ends: takes over the new texture sizes and fingerprint where they
     * are known, and learns them again from the loaded resources where not.
     */
    static void finished() {
        CompletableFuture<Long> sizes = sizesAfter;
        // Without usable new sizes the old ones no longer apply, so they are learned again from
        // the loaded resources.
        if (sizes != null && sizes.isDone() && sizes.getNow(0L) != 0) knownSizes = sizes.getNow(0L);
        else { knownSizes = null; learn(); }

        CompletableFuture<Long> result = after;
        if (result != null && result.isDone()) {
            long value = result.getNow(0L);
            if (value != 0) knownFingerprint = value;
        } else if (result != null) {
            // The hash of the new resources is not ready: the old fingerprint no longer applies.
            knownFingerprint = null;
            // Cleared so learn is not blocked by a fingerprint that was started for the old
            // resources.
            computing = false;
            learn();
        }
        before = null;
        after = null;
    }

    private static Map<String, AtlasLayout> layouts() {
        Map<String, AtlasLayout> result = new HashMap<>();
        // Keyed by the atlas id as a string, the same form in before and after.
        Minecraft.getInstance().getAtlasManager().forEach((id, atlas) -> result.put(id.toString(), layout(atlas)));
        return result;
    }

    private static AtlasLayout layout(TextureAtlas atlas) {
        TextureAtlasAccessor access = (TextureAtlasAccessor) atlas;
        Map<String, AtlasLayout.Sprite> sprites = new TreeMap<>();
        for (Map.Entry<Identifier, TextureAtlasSprite> entry : access.welmebex$sprites().entrySet()) {
            TextureAtlasSprite sprite = entry.getValue();
            // Animated sprites count their unique frames; still ones count 1.
            int frames = sprite.isAnimated() ? sprite.contents().getUniqueFrames().size() : 1;
            sprites.put(entry.getKey().toString(), new AtlasLayout.Sprite(
                sprite.getX(), sprite.getY(), sprite.contents().width(), sprite.contents().height(),
                (sprite.transparency().hasTransparent() ? 1 : 0) | (sprite.transparency().hasTranslucent() ? 2 : 0),
                frames));
        }
        return new AtlasLayout(access.welmebex$width(), access.welmebex$height(), sprites);
    }
}
