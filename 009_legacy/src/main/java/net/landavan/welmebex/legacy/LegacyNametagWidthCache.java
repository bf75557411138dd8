/*
 * Keeps each measured width, keyed by renderer identity and text, for 10 s so repeated lookups
 * skip the measure call. Entries live in an access-ordered LinkedHashMap capped at 2048, which
 * evicts the least recently used on overflow. A sweep run at most once per second drops expired
 * entries, and every map access holds the map's lock.
 */
package net.landavan.welmebex.legacy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.class_370;

/**
 * Caches string-width measurements of nametag text per renderer.
 */
public final class LegacyNametagWidthCache {
    private static final int MAX_ENTRIES = 2048;
    private static final long ENTRY_TTL_MS = 10_000L;
    private static final long SWEEP_INTERVAL_MS = 1_000L;
    private static long lastSweepMs;

    private static final Map<Key, WidthEntry> CACHE =
            new LinkedHashMap<Key, WidthEntry>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Key, WidthEntry> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private LegacyNametagWidthCache() {
    }

    public static int width(class_370 renderer, String text) {
        return width(renderer, text,
                () -> renderer.method_954(text), System.currentTimeMillis());
    }

    /**
     * The clock is a parameter. Example: an entry stored at now=1000 expires at 11_000, so a
     * lookup at 10_999 returns it and one at 11_000 measures again. The measure runs outside the
     * lock, so two callers that miss at once may both measure, and the later put wins.
     */
    static int width(
            Object renderer,
            String text,
            IntSupplier measure,
            long now) {
        if (renderer == null || text == null) return 0;
        tickSweep(now);
        Key key = new Key(renderer, text);
        synchronized (CACHE) {
            WidthEntry entry = CACHE.get(key);
            if (entry != null && now < entry.expiresAt) {
                return entry.width;
            }
        }
        int width = measure.getAsInt();
        synchronized (CACHE) {
            CACHE.put(key, new WidthEntry(width, now + ENTRY_TTL_MS));
        }
        return width;
    }

    public static void tickSweep() {
        tickSweep(System.currentTimeMillis());
    }

    /**
     * Example: with lastSweepMs=5000, a call at 5500 returns early and one at 6000 sweeps.
     */
    static void tickSweep(long now) {
        synchronized (CACHE) {
            // A timestamp earlier than the last sweep forces an immediate sweep.
            if (now >= lastSweepMs
                    && now - lastSweepMs < SWEEP_INTERVAL_MS) {
                return;
            }
            CACHE.values().removeIf(entry -> now >= entry.expiresAt);
            lastSweepMs = now;
        }
    }

    static int cachedEntryCount() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
            // Zeroing the timestamp lets the next call sweep at once, unless its time is below
            // 1000.
            lastSweepMs = 0L;
        }
    }

    /**
     * Renderers are compared by identity, so two distinct renderer objects never share entries
     * even for equal text; the hash is computed once in the constructor.
     */
    private static final class Key {
        private final Object renderer;
        private final String text;
        private final int hash;

        private Key(Object renderer, String text) {
            this.renderer = renderer;
            this.text = text;
            this.hash = 31 * System.identityHashCode(renderer) + text.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return renderer == key.renderer && text.equals(key.text);
        }
    }

    private static final class WidthEntry {
        private final int width;
        private final long expiresAt;

        private WidthEntry(int width, long expiresAt) {
            this.width = width;
            this.expiresAt = expiresAt;
        }
    }
}
