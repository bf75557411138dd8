/*
 * Fetches a kit's top leaderboard rows over HTTP on a background thread and turns the JSON reply
 * into bounded, validated entries. fetch starts a daemon thread that runs load, which checks the
 * kit, builds the query, reads at most MAX_BODY chars and hands the text to parseTop; the callback
 * then receives the result on that same thread. A null result means the request or parse failed,
 * while an empty list means the server answered 400 or 404 or sent no rows. string and number read
 * one row field each and fall back to defaults instead of throwing.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

final class LegacyLeaderboard {
    private static final String BASE_URL = LegacyConfig.apiBase("https://leaderboard.example");
    /**
     * Upper bound in chars on the reply body, enforced both while reading and again in parseTop.
     */
    private static final int MAX_BODY = 256 * 1024;
    private LegacyLeaderboard() { }

    static void fetch(final String kit, final int limit, final Consumer<List<Entry>> callback) {
        // The callback runs on this worker thread, not the caller's, and may receive null; the
        // daemon flag keeps this thread from holding the JVM open.
        Thread thread = new Thread(() -> callback.accept(load(kit, limit)), "welmebex-legacy-leaderboard");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null for a null or oversized body, more than 50 rows, or any runtime failure such as
     * malformed JSON or a non-object root; a missing or non-array "top" yields an empty list.
     */
    static List<Entry> parseTop(String body) {
        if (body == null || body.length() > MAX_BODY) return null;
        try {
            JsonObject object = new JsonParser().parse(body).getAsJsonObject();
            JsonArray top = object.has("top") && object.get("top").isJsonArray() ? object.getAsJsonArray("top") : new JsonArray();
            if (top.size() > 50) return null;
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : top) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String name = string(row, "player_name");
                // A missing or non-string name comes back as "" from string(), which fails this
                // pattern, so that row is skipped.
                if (!name.matches("[A-Za-z0-9_]{1,16}")) continue;
                entries.add(new Entry(name, number(row, "elo", 0, 10_000_000), number(row, "wins", 0, 1_000_000), number(row, "losses", 0, 1_000_000)));
            }
            return Collections.unmodifiableList(entries);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static List<Entry> load(String kit, int limit) {
        // Rejects the kit before any network work, so an unusable kit costs no request.
        if (kit == null || (!"overall".equals(kit) && !kit.matches("[a-z0-9_-]{1,24}"))) return null;
        HttpURLConnection connection = null;
        try {
            // Clamps the row count into 1..50, e.g. 0 becomes 1 and 200 becomes 50.
            int boundedLimit = Math.max(1, Math.min(50, limit));
            String encodedKit = URLEncoder.encode(kit, "UTF-8");
            connection = (HttpURLConnection) new URL(BASE_URL + "/api/top?mode=" + encodedKit + "&limit=" + boundedLimit).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // These statuses are read as "no data for this kit" and give an empty list, while
            // every other non-200 status gives null.
            if (status == 400 || status == 404) return Collections.emptyList();
            if (status != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[2048];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                    // Stops as soon as the accumulated text passes MAX_BODY, so an oversized reply
                    // is never fully buffered.
                    if (body.length() > MAX_BODY) return null;
                }
            }
            return parseTop(body.toString());
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every exit path, including the early returns and the exception path.
            if (connection != null) connection.disconnect();
        }
    }

    private static String string(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Rounds and clamps the field into min..max, e.g. 1234.6 gives 1235, -5 with min 0 gives 0,
     * and 2e7 for elo gives 10_000_000; a missing, non-numeric, NaN or infinite value gives min.
     */
    private static int number(JsonObject object, String key, int min, int max) {
        try {
            if (!object.has(key) || !object.get(key).isJsonPrimitive()) return min;
            double value = object.get(key).getAsDouble();
            if (Double.isNaN(value) || Double.isInfinite(value)) return min;
            // The clamp keeps the long from Math.round inside int range before the cast.
            return (int) Math.max(min, Math.min(max, Math.round(value)));
        } catch (RuntimeException ignored) {
            return min;
        }
    }

    static final class Entry {
        final String name;
        final int elo;
        final int wins;
        final int losses;

        Entry(String name, int elo, int wins, int losses) {
            this.name = name;
            this.elo = elo;
            this.wins = wins;
            this.losses = losses;
        }
    }
}
