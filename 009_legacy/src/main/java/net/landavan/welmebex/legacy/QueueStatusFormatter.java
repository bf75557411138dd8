/*
 * Builds the in-queue status line from elapsed seconds and a mode label.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;

final class QueueStatusFormatter {
    private QueueStatusFormatter() {}

    static String searching(String modes, long startedAtMillis, long nowMillis) {
        // A negative start time shows no elapsed time.
        long elapsed = startedAtMillis < 0L ? 0L : Math.max(0L, nowMillis - startedAtMillis) / 1000L;
        long hours = elapsed / 3600L;
        long minutes = (elapsed / 60L) % 60L;
        long seconds = elapsed % 60L;
        // For example, 3725 s gives "1:02:05". Under an hour, minutes are not wrapped, so 125 s
        // gives "2:05".
        String time = hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%d:%02d", elapsed / 60L, seconds);
        // A null or blank modes string shows as "queue".
        String label = modes == null || modes.trim().isEmpty() ? "queue" : modes.trim();
        return "Searching " + time + " | " + label;
    }
}
