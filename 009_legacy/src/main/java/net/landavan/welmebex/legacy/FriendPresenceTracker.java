/*
 * Tracks which friends are online from a friends-list JSON response and reports who changed state
 * between accepted responses. updateTransitions validates the whole response, builds fresh UUID,
 * name and server maps, and diffs them against the previous snapshot before replacing it. status
 * and server answer lookups by name, ignoring case, from the latest snapshot and treat it as
 * unknown once it is 135 seconds old. update is a convenience view over updateTransitions that
 * keeps only friends who came online. reset drops all state, so the next accepted response again
 * yields no transitions.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class FriendPresenceTracker {
    /**
     * One friend whose online flag differs from the previous accepted snapshot; online holds the
     * new state.
     */
    static final class Transition {
        final String name;
        final boolean online;

        Transition(String name, boolean online) {
            this.name = name;
            this.online = online;
        }
    }

    /**
     * Null until the first accepted response and again after reset; while it is null, no
     * transitions are produced.
     */
    private Map<UUID, Boolean> previous;
    private Map<String, Boolean> byName = Collections.emptyMap();
    private Map<String, String> serverByName = Collections.emptyMap();
    /**
     * Wall-clock millis of the last accepted response; 0 means none, which status reports as
     * unknown.
     */
    private long updatedAt;

    void reset() {
        previous = null;
        byName = Collections.emptyMap();
        serverByName = Collections.emptyMap();
        updatedAt = 0L;
    }

    /**
     * Returns null when there is no snapshot, when now is before the snapshot time, or when now is
     * 135000 ms or more after it; for example, updated at 1000 and asked at 136000 gives null.
     * Otherwise it looks the name up in lowercase, so an unlisted name also gives null.
     */
    Boolean status(String name, long now) {
        if (name == null || updatedAt == 0L || now < updatedAt || now - updatedAt >= 135000L) {
            return null;
        }
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    String server(String name, long now) {
        // A server is reported only for a friend known to be online from a fresh snapshot;
        // otherwise the result is an empty string, never null.
        if (!Boolean.TRUE.equals(status(name, now))) {
            return "";
        }
        String server = serverByName.get(name.toLowerCase(Locale.ROOT));
        return server == null ? "" : server;
    }

    /**
     * Names of friends who went from offline to online since the last accepted response, in the
     * case-insensitive order of updateTransitions.
     */
    List<String> update(JsonObject response) {
        List<String> online = new ArrayList<>();
        for (Transition transition : updateTransitions(response)) {
            if (transition.online) {
                online.add(transition.name);
            }
        }
        return online;
    }

    List<Transition> updateTransitions(JsonObject response) {
        // Any failed check rejects the whole response: an empty list is returned and all state is
        // left as it was, so status keeps answering from the older snapshot until it ages out.
        if (response == null || !response.has("success") || !response.get("success").isJsonPrimitive()
                || !response.get("success").getAsJsonPrimitive().isBoolean() || !response.get("success").getAsBoolean()
                || !response.has("friends") || !response.get("friends").isJsonArray()
                || response.getAsJsonArray("friends").size() > 512) {
            return Collections.emptyList();
        }
        Map<UUID, Boolean> next = new HashMap<>();
        Map<UUID, String> names = new HashMap<>();
        Map<String, String> servers = new HashMap<>();
        try {
            for (JsonElement item : response.getAsJsonArray("friends")) {
                if (!item.isJsonObject()) { return Collections.emptyList(); }
                JsonObject entry = item.getAsJsonObject();
                if (!entry.has("uuid") || !entry.has("name") || !entry.has("online")
                        || !entry.get("online").isJsonPrimitive()
                        || !entry.get("online").getAsJsonPrimitive().isBoolean()) {
                    return Collections.emptyList();
                }
                UUID uuid = UUID.fromString(entry.get("uuid").getAsString());
                String name = entry.get("name").getAsString();
                // A bad name or a repeated UUID rejects the entire response, not just the one
                // entry.
                if (!name.matches("[A-Za-z0-9_]{1,16}") || next.containsKey(uuid)) {
                    return Collections.emptyList();
                }
                next.put(uuid, entry.get("online").getAsBoolean());
                names.put(uuid, name);
                JsonElement server = entry.get("server");
                if (server != null && server.isJsonPrimitive() && server.getAsJsonPrimitive().isString()) {
                    servers.put(name.toLowerCase(Locale.ROOT), server.getAsString());
                }
            }
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }

        List<Transition> changes = new ArrayList<>();
        // Only UUIDs present in both snapshots whose flag changed produce transitions; friends who
        // are new or gone produce none. For example, previous {A:false} and next {A:true, B:true}
        // give only A online.
        if (previous != null) {
            for (Map.Entry<UUID, Boolean> entry : next.entrySet()) {
                Boolean old = previous.get(entry.getKey());
                if (old != null && !old.equals(entry.getValue())) {
                    changes.add(new Transition(names.get(entry.getKey()), entry.getValue()));
                }
            }
        }
        Map<String, Boolean> current = new HashMap<>();
        for (Map.Entry<UUID, Boolean> entry : next.entrySet()) {
            current.put(names.get(entry.getKey()).toLowerCase(Locale.ROOT), entry.getValue());
        }
        previous = next;
        byName = Collections.unmodifiableMap(current);
        serverByName = Collections.unmodifiableMap(servers);
        // The timestamp comes from System.currentTimeMillis, so callers of status and server must
        // pass now from the same clock.
        updatedAt = System.currentTimeMillis();
        Collections.sort(changes, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));
        return changes;
    }
}
