package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Bakes software-computed alpha masks to white textures registered with the texture manager.
 *
 * Two modes: element shapes bake with nearest sampling, shadows bake with smooth (bilinear)
 * sampling.
 *
 * The colour channel is pure white, so the shader's tint and brightness alone decide the colour.
 *
 * Rounded-rect sprites are only baked for sizes seen again shortly after their first use, and at
 * most 3 per frame — see get().
 */
final class ShapeCache {

    /** Side-length cap per dimension; above it a shape is not baked by get(). */
    private static final int MAX_SIDE = 400;

    /** A size counts as seen recently when it was first queried at most this long ago. */
    private static final long WINDOW_NS = 600_000_000L;

    // Cache ceilings (entries and bytes). The soft entry cap is overridable via
    // -Dwelmebex.debug.shapes.max.
    private static final int SOFT = Integer.getInteger("welmebex.debug.shapes.max", 384);
    /**
     * Never below SOFT: raising the property to 5000 makes HARD 5000 as well.
     */
    private static final int HARD = Math.max(SOFT, 4096);
    /**
     * 96 MiB soft and 384 MiB hard.
     */
    private static final long SOFT_BYTES = 96L << 20;
    private static final long HARD_BYTES = 384L << 20;

    private static final long IDLE_NS = 2_000_000_000L;
    private static final boolean LOG = Boolean.getBoolean("welmebex.debug.shapes");

    /**
     * Debug option -Dwelmebex.debug.menu.poison: paints every fully transparent texel before baking.
     * "rgb" gives them a visible colour at alpha 0, "opaque"/"true" makes them opaque, which shows
     * what sampling blends in from the transparent area.
     */
    private static final int POISON = poisonMode(System.getProperty("welmebex.debug.menu.poison", ""));
    /** Debug option -Dwelmebex.debug.menu.verify: reads every baked texture back and compares it. */
    private static final boolean VERIFY = Boolean.getBoolean("welmebex.debug.menu.verify");

