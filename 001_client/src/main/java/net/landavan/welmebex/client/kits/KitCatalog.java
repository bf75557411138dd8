package net.landavan.welmebex.client.kits;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The server's kit list, fetched from {@code GET /api/v2/kits} and cached on disk.
 *
 * <p>Two fetch triggers:</p>
 * <ul>
 *   <li>{@link #refreshAsync}, throttled behind {@link #MIN_CHECK_MS} unless forced — 304 when unchanged;</li>
 *   <li>on demand, when a catalog version the snapshot does not know yet is
 *       reported ({@link #noteVersion}).</li>
 * </ul>
 */
public final class KitCatalog {

    /** One kit, as the server reports it. */
    public record Kit(int id, String key, String name, String category, String icon,
                      String description, int bestOf, int sortOrder, List<String> servers) {}

    public record Category(String id, String name, int sortOrder) {}

    /** An immutable view of the server's catalog at one version. */
    public record Snapshot(String version, List<Category> categories, List<Kit> kits) {
        public Optional<Kit> kit(String key) {
            for (Kit k : kits) {
                // Keys match case-insensitively and the first match wins, e.g. "SWORD" finds
                // "sword".
                if (k.key().equalsIgnoreCase(key)) return Optional.of(k);
            }
            return Optional.empty();
        }

        /**
         * All fallback kits have id 0, so kitById(0) returns "sword", the first one.
         */
        public Optional<Kit> kitById(int id) {
            for (Kit k : kits) {
                if (k.id() == id) return Optional.of(k);
            }
            return Optional.empty();
        }

        /** Kits under one category, already in display order; all kits for null or empty. */
        public List<Kit> kitsIn(String categoryId) {
            // Returns the snapshot's own list, not a copy.
            if (categoryId == null || categoryId.isEmpty()) return kits;
            List<Kit> out = new ArrayList<>();
            for (Kit k : kits) {
                // Category ids match case-sensitively, unlike kit keys.
                if (k.category().equals(categoryId)) out.add(k);
            }
            return out;
        }

        /** Categories in sort order, narrowed to the ones that actually have kits. */
        public List<Category> usedCategories() {
            List<Category> out = new ArrayList<>();
            for (Category c : categories) {
                // Calls kitsIn once per category, so cost grows with categories times kits.
                if (!kitsIn(c.id()).isEmpty()) out.add(c);
            }
            return out;
        }
    }

    /**
     * noteVersion uses the throttled path, so a new version reported within 45 seconds of the last
     * check is not fetched until a later call.
     */
    private static final long MIN_CHECK_MS = 45_000;

    private final Path cacheFile;
    private final Supplier<String> baseUrl;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Starts at the fallback so get() has a value before any load or fetch.
     */
    private volatile Snapshot snapshot = fallback();
    private volatile String etag = null;
    private volatile long lastCheck = 0L;
    private volatile boolean inFlight = false;

    public KitCatalog(Path cacheFile, Supplier<String> baseUrl) {
        this.cacheFile = cacheFile;
        this.baseUrl = baseUrl;
    }

    /** The snapshot currently in use. Never null. */
    public Snapshot get() { return snapshot; }

    public String version() { return snapshot.version(); }

    /** Display name for a kit key, or the key itself if unknown. */
    public String nameOf(String key) {
        return snapshot.kit(key).map(Kit::name).orElse(key);
    }

    /**
     * Read the last snapshot saved to disk. Best-effort: a missing or corrupt
     * file just keeps the built-in fallback.
     */
    public void loadFromDisk() {
        try {
            if (cacheFile == null || !Files.isRegularFile(cacheFile)) return;
            JsonObject saved = JsonParser.parseString(
                    Files.readString(cacheFile, StandardCharsets.UTF_8)).getAsJsonObject();
            Snapshot parsed = parse(saved.getAsJsonObject("catalog"));
            if (parsed != null && !parsed.kits().isEmpty()) {
                snapshot = parsed;
                // The stored etag is adopted only together with a usable snapshot.
                etag = saved.has("etag") && !saved.get("etag").isJsonNull()
                        ? saved.get("etag").getAsString() : null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fetch the catalog on a worker thread. {@code force} skips the throttle.
     * A failure changes nothing, so the current snapshot stays in place.
     */
    public void refreshAsync(boolean force) {
        long now = System.currentTimeMillis();
        // Only one fetch runs at a time. lastCheck is stamped when a fetch starts, so a failed
        // fetch also starts the 45 second wait.
        if (inFlight || (!force && now - lastCheck < MIN_CHECK_MS)) return;
        inFlight = true;
        lastCheck = now;
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrl.get() + "/api/v2/kits"))
                        .timeout(Duration.ofSeconds(6))
                        .GET();
                if (etag != null) request.header("If-None-Match", etag);
                HttpResponse<String> response = http.send(
                        request.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                    Snapshot parsed = parse(body);
                    // An unparsable or empty kit list leaves the previous snapshot and etag as
                    // they are.
                    if (parsed != null && !parsed.kits().isEmpty()) {
                        snapshot = parsed;
                        // The etag is replaced together with the snapshot. Without an ETag header
                        // it becomes null and the next request is unconditional.
                        etag = response.headers().firstValue("ETag").orElse(null);
                        // Called after etag is set, so the file pairs this body with its own etag.
                        save(body);
                    }
                }
                // 304 means what is already in use matches the server.
            } catch (Exception ignored) {
                // Keep the snapshot we already have.
            } finally {
                inFlight = false;
            }
        });
    }

    /** A catalog version was reported: fetch if it differs from the current one. */
    public void noteVersion(String serverVersion) {
        if (serverVersion == null || serverVersion.isEmpty()) return;
        // An unchanged version causes no request.
        if (serverVersion.equals(snapshot.version())) return;
        refreshAsync(false);
    }

    private void save(JsonObject catalog) {
        try {
            if (cacheFile == null) return;
            JsonObject out = new JsonObject();
            if (etag != null) out.addProperty("etag", etag);
            out.add("catalog", catalog);
            // The text goes to a temporary file first and replaces the cache only once fully
            // written, so a failed write leaves the old cache readable.
            Path tmp = cacheFile.resolveSibling(cacheFile.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    static Snapshot parse(JsonObject body) {
        // Null means "no usable catalog". Both callers keep the current snapshot on null.
        if (body == null || !body.has("kits") || !body.get("kits").isJsonArray()) return null;
        List<Category> categories = new ArrayList<>();
        if (body.has("categories") && body.get("categories").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("categories")) {
                // A non-object entry throws here and aborts the whole parse. Both callers catch
                // it.
                JsonObject c = e.getAsJsonObject();
                categories.add(new Category(str(c, "id", ""), str(c, "name", ""), num(c, "sort_order", 0)));
            }
        }
        // Stable sort: equal sort_order keeps server order.
        categories.sort((a, b) -> Integer.compare(a.sortOrder(), b.sortOrder()));

        List<Kit> kits = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("kits")) {
            JsonObject k = e.getAsJsonObject();
            List<String> servers = new ArrayList<>();
            if (k.has("servers") && k.get("servers").isJsonArray()) {
                for (JsonElement s : k.getAsJsonArray("servers")) servers.add(s.getAsString());
            }
            String key = str(k, "key", "");
            // Kits without a key are dropped, since lookups go by key.
            if (key.isEmpty()) continue;
            // Missing fields default to: name = key, id 0, best_of 1, sort_order 0.
            kits.add(new Kit(num(k, "id", 0), key, str(k, "name", key), str(k, "category", ""),
                    str(k, "icon", ""), str(k, "description", ""), num(k, "best_of", 1),
                    num(k, "sort_order", 0), Collections.unmodifiableList(servers)));
        }
        // List.sort is stable, so kits with equal sort_order keep the server's order.
        kits.sort((a, b) -> Integer.compare(a.sortOrder(), b.sortOrder()));
        return new Snapshot(str(body, "version", ""), Collections.unmodifiableList(categories),
                Collections.unmodifiableList(kits));
    }

    private static String str(JsonObject o, String key, String def) {
        // An explicit JSON null counts as missing and takes the default.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static int num(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    /** Used until a snapshot is loaded from disk or fetched. */
    static Snapshot fallback() {
        List<Category> cats = List.of(
                new Category("duels", "Duels", 10),
                new Category("uhc", "UHC", 20),
                new Category("survival", "Survival", 30));
        List<String> none = List.of();
        List<Kit> kits = List.of(
                new Kit(0, "sword", "Sword", "duels", "diamond_sword", "", 3, 10, none),
                new Kit(0, "axe", "Axe", "duels", "diamond_axe", "", 3, 20, none),
                new Kit(0, "pot", "Pot", "duels", "splash_potion", "", 3, 30, none),
                new Kit(0, "vanilla", "Vanilla", "duels", "golden_apple", "", 3, 40, none),
                new Kit(0, "uhc", "UHC", "uhc", "golden_apple", "", 1, 50, none),
                new Kit(0, "smp", "SMP", "survival", "iron_chestplate", "", 3, 60, none),
                new Kit(0, "nethop", "NethOP", "duels", "netherite_ingot", "", 3, 70, none),
                new Kit(0, "mace", "Mace", "duels", "mace", "", 3, 80, none));
        // "builtin" differs from any version the server reports, so the first noteVersion always
        // triggers a fetch.
        return new Snapshot("builtin", cats, kits);
    }
}
