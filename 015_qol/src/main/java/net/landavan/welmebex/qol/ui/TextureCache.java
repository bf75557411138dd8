package net.landavan.welmebex.qol.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the lifetime of baked textures under a soft and a hard bound.
 *
 * <p>The cache holds two caps: a soft trim target and a hard ceiling. Trimming evicts only
 * entries idle for at least {@code idleNanos}; when the hard ceiling still cannot take a new
 * bake, the bake is refused and null is returned.</p>
 *
 * <p>Every release goes through {@link Backend#release(Object)}. Replaced textures are retired
 * and only released once they have been retired for {@code idleNanos}. Entries whose backend
 * reports them dead are forgotten instead of raising.</p>
 */
public final class TextureCache<T> {

    /** Creates, releases and checks textures for the cache. */
    public interface Backend<T> {
        T create(int w, int h, int[] argbPixels, boolean smooth);

        void release(T texture);

        /** False once the resource is no longer safe to use. */
        boolean alive(T texture);
    }

    /** A pixel source evaluated only when a bake actually happens; a warm key never calls it. */
    public interface Pixels {
        int[] make();
    }

    /** Time source in nanoseconds, injectable so the cache can be driven without a GPU. */
    public interface Clock {
        long now();
    }

    private final Backend<T> backend;
    private final Clock clock;
    private final int softCount, hardCount;
    private final long softBytes, hardBytes;
    private final long idleNanos;

    private static final class Entry<T> {
        final T texture;
        final long bytes;
        long lastUse;

        Entry(T texture, long bytes, long lastUse) {
            this.texture = texture;
            this.bytes = bytes;
            this.lastUse = lastUse;
        }
    }

    private static final class Retired<T> {
        final T texture;
        final long since;

        Retired(T texture, long since) {
            this.texture = texture;
            this.since = since;
        }
    }

    /**
     * Access order (the true flag) makes iteration run from least recently used to most recently
     * used, since both get() and put() move a key to the newest end. trim() depends on this when
     * it stops at the first entry that is not idle.
     */
    private final Map<Long, Entry<T>> entries = new LinkedHashMap<Long, Entry<T>>(256, 0.75f, true);
    private final List<Retired<T>> retired = new ArrayList<Retired<T>>();
    private long bytes;

    public int baked;
    public int released;
    public int refused;
    public int lost;

    /**
     * @param softCount  desired live-entry ceiling before idle entries are trimmed
     * @param hardCount  absolute live-entry ceiling that refuses new bakes when idle trim cannot help
     * @param softBytes  desired resident bytes before idle entries are trimmed
     * @param hardBytes  absolute resident byte ceiling that refuses new bakes when idle trim cannot help
     */
    public TextureCache(Backend<T> backend, Clock clock,
                        int softCount, int hardCount, long softBytes, long hardBytes,
                        long idleNanos) {
        this.backend = backend;
        this.clock = clock;
        this.softCount = softCount;
        // The hard caps are raised to at least the soft caps, so trimming to the soft target never
        // conflicts with the hard limit.
        this.hardCount = Math.max(softCount, hardCount);
        this.softBytes = softBytes;
        this.hardBytes = Math.max(softBytes, hardBytes);
        this.idleNanos = idleNanos;
    }

    /** The cached texture, or null on a miss or when the cache forgot a lost one. */
    public T get(long key) {
        Entry<T> e = entries.get(key);
        if (e == null) return null;
        // A dead texture is dropped and its bytes uncounted without calling release, and only lost
        // is incremented.
        if (!backend.alive(e.texture)) {
            entries.remove(key);
            bytes -= e.bytes;
            lost++;
            return null;
        }
        e.lastUse = clock.now();
        return e.texture;
    }

    /**
     * Cached texture for {@code key}, baking through {@code pixels} on a miss. Null when nothing
     * can be cached under budget.
     */
    public T getOrBake(long key, int w, int h, boolean smooth, Pixels pixels) {
        T t = get(key);
        return t != null ? t : put(key, w, h, smooth, pixels);
    }

    /** Bakes and caches a fresh texture for {@code key}; null when it cannot fit the hard budget. */
    public T put(long key, int w, int h, boolean smooth, Pixels pixels) {
        // Each ARGB pixel takes 4 bytes. The 4L forces long math, for example 256x256 gives 262144
        // bytes with no int overflow.
        long size = 4L * w * h;
        long now = clock.now();
        // Trimming runs before the hard check, so idle entries make room first. The bake counts as
        // one extra entry even when the key is already present.
        trim(now, 1, size);
        if (entries.size() + 1 > hardCount || bytes + size > hardBytes) {
            refused++;
            return null;
        }
        // pixels.make() runs only after the budget check passes, so a refused bake never builds
        // its pixel array.
        T texture = backend.create(w, h, pixels.make(), smooth);
        Entry<T> old = entries.put(key, new Entry<T>(texture, size, now));
        if (old != null) {
            // Replacing a baked key must not leak the older handle or keep counting its size.
            bytes -= old.bytes;
            // The replaced handle is retired rather than released, so anything still drawing it
            // stays valid until tick() releases it after idleNanos.
            retire(old.texture, now);
        }
        bytes += size;
        baked++;
        return texture;
    }

    /** Evicts only entries idle for the configured window, until the incoming bake fits the soft caps. */
    private void trim(long now, int extraCount, long extraBytes) {
        // This is a fast exit when the live count and bytes plus the incoming bake already fit
        // both soft caps.
        if (entries.size() + extraCount <= softCount && bytes + extraBytes <= softBytes) return;
        Iterator<Entry<T>> it = entries.values().iterator();
        while (it.hasNext() && (entries.size() + extraCount > softCount || bytes + extraBytes > softBytes)) {
            Entry<T> eldest = it.next();
            // Every entry after this one was used more recently, so nothing further can be idle.
            // The soft caps may stay exceeded until a later tick.
            if (now - eldest.lastUse < idleNanos) break;
            it.remove();
            bytes -= eldest.bytes;
            backend.release(eldest.texture);
            released++;
        }
    }

    /** Retires a texture: it is released once it has been retired for the idle interval. */
    public void releaseLater(T texture) {
        retire(texture, clock.now());
    }

    private void retire(T texture, long now) {
        retired.add(new Retired<T>(texture, now));
    }

    /** Periodic housekeeping; trims idle entries and releases retirees retired long enough. */
    public void tick() {
        long now = clock.now();
        // Zero extras trim toward the soft caps as they stand, still sparing entries that are not
        // idle.
        trim(now, 0, 0L);
        if (retired.isEmpty()) return;
        Iterator<Retired<T>> it = retired.iterator();
        while (it.hasNext()) {
            Retired<T> r = it.next();
            // Retirees younger than idleNanos stay listed and are checked again on the next tick.
            if (now - r.since >= idleNanos) {
                backend.release(r.texture);
                released++;
                it.remove();
            }
        }
    }

    /** Releases every cached and retired texture at once. */
    public void clear() {
        for (Entry<T> e : entries.values()) backend.release(e.texture);
        entries.clear();
        for (Retired<T> r : retired) backend.release(r.texture);
        retired.clear();
        bytes = 0;
    }

    public int size() {
        return entries.size();
    }

    public long bytes() {
        return bytes;
    }

    public int retiredCount() {
        return retired.size();
    }

    public String stats() {
        return "textures=" + entries.size() + " bytes=" + bytes + " retired=" + retired.size()
                + " baked=" + baked + " released=" + released + " refused=" + refused + " lost=" + lost;
    }
}
