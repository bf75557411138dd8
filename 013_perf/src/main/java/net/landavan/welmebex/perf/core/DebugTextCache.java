package net.landavan.welmebex.perf.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class DebugTextCache<K> {

    public record Op(int kind, Object group, Object value) {
    }

    /**
     * Identity keys: two targets that are equal but distinct objects get separate entries.
     */
    private final Map<K, List<Op>> entries = new IdentityHashMap<>();
    private long lastRefreshMs;
    /**
     * Starts true so cached() returns null until the first frame() call.
     */
    private boolean refreshing = true;
    private boolean started;
    private Object world;

    /**
     * Start a frame.
     *
     * <p>Call once at the beginning of each debug HUD frame.
     *
     * <p>The cached text is thrown away when the interval has passed, when
     * the interval is zero or less, before the first frame, when the clock
     * jumps back, and when the world changes. Nothing is served from the
     * cache during such a frame.
     */
    public void frame(long nowMs, int intervalMs, Object world) {
        // Example: interval 500, last refresh at 1000. A frame at 1400 serves the cache, one at
        // 1500 refreshes, and one at 900 refreshes because the clock went back.
        boolean due = intervalMs <= 0
                || !started
                || nowMs - lastRefreshMs >= intervalMs
                || nowMs < lastRefreshMs
                || world != this.world;
        refreshing = due;
        if (due) {
            entries.clear();
            lastRefreshMs = nowMs;
            started = true;
            // Remember the world so the next frame only refreshes when it changes.
            this.world = world;
        }
    }

    /** This target's text from earlier this interval, or null to build it. */
    public List<Op> cached(K entry) {
        // Text stored during a refreshing frame is served from the next frame onward.
        return refreshing ? null : entries.get(entry);
    }

    public void store(K entry, List<Op> ops) {
        entries.put(entry, ops);
    }

    public void clear() {
        entries.clear();
        // Clearing started forces the next frame to refresh, whatever the interval or world.
        started = false;
    }

    public int size() {
        return entries.size();
    }

    public static final class Recorder {

        /**
         * ops() hands out this list itself, so lines recorded after store() also change the cached
         * entry.
         */
        private final List<Op> ops = new ArrayList<>(4);

        /** Records a priority line (kind 0). */
        public void priority(String line) {
            ops.add(new Op(0, null, line));
        }

        /** Records an ordinary line (kind 1). */
        public void line(String line) {
            ops.add(new Op(1, null, line));
        }

        /** Records a copy of several lines under a group (kind 2). */
        public void group(Object group, Collection<String> lines) {
            ops.add(new Op(2, group, List.copyOf(lines)));
        }

        /** Records a single line under a group (kind 3). */
        public void group(Object group, String line) {
            ops.add(new Op(3, group, line));
        }

        /** Records an operation of any kind. */
        public void other(int kind, Object group, Object value) {
            ops.add(new Op(kind, group, value));
        }

        public List<Op> ops() {
            return ops;
        }
    }
}
