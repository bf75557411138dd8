/*
 * Keeps an insertion-ordered set of player UUIDs tagged for a debug outline, behind a global flag
 * that starts off. shouldGlow needs both the flag and a tag. Turning the flag off empties the set,
 * so tags must be added again after re-enabling.
 */
package net.landavan.welmebex.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class DebugGlowManager {
    public static final String DEBUG_COLOR_HEX = "#00f5ff";

    /**
     * The synchronized wrapper makes each single call thread-safe without extra locking.
     */
    private static final Set<UUID> DEBUG_GLOW = Collections.synchronizedSet(new LinkedHashSet<>());
    // Disabled by default; with the flag off nothing glows, even for tagged players.
    private static volatile boolean enabled = false;

    private DebugGlowManager() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Enables/disables the global outline. Disabling also clears every tagged player. */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            DEBUG_GLOW.clear();
        }
    }

    /**
     * Returns false for null or an already tagged UUID, and true only when the UUID is newly
     * added.
     */
    public static boolean add(UUID uuid) {
        if (uuid == null) {
            return false;
        }

        return DEBUG_GLOW.add(uuid);
    }

    public static boolean remove(UUID uuid) {
        return uuid != null && DEBUG_GLOW.remove(uuid);
    }

    public static void clear() {
        DEBUG_GLOW.clear();
    }

    public static boolean shouldGlow(UUID uuid) {
        return enabled && uuid != null && DEBUG_GLOW.contains(uuid);
    }

    public static int size() {
        return DEBUG_GLOW.size();
    }
}
