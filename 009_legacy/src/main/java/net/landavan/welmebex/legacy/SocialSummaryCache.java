/*
 * Keeps a per-player map of clan tag, clan colour and relation for the UUIDs in the client's
 * player list, refreshed from an HTTP summary endpoint. tick is polled repeatedly; it resets on
 * disconnect or player change and starts at most one background fetch every 5 seconds. The single
 * worker thread does the fetch and parse and then swaps in a new immutable map. A generation
 * counter and the owner UUID are checked before the swap, so results for a previous session are
 * dropped. tag, clanColor and relation read the current map from any thread.
 */
package net.landavan.welmebex.legacy;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1600;
import net.minecraft.class_2346;

public final class SocialSummaryCache {
    /**
     * One daemon worker keeps fetches serialized and does not keep the JVM alive on exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "welmebex-legacy-social");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a fetch is queued or running. tick sets it and the worker clears it in finally,
     * so at most one fetch is ever in flight.
     */
    private static final AtomicBoolean PENDING = new AtomicBoolean();
    /**
     * Bumped on every reset; a worker captures it before starting and discards its result if it
     * has changed.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Replaced whole, never mutated, so readers see either the old or the new map.
     */
    private static volatile Map<UUID, Info> entries = Collections.emptyMap();
    private static volatile UUID owner;
    /**
     * Earliest time in milliseconds for the next fetch; read and written only by tick.
     */
    private static long nextRequest;

    private SocialSummaryCache() {}

    public static void tick() {
        class_1600 mc = class_1600.method_2965();
        // Resets only when an owner was set, so repeated ticks while disconnected do not keep
        // bumping the generation.
        if (mc.field_10310 == null || mc.field_3803 == null || mc.method_2960() == null) {
            if (owner != null) {
                GENERATION.incrementAndGet();
                owner = null;
                entries = Collections.emptyMap();
                nextRequest = 0;
            }
            return;
        }

        UUID self = mc.field_10310.method_6099();
        // A different own UUID clears the cache and sets nextRequest to 0 so the new player's data
        // is fetched on this same tick.
        if (!self.equals(owner)) {
            GENERATION.incrementAndGet();
            owner = self;
            entries = Collections.emptyMap();
            nextRequest = 0;
        }
        long now = System.currentTimeMillis();
        // The time check comes first so a throttled tick never takes the flag. If a fetch is still
        // pending, nextRequest is not advanced, so the next tick tries again.
        if (now < nextRequest || !PENDING.compareAndSet(false, true)) return;
        nextRequest = now + 5000;

        List<UUID> players = new ArrayList<UUID>();
        for (class_2346 e : mc.method_2960().method_9656()) {
            if (e.method_9671() == null || e.method_9671().getId() == null) continue;
            UUID id = e.method_9671().getId();
            // Only version-4 (random) UUIDs are sent; entries without a profile or id, and other
            // versions such as name-based version 3, are skipped.
            if (id.version() == 4) players.add(id);
        }
        final long generation = GENERATION.get();
        WORKER.execute(new Runnable() {
            public void run() {
                try {
                    Map<UUID, Info> updated = new HashMap<UUID, Info>();
                    // Batches of at most 256 per request: 600 players give requests for 0-256,
                    // 256-512 and 512-600. One failing batch throws and discards the whole update.
                    for (int start = 0; start < players.size(); start += 256) {
                        int end = Math.min(start + 256, players.size());
                        updated.putAll(fetch(self, players.subList(start, end)));
                    }
                    // Drops the result if a reset or player change happened while the fetch ran.
                    if (generation == GENERATION.get() && self.equals(owner)) {
                        entries = Collections.unmodifiableMap(updated);
                    }
                } catch (Exception ignored) {
                    // Best-effort; the previous entries stay in place.
                } finally {
                    PENDING.set(false);
                }
            }
        });
    }