    private static int poisonMode(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "opaque" -> 2;
            case "rgb" -> 1;
            default -> 0;
        };
    }

    private static int[] poison(int[] argb) {
        // Works on a copy, so the caller's array is never modified.
        int[] out = argb.clone();
        for (int i = 0; i < out.length; i++) {
            // Mode 1 sets only the colour bits and leaves alpha at 0. Mode 2 also makes the texel
            // fully opaque.
            if (out[i] >>> 24 == 0) out[i] = POISON == 1 ? 0xBFA6 : 0xFF00BFA6;
        }
        return out;
    }

    /**
     * Reads the uploaded texture back asynchronously and logs how many texels differ from the
     * expected pixels. If the check cannot be set up, that is logged, never thrown.
     */
    private static void verify(DynamicTexture shape, int w, int h, int[] expected, String name) {
        try {
            GpuDevice device = RenderSystem.getDevice();
            GpuTexture gpu = shape.getTexture();
            // usage 9: map for reading | copy destination
            GpuBuffer staging = device.createBuffer(() -> "welmebex_qol verify", 9, (long) w * h * 4L);
            // The callback runs once the copy completes, so the log line appears after this method
            // has returned.
            device.createCommandEncoder().copyTextureToBuffer(gpu, staging, 0L, () -> {
                int mismatches = 0;
                int transparentMismatches = 0;
                String detail = "";
                try (GpuBufferSlice.MappedView view = staging.map(true, false)) {
                    ByteBuffer data = view.data();
                    for (int i = 0; i < w * h; i++) {
                        int abgr = data.getInt(i * 4);
                        // swap the red and blue channels back to ARGB
                        int got = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                        if (got != expected[i]) {
                            if (expected[i] >>> 24 == 0) {
                                transparentMismatches++;
                            }
                            if (mismatches++ == 0) {
                                detail = String.format(" first at %d,%d: %08X instead of %08X",
                                    i % w, i / w, got, expected[i]);
                            }
                        }
                    }
                } finally {
                    // Closed in finally, so the staging buffer is released even if the comparison
                    // throws.
                    staging.close();
                }
                System.out.println("[WelmeBex Utilities] texture check " + name + " " + w + "x" + h + ": "
                    + (mismatches == 0 ? "ok" : mismatches + " texels differ (" + transparentMismatches
                        + " of them should be transparent)" + detail));
            }, 0);
        } catch (RuntimeException | LinkageError error) {
            System.out.println("[WelmeBex Utilities] texture check " + name + " not possible: " + error);
        }
    }

    /** A baked mask: its registered identifier and the DynamicTexture behind it. The shared TextureCache owns
     * policy/lifetime; the backend below only turns pixels into a registered DynamicTexture. */
    record Baked(Identifier id, DynamicTexture texture) {}

    private static final TextureCache.Backend<Baked> BACKEND = new TextureCache.Backend<>() {
        // Never reset, not even by clear(), so every baked texture gets a distinct identifier.
        private int counter;

        @Override
        public Baked create(int w, int h, int[] argb, boolean smooth) {
            // argb is replaced here, so verify() below compares against the poisoned pixels, not
            // the caller's.
            if (POISON != 0) argb = poison(argb);
            NativeImage img = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    img.setPixel(x, y, argb[y * w + x]);
                }
            }
            Identifier id = Identifier.fromNamespaceAndPath("welmebex_qol",
                "shape/" + (smooth ? "smooth_" : "px_") + counter++);
            // Sampling depends on the use: shadows need the bilinear edge, mask shapes nearest sampling.
            DynamicTexture dt = smooth
                ? Compat.smoothTexture(() -> "welmebex_qol_smooth", img)
                : Compat.pixelTexture(() -> "welmebex_qol_shape", img);
            Minecraft.getInstance().getTextureManager().register(id, dt);
            if (VERIFY) verify(dt, w, h, argb, id.toString());
            return new Baked(id, dt);
        }

        @Override
        public void release(Baked baked) {
            Minecraft.getInstance().getTextureManager().release(baked.id);
        }

        @Override
        public boolean alive(Baked baked) {
            // A texture without a GPU texture, or with a closed one, counts as dead.
            return baked.texture.getTexture() != null && !baked.texture.getTexture().isClosed();
        }
    };

    /** Shared cache machinery with the size, idle and memory-pressure limits above. */
    private static final TextureCache<Baked> CACHE = new TextureCache<>(BACKEND,
        System::nanoTime, SOFT, HARD, SOFT_BYTES, HARD_BYTES, IDLE_NS);

    /** key -> first-seen timestamp of a size not baked yet; entries older than WINDOW_NS count as unseen. */
    private static final Map<Long, Long> SEEN = new HashMap<>();
    /** Rounded-rect sprites baked since the last tick; get() stops baking after 3. */
    private static int bakedThisFrame;
    private static long loggedAt;

    private static final long PLAIN = 1L << 60;
    /** Smooth-sampled white shapes baked once under a caller key. */
    private static final long SMOOTH = 2L << 60;
    /** Nearest-sampled shape textures baked once under a caller key. */
    private static final long FIXED = 3L << 60;
    private ShapeCache() {}

    private static long key(int w, int h, int r) {
        // Layout: width from bit 32, height from bit 12, radius in bits 0–11, tag from bit 60. For
        // example, 100x50 with r=8 gives PLAIN | 100<<32 | 50<<12 | 8.
        return PLAIN | ((long) w << 32) | ((long) h << 12) | r;
    }

    /**
     * Cached plain texture for this shape, or null while analytic rendering should draw it. A size is baked only
     * when it is queried again within WINDOW_NS (and at least 2 ms after its first query), at most three per frame.
     * Callers MUST null-check the result.
     */
    static Identifier get(int w, int h, int r) {
        if (w < 4 || h < 4 || w > MAX_SIDE || h > MAX_SIDE || r > 0xFFF) return null;
        long k = key(w, h, r);
        // The radius check keeps r within 12 bits so it cannot spill into the height bits of the
        // key.
        Baked dt = CACHE.get(k);
        if (dt != null) return dt.id;
        long now = System.nanoTime();
        Long seen = SEEN.get(k);
        if (seen == null || now - seen > WINDOW_NS) {
            // Cleared wholesale rather than trimmed, which forgets every pending sighting.
            if (SEEN.size() > 512) SEEN.clear();
            SEEN.put(k, now);
            return null;
        }
        // A repeat within 2 ms keeps its sighting, so a later query can still bake it. Past three
        // bakes, the rest wait for the next tick().
        if (now - seen < 2_000_000L || bakedThisFrame >= 3) return null;
        // Counted before the bake, so a bake that yields null still uses up a slot.
        bakedThisFrame++;
        Baked baked = CACHE.put(k, w, h, false,
            () -> Shapes.whiteUnderTransparent(Shapes.raster(w, h, r)));
        // Dropped even when put() returned null, so that size must be seen twice again.
        SEEN.remove(k);
        return baked == null ? null : baked.id;
    }

    /** Identifier for a smooth-sampled shape texture baked under {@code key}. */
    static Identifier fixedSmooth(long key, int texW, int texH, Supplier<int[]> pixels) {
        // Caller keys must leave bits 60 and 61 clear, or they merge with another tag's keys.
        // Unlike get(), this bakes straight away, with no sighting window and no per-frame limit.
        Baked dt = CACHE.getOrBake(SMOOTH | key, texW, texH, true,
            () -> Shapes.whiteUnderTransparent(pixels.get()));
        return dt == null ? null : dt.id;
    }

    /** Identifier for a nearest-sampled shape texture baked under {@code key}. */
    static Identifier fixed(long key, int w, int h, Supplier<int[]> pixels) {
        Baked dt = CACHE.getOrBake(FIXED | key, w, h, false,
            () -> Shapes.whiteUnderTransparent(pixels.get()));
        return dt == null ? null : dt.id;
    }

    /**
     * The result is not entered in CACHE. releaseLater() is how it is handed over for release.
     */
    static Baked bake(int w, int h, int[] argb, boolean smooth) {
        return BACKEND.create(w, h, argb, smooth);
    }

    static boolean alive(Baked baked) {
        return BACKEND.alive(baked);
    }

    /** Hands the texture to the shared cache for deferred release. */
    static void releaseLater(Baked baked) {
        CACHE.releaseLater(baked);
    }

    /** Once per frame. */
    static void tick() {
        // Resets the per-frame budget. If tick() stops running, get() bakes at most three sprites
        // in total.
        bakedThisFrame = 0;
        CACHE.tick();
        if (LOG) {
            long now = System.nanoTime();
            // Logs at most once every 5 s.
            if (now - loggedAt > 5_000_000_000L) {
                loggedAt = now;
                System.out.println("[WelmeBex Utilities] shape cache: " + CACHE.stats());
            }
        }
    }

    /** Full reset: releases the baked textures and forgets seen sizes. */
    static void clear() {
        // The identifier counter and the per-frame budget are not reset.
        CACHE.clear();
        SEEN.clear();
    }
}
