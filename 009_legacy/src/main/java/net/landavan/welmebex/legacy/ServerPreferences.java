/*
 * Parses a server-list reply into Server rows plus the delay, in seconds, before an unfavored
 * server is used. validMode is also called by QueueTransport.setServerPreference and holds the
 * accepted preference values. Rows with a bad id, a repeated id or an unknown mode are skipped,
 * and optional fields fall back to defaults when their JSON types are wrong, so one bad row never
 * fails the list.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ServerPreferences {
    private ServerPreferences() {}

    static Result parse(JsonObject root) {
        // The whole list is rejected when success is not true, servers is missing or not an array,
        // or it holds more than 512 entries.
        if (root == null || !root.has("success") || !root.get("success").getAsBoolean()
                || !root.has("servers") || !root.get("servers").isJsonArray()
                || root.getAsJsonArray("servers").size() > 512) {
            throw new IllegalArgumentException("Invalid server list");
        }
        List<Server> servers = new ArrayList<Server>();
        Set<String> ids = new HashSet<String>();
        for (JsonElement element : root.getAsJsonArray("servers")) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            String id = text(value, "id"), mode = text(value, "mode");
            // The id is recorded before the mode check, so an id whose first entry has an invalid
            // mode still blocks later entries with the same id; for valid duplicates the first
            // entry wins.
            if (id.length() > 128 || !id.matches("[a-z0-9]+(?:-[a-z0-9]+)*") || !ids.add(id)
                    || !validMode(mode)) continue;
            String name = SocialManager.safeText(text(value, "name"), 64);
            String location = SocialManager.safeText(text(value, "city"), 40);
            String country = SocialManager.safeText(text(value, "country"), 8);
            // City "Berlin" with country "DE" gives "Berlin, DE"; either part alone is used
            // unchanged, and both empty give "".
            if (!location.isEmpty() && !country.isEmpty()) location += ", ";
            location += country;
            boolean online = false; int waiting = 0;
            try {
                // Both reads share one try, so a malformed online value also leaves waiting at 0;
                // negative waiting counts clamp to 0.
                if (value.has("online")) online = value.get("online").getAsBoolean();
                if (value.has("waiting")) waiting = Math.max(0, value.get("waiting").getAsInt());
            } catch (RuntimeException ignored) {}
            // A server with no usable name is shown by its id.
            servers.add(new Server(id, name.isEmpty() ? id : name, location, mode, online, waiting));
        }
        int delay = 60;
        // Defaults to 60 and clamps to 0 to 3600, so 5000 becomes 3600 and -5 becomes 0; a
        // non-numeric value keeps 60.
        try { if (root.has("unfavored_after_s")) delay = Math.max(0, Math.min(3600, root.get("unfavored_after_s").getAsInt())); }
        catch (RuntimeException ignored) {}
        return new Result(Collections.unmodifiableList(servers), delay);
    }

    static boolean validMode(String mode) {
        // Only these three exact lowercase strings pass; null fails.
        return "normal".equals(mode) || "unfavored".equals(mode) || "disabled".equals(mode);
    }

    private static String text(JsonObject object, String key) {
        // Numeric and boolean primitives come back as their string form; anything non-primitive or
        // failing gives "".
        try { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    static final class Server {
        final String id, name, location, mode; final boolean online; final int waiting;
        Server(String id, String name, String location, String mode, boolean online, int waiting) {
            this.id = id; this.name = name; this.location = location; this.mode = mode;
            this.online = online; this.waiting = waiting;
        }
    }

    static final class Result {
        final List<Server> servers; final int delay;
        Result(List<Server> servers, int delay) { this.servers = servers; this.delay = delay; }
    }
}
