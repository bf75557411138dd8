package net.landavan.welmebex.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Players that glow with a forced colour (ARGB with full alpha), read by the entity glow override. */
public final class GlowColorStore {
    private static final Map<UUID, Integer> GLOWS = new ConcurrentHashMap<>();

    private GlowColorStore() {
    }

    public static boolean hasGlow(UUID uuid) {
        return uuid != null && GLOWS.containsKey(uuid);
    }

    /** Stores the colour (ARGB with full alpha) this player glows with; 0 removes it. */
    public static void set(UUID uuid, int argb) {
        if (uuid == null) {
            return;
        }
        if (argb == 0) {
            GLOWS.remove(uuid);
        } else {
            GLOWS.put(uuid, argb);
        }
    }

    /** The colour for this player, or null when none is stored. */
    public static Integer getGlow(UUID uuid) {
        return uuid == null ? null : GLOWS.get(uuid);
    }
}
