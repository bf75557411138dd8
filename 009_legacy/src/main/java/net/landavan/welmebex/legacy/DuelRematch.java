/*
 * Remembers the last opponent and kit for a rematch, tied by identity to the session object that
 * recorded them. target and kit return null when asked about any other session.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

/** Keeps the rematch target and kit for one active session. */
final class DuelRematch {
    private Object session;
    private String target;
    private String kit;

    void remember(Object owner, String player, String mode) {
        // Invalid input, including the kit "all", is ignored and leaves the values remembered
        // before in place.
        if (owner == null || player == null || !player.matches("[A-Za-z0-9_]{1,16}")
                || mode == null || !mode.matches("[a-z0-9_-]{1,24}") || "all".equals(mode)) return;
        session = owner;
        target = player;
        kit = mode;
    }

    void rememberMatch(Object owner, JsonObject match) {
        if (match == null || !match.has("opponent") || !match.get("opponent").isJsonObject()) return;
        final JsonObject opponent = match.getAsJsonObject("opponent");
        final String player = text(opponent, "name");
        String mode = text(match, "kit");
        // The kit field wins, and gamemode is used only when kit is missing or empty.
        if (mode.isEmpty()) mode = text(match, "gamemode");
        remember(owner, player, mode);
    }

    String target(Object activeSession) {
        return session != null && session == activeSession ? target : null;
    }

    String kit(Object activeSession) { return target(activeSession) == null ? null : kit; }

    private static String text(JsonObject value, String key) {
        try {
            return value.has(key) && value.get(key).isJsonPrimitive() ? value.get(key).getAsString() : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }
}
