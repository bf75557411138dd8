/*
 * Draws player head textures from a cache of at most 64 names, keyed in lowercase. A missing or
 * expired head starts a background load through HeadFetcher. draw returns false until a texture
 * exists for the name. Each worker result goes back through client.method_6635 and is applied only
 * if its entry is still the one mapped to that name.
 */
package net.landavan.welmebex.legacy;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1600;
import net.minecraft.class_1636;
import net.minecraft.class_1653;
import net.minecraft.class_2403;
import net.minecraft.class_372;

final class HeadTextures {
    /**
     * The map is access-ordered, so each get moves its key to the end. The first key iterated is
     * therefore the least recently drawn, and that is the one evicted at 64.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Two threads with a queue of 32 tasks. Once the queue is full, execute throws under the
     * default abort policy, which draw handles. The threads are daemons.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "welmebex-legacy-heads");
                thread.setDaemon(true);
                return thread;
            });

    static boolean draw(String name, int x, int y, int size) {
        if (!HeadFetcher.validName(name)) { return false; }
        final class_1600 client = class_1600.method_2965();
        final String key = name.toLowerCase(Locale.ROOT);
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            if (ENTRIES.size() >= 64) {
                Iterator<Entry> iterator = ENTRIES.values().iterator();
                Entry removed = iterator.next();
                iterator.remove();
                // The evicted texture goes to method_7015, the same call used for a replaced
                // texture.
                if (removed.texture != null) { client.method_5570().method_7015(removed.texture); }
            }
            entry = new Entry();
            ENTRIES.put(key, entry);
        }
        final Entry target = entry;
        final long now = System.currentTimeMillis();
        // pending stops duplicate loads for a name, and retryAt throttles them: a retry comes 60 s
        // after a failure and 24 h after a success.
        if (!target.pending && now >= target.retryAt) {
            target.pending = true;
            try {
                WORKER.execute(() -> {
                    BufferedImage image;
                    try {
                        image = HeadFetcher.load(LegacyConfig.apiBase("https://avatars.example"),
                                client.field_3762.toPath().resolve("config/welmebex/heads"), key,
                                System.currentTimeMillis());
                    } catch (Exception ignored) {
                        image = null;
                    }
                    final BufferedImage result = image;
                    client.method_6635(() -> {
                        // If the entry was evicted or replaced meanwhile, the result is dropped.
                        if (ENTRIES.get(key) != target) { return; }
                        target.pending = false;
                        if (result == null) {
                            // After a failed load the next attempt waits one minute; draw keeps
                            // returning false, or keeps the old texture.
                            target.retryAt = System.currentTimeMillis() + 60000L;
                            return;
                        }
                        class_1653 old = target.texture;
                        target.texture = client.method_5570().method_5851("welmebex_head",
                                new class_1636(result));
                        target.retryAt = System.currentTimeMillis() + 86400000L;
                        // The old texture is passed to method_7015 only after the new one is
                        // stored.
                        if (old != null) { client.method_5570().method_7015(old); }
                    });
                });
            } catch (RuntimeException ex) {
                // A rejected task clears pending and schedules a retry in one minute.
                target.pending = false;
                target.retryAt = now + 60000L;
            }
        }
        if (entry.texture == null) { return false; }
        client.method_5570().method_5847(entry.texture);
        class_2403.method_9825(1.0f, 1.0f, 1.0f, 1.0f);
        class_372.method_6675(x, y, 0.0f, 0.0f, 64, 64, size, size, 64.0f, 64.0f);
        return true;
    }

    private static final class Entry {
        class_1653 texture;
        boolean pending;
        long retryAt;
    }
}
