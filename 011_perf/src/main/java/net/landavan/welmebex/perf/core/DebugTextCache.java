package net.landavan.welmebex.perf.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the <em>result</em> of building the F3 overlay text, keyed by object identity.
 *
 * <p>All stored results are dropped on the first frame after the refresh interval has passed, when
 * the clock goes backwards, when the world changes, or when the interval is zero or negative.
 */
public final class DebugTextCache<K> {

    /** One output element, captured in vanilla appending order. */
    public record Op(int kind, Object group, Object value) {}

    /**
     * Identity keys: two distinct entries that are equal() still get separate cached results.
     */
    private final Map<K, List<Op>> entries = new IdentityHashMap<>();
    private long lastRefreshMs;
    private boolean refreshing = true;
    private boolean started;
    private Object world;

    /** Advances the clock once per rendered frame. */
    public void frame(long nowMs, int intervalMs, Object world) {
        // Refresh on the first frame, after the interval, when the clock goes backwards, when the
        // world object changes, or always when the interval is zero or negative (which disables
        // caching).
        boolean due = intervalMs <= 0
                || !started || nowMs - lastRefreshMs >= intervalMs
                || nowMs < lastRefreshMs || world != this.world;
        // Stays true for the whole refresh frame, so cached() returns null and callers rebuild and
        // store() fresh results.
        refreshing = due;
        if (due) {
            entries.clear();
            lastRefreshMs = nowMs;
            started = true;
            this.world = world;
        }
    }

    /** {@code null} while the current frame must take the normal path (cache fill or refresh). */
    public List<Op> cached(K entry) {
        return refreshing ? null : entries.get(entry);
    }

    public void store(K entry, List<Op> ops) {
        entries.put(entry, ops);
    }

    public void clear() {
        entries.clear();
        // The next frame() is then always due, whatever the time.
        started = false;
    }

    public int size() {
        return entries.size();
    }

    /** Records the append calls for one element in order. */
    public static final class Recorder {

        /**
         * Kinds: 0 priority line, 1 plain line, 2 group with a copied line list, 3 group with one
         * line.
         */
        private final List<Op> ops = new ArrayList<>(4);

        public void priority(String line) {
            ops.add(new Op(0, null, line));
        }

        public void line(String line) {
            ops.add(new Op(1, null, line));
        }

        /** Copy a live block list, or the cached result is corrupted by the next append. */
        public void group(Object group, Collection<String> lines) {
            ops.add(new Op(2, group, List.copyOf(lines)));
        }

        public void group(Object group, String line) {
            ops.add(new Op(3, group, line));
        }

        public List<Op> ops() {
            return ops;
        }
    }
}