    /**
     * UUIDs are joined with commas and URL-encoded as one query value. Connect and read timeouts
     * are 5 and 6 seconds. Any status other than 200, a network error or a bad body throws.
     */
    static Map<UUID, Info> fetch(UUID self, List<UUID> players) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (UUID uuid : players) {
            if (joined.length() > 0) joined.append(',');
            joined.append(uuid);
        }
        String url = LegacyConfig.apiBase("https://ranked.example") + "/api/social/summary?uuids="
                + URLEncoder.encode(joined.toString(), "UTF-8") + "&self_uuid=" + self;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(6000);
        try {
            if (c.getResponseCode() != 200) throw new IllegalStateException("summary unavailable");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                return parse(new JsonParser().parse(r).getAsJsonObject(), players);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Throws unless `success` is true and `players` is an object. Keys that are not valid UUIDs
     * throw IllegalArgumentException from UUID.fromString and are skipped. Keys not in the
     * requested list and non-object values are also skipped.
     */
    static Map<UUID, Info> parse(JsonObject root, List<UUID> requested) {
        if (!root.has("success") || !root.get("success").getAsBoolean() ||
                !root.has("players") || !root.get("players").isJsonObject()) {
            throw new IllegalStateException("invalid summary");
        }

        Set<UUID> allowed = new HashSet<UUID>(requested);
        Map<UUID, Info> out = new HashMap<UUID, Info>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("players").entrySet()) {
            try {
                UUID uuid = UUID.fromString(e.getKey());
                if (!allowed.contains(uuid) || !e.getValue().isJsonObject()) continue;
                JsonObject p = e.getValue().getAsJsonObject();
                String relation = str(p, "relation");
                String tag = "", color = "";
                if (p.has("clan") && p.get("clan").isJsonObject()) {
                    JsonObject clan = p.getAsJsonObject("clan");
                    tag = str(clan, "tag");
                    color = str(clan, "color_hex");
                }
                // Tags must be 1-16 letters, digits, underscores or hyphens; anything else is
                // blanked so formatTag renders nothing. The colour is stored unchecked and
                // validated later in colorCode.
                if (!tag.matches("[A-Za-z0-9_-]{1,16}")) tag = "";
                out.put(uuid, new Info(tag, color, relation));
            } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    /**
     * Missing keys and non-primitive values both come back as "".
     */
    private static String str(JsonObject p, String key) {
        return p.has(key) && p.get(key).isJsonPrimitive() ? p.get(key).getAsString() : "";
    }

    public static String tag(UUID uuid) { return formatTag(entries.get(uuid)); }

    /**
     * Tag "ABC" with colour "#FF0000" yields "§4[ABC] §r". A missing entry or an empty tag yields
     * "".
     */
    static String formatTag(Info info) {
        return info != null && !info.tag.isEmpty()
                ? colorCode(info.color) + "[" + info.tag + "] \u00a7r" : "";
    }

    /**
     * Maps a #RRGGBB colour to the nearest of the 16 palette entries by squared RGB distance.
     * Invalid input gives "§7". For #FF0000, entry 4 (0xAA0000) has distance 85² = 7225 and beats
     * entry 12 (0xFF5555) at 14450, giving "§4". On a tie the earlier index wins because the
     * comparison is strict.
     */
    private static String colorCode(String hex) {
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return "\u00a77";
        int rgb = Integer.parseInt(hex.substring(1), 16);
        int[] palette = {0, 170, 0xAA00, 0xAAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
        String codes = "0123456789abcdef";
        int best = 7, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((rgb >> 16) & 255) - ((palette[i] >> 16) & 255);
            int dg = ((rgb >> 8) & 255) - ((palette[i] >> 8) & 255);
            int db = (rgb & 255) - (palette[i] & 255);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return "\u00a7" + codes.charAt(best);
    }

    /**
     * Returns the stored colour string as received, without the hex check colorCode applies.
     */
    public static String clanColor(UUID uuid) {
        Info info = entries.get(uuid);
        return info == null ? "" : info.color;
    }

    public static String relation(UUID uuid) {
        Info info = entries.get(uuid);
        return info == null ? "" : info.relation;
    }

    static final class Info {
        final String tag, color, relation;
        Info(String tag, String color, String relation) {
            this.tag = tag; this.color = color; this.relation = relation;
        }
    }
}
