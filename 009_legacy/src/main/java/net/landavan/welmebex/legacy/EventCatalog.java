/*
 * Fetches the active events over HTTP and turns each acceptable JSON entry into an immutable Event
 * with length-capped text. fetch handles the connection, the size cap and error wrapping, then
 * hands the parsed root to parse. parse rejects a malformed envelope outright but skips individual
 * bad entries. findJoinable checks a requested id against an already-fetched list, so only a live
 * event with a well-formed address is returned.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class EventCatalog {
    /**
     * Fields built by parse are never null, because missing JSON values become empty strings.
     * status is always "live" or "scheduled".
     */
    static final class Event {
        final String id;
        final String title;
        final String server;
        final String mode;
        final String description;
        final String chatMessage;
        final String address;
        final String starts;
        final String ends;
        final String status;

        Event(String id, String title, String server, String mode, String description,
              String chatMessage, String address, String starts, String ends, String status) {
            this.id = id;
            this.title = title;
            this.server = server;
            this.mode = mode;
            this.description = description;
            this.chatMessage = chatMessage;
            this.address = address;
            this.starts = starts;
            this.ends = ends;
            this.status = status;
        }

        /**
         * Scheduled events never count as joinable, whatever their address.
         */
        boolean joinable() {
            return "live".equals(status) && validAddress(address);
        }
    }

    static List<Event> fetch(String baseUrl) throws IOException {
        // Trailing slashes are stripped, so a base with or without "/" gives the same endpoint.
        URL endpoint = new URL(baseUrl.replaceAll("/+$", "") + "/api/events/active");
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", "WelmeBexLegacy/0.1");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Events unavailable");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[2048];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                    // The limit is checked after each 2048-char chunk, so up to one chunk past 256
                    // KiB can be buffered before the exception is thrown.
                    if (builder.length() > 256 * 1024) throw new IOException("Events response too large");
                }
                try {
                    // A non-object root throws from getAsJsonObject. That, and parse's
                    // IllegalArgumentException, are both rewrapped below as IOException.
                    JsonObject root = new JsonParser().parse(builder.toString()).getAsJsonObject();
                    return parse(root);
                } catch (RuntimeException ex) {
                    throw new IOException("Invalid events response", ex);
                }
            }
        } finally {
            // Runs on every exit, including the exceptions above.
            connection.disconnect();
        }
    }

    static List<Event> parse(JsonObject root) {
        // success must be a JSON boolean set to true. A string "true" is rejected.
        if (root == null || !root.has("success") || !root.get("success").isJsonPrimitive()
                || !root.get("success").getAsJsonPrimitive().isBoolean()
                || !root.get("success").getAsBoolean()
                || !root.has("events") || !root.get("events").isJsonArray()) {
            throw new IllegalArgumentException("Invalid events response");
        }
        JsonArray array = root.getAsJsonArray("events");
        // More than 256 entries rejects the whole response rather than truncating it.
        if (array.size() > 256) throw new IllegalArgumentException("Too many events");
        List<Event> result = new ArrayList<>();
        for (com.google.gson.JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String id = text(object, "id");
            String title = SocialManager.safeText(text(object, "title"), 80);
            // Status is lowercased, so "LIVE" is accepted as "live".
            String status = text(object, "status").toLowerCase(Locale.ROOT);
            // Entries are dropped, not fatal, when the id is not 1–64 letters, digits, underscores
            // or hyphens, when the cleaned title is empty, or when the status is anything other
            // than live or scheduled.
            if (!id.matches("[A-Za-z0-9_-]{1,64}") || title.isEmpty()
                    || (!"live".equals(status) && !"scheduled".equals(status))) continue;
            String mode = SocialManager.safeText(text(object, "mode"), 32);
            String category = SocialManager.safeText(text(object, "category"), 32);
            // Joins mode and category; mode "Duels" with category "Ranked" gives "Duels / Ranked",
            // and an empty mode leaves just the category. The joined text can exceed the
            // 32-character cap applied to each part.
            if (!category.isEmpty()) mode += (mode.isEmpty() ? category : " / " + category);
            String description = text(object, "short_message");
            // short_message is preferred; description is used only when it is missing or empty.
            if (description.isEmpty()) description = text(object, "description");
            result.add(new Event(id, title,
                    SocialManager.safeText(text(object, "server_name"), 64), mode,
                    SocialManager.safeText(description, 180),
                    SocialManager.safeText(text(object, "chat_message"), 180),
                    text(object, "join_ip"),
                    SocialManager.safeText(text(object, "starts_at"), 40),
                    SocialManager.safeText(text(object, "ends_at"), 40), status));
        }
        return Collections.unmodifiableList(result);
    }

    static Event findJoinable(List<Event> events, String id) {
        // An ill-formed id is refused before the scan. The first event with that id that is also
        // joinable wins.
        if (events == null || id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) return null;
        for (Event event : events) if (event.id.equals(id) && event.joinable()) return event;
        return null;
    }

    static boolean validAddress(String value) {
        // Allows 1–255 characters from letters, digits, dot, hyphen, colon, underscore and square
        // brackets. That covers host:port and bracketed address forms.
        return value != null && value.length() <= 255
                && value.matches("[A-Za-z0-9.\\-:_\\[\\]]{1,255}");
    }

    private static String text(JsonObject object, String key) {
        // Missing keys, JSON null and non-string primitives such as numbers all become "".
        com.google.gson.JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }
}
