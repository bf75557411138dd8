/*
 * Turns the queue summary JSON, a boolean queue_open and a numeric total, into an immutable value,
 * falling back to an unknown state when either field is missing or mistyped. The value then yields
 * a display label and color.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

final class QueueOverview {
    private static final int MAX_TOTAL = 100_000;

    final boolean known;
    final boolean open;
    final int total;

    private QueueOverview(boolean known, boolean open, int total) {
        this.known = known;
        this.open = open;
        this.total = total;
    }

    static QueueOverview unknown() {
        return new QueueOverview(false, false, 0);
    }

    static QueueOverview parse(JsonObject root) {
        if (root == null || !root.has("queue_open") || !root.has("total")
                || !root.get("queue_open").isJsonPrimitive()
                || !root.get("queue_open").getAsJsonPrimitive().isBoolean()
                || !root.get("total").isJsonPrimitive()
                || !root.get("total").getAsJsonPrimitive().isNumber()) return unknown();
        try {
            long count = root.get("total").getAsLong();
            // The count is clamped to 0..MAX_TOTAL: -5 becomes 0 and 250000 becomes 100000.
            int bounded = (int) Math.max(0L, Math.min(MAX_TOTAL, count));
            return new QueueOverview(true, root.get("queue_open").getAsBoolean(), bounded);
        } catch (RuntimeException ignored) {
            return unknown();
        }
    }

    /**
     * fresh = false forces "QUEUE ?" even for a known value; otherwise closed gives "CLOSED" and
     * open gives, for example, "12 QUEUED".
     */
    String label(boolean fresh) {
        if (!fresh || !known) return "QUEUE ?";
        if (!open) return "CLOSED";
        return total + " QUEUED";
    }

    /**
     * Picks one color for unknown or stale data, one for an open queue and one for a closed queue,
     * following the same cases as label.
     */
    int color(boolean fresh) {
        if (!fresh || !known) return 0xFFAAAAAA;
        return open ? 0xFF55FF55 : 0xFFFF5555;
    }
}
