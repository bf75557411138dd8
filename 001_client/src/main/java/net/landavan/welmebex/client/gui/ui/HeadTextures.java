package net.landavan.welmebex.client.gui.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.landavan.welmebex.client.HeadFetcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Skin-head textures for the GUI: fetched through {@link HeadFetcher}, wrapped as a
 * {@link DynamicTexture} on the game thread, and cached per player name.
 */
final class HeadTextures {

    private HeadTextures() {}

    /**
     * Fields are volatile because fetch callbacks and the game thread write them while get reads
     * them.
     */
    private static final class Entry {
        volatile Identifier id;
        volatile boolean loading;
        volatile long failedAt;
    }

    private static final Map<String, Entry> MAP = new ConcurrentHashMap<>();

    /** Cached head texture for {@code name}, or null while loading (retrying after a 30s cooldown). */
    static Identifier get(String name) {
        // Invalid names are never fetched and leave no cache entry.
        if (!HeadFetcher.validName(name)) return null;
        // The cache key is lower-cased so every casing of a name shares one fetch and one texture.
        String key = name.toLowerCase(Locale.ROOT);
        Entry entry = MAP.computeIfAbsent(key, k -> new Entry());
        if (entry.id != null) return entry.id;
        // failedAt starts at 0, so the first call fetches at once; afterwards one fetch runs at a
        // time and a failure waits 30 s.
        if (!entry.loading && System.currentTimeMillis() - entry.failedAt > 30_000) {
            entry.loading = true;
            HeadFetcher.fetch(key, null,
                    data -> Minecraft.getInstance().execute(() -> {
                        try {
                            NativeImage img = NativeImage.read(data);
                            Identifier id = Identifier.fromNamespaceAndPath("welmebex", "heads/" + key);
                            Minecraft.getInstance().getTextureManager()
                                    .register(id, new DynamicTexture(() -> "welmebex_head_" + key, img));
                            entry.id = id;
                        } catch (Exception | LinkageError e) {
                            entry.failedAt = System.currentTimeMillis();
                        }
                        // Cleared after both success and decode failure, so a failed name can
                        // retry once the cooldown passes.
                        entry.loading = false;
                    }),
                    () -> {
                        entry.failedAt = System.currentTimeMillis();
                        entry.loading = false;
                    });
        }
        return null;
    }
}
