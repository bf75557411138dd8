/*
 * Caches player stats by UUID, fetched over HTTP from a profile endpoint and a social-summary
 * endpoint, and hands them out either at once from memory or through callbacks once a background
 * fetch completes. Full profiles go from fetchAsync or fetchAsyncByQuery through doHttpFetch into
 * parseResponse, which merges several per-gamemode source arrays into one PlayerStats. Social
 * summaries go through requestSocialSummaries into applySocialSummary, which only patches clan and
 * relation on known entries or inserts placeholder rows tracked in summaryOnly. Caller threads and
 * the fetcher pool share the cache, the summary-only set, the failed-lookup timestamps that hold
 * back retries for five minutes, and the in-flight set with its pending callbacks, which folds
 * concurrent lookups of one UUID into one request. setLocalPlayerUuid must be called before social
 * summaries can be requested, and shutdown stops the pool.
 */
package net.landavan.welmebex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.landavan.welmebex.client.model.PlayerStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex");

    /**
     * Read on every request rather than once, so a change in what the supplier returns applies to
     * the next fetch without rebuilding the manager.
     */
    private final Supplier<String> baseUrlSupplier;

    // Cache expiry: 10 minutes
    private static final long CACHE_EXPIRY_MS = 10 * 60 * 1000L;
    // Failed-lookup cooldown: 5 minutes before retrying a UUID that previously returned nothing
    private static final long FAIL_COOLDOWN_MS = 5 * 60 * 1000L;
    /**
     * Static, so it is shared by every instance. Readers copy it into a local once per call so
     * that a concurrent setLocalPlayerUuid cannot make one request use two different values.
     */
    private static volatile UUID localPlayerUuid = null;

    // UUID -> PlayerStats (cache)
    private final ConcurrentHashMap<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    /**
     * UUIDs whose cache entry came only from a social summary: name "Unknown", empty gamemode
     * lists, only clan and relation filled. requestStats and requestStatsByName treat these as not
     * yet fetched, and a successful full fetch removes the mark.
     */
    private final Set<UUID> summaryOnly = ConcurrentHashMap.newKeySet();
    // UUID -> timestamp of last failed lookup (prevents hammering the API for invalid UUIDs)
    private final ConcurrentHashMap<UUID, Long> failedCache = new ConcurrentHashMap<>();
    // Tracks UUIDs currently being fetched to prevent duplicate in-flight requests
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    // UUID -> callbacks waiting on the in-flight fetch for that UUID (guarded by itself)
    private final ConcurrentHashMap<UUID, List<Consumer<PlayerStats>>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * Connect timeout is 5 seconds; each request adds its own overall timeout (6 s for summaries,
     * 10 s for profiles).
     */
    private final HttpClient httpClient;
    private final ExecutorService executor;

    public EloCacheManager() {
        this(() -> "https://api.example");
    }

    public EloCacheManager(Supplier<String> baseUrlSupplier) {
        this.baseUrlSupplier = baseUrlSupplier;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        // At most three lookups run at once and further ones queue. Threads are daemons, so queued
        // or running fetches never keep the JVM alive on exit.
        this.executor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "Welmebex-Fetcher");
            t.setDaemon(true);
            return t;
        });
    }

    public static void setLocalPlayerUuid(UUID uuid) {
        localPlayerUuid = uuid;
    }

    // -------------------------------------------------------------------------
    // Public cache accessors
    // -------------------------------------------------------------------------

    /**
     * Returns cached stats and triggers a background refresh if the entry is expired.
     * CACHE_EXPIRY_MS (10 minutes) serves as the TTL for all cached data.
     */
    public PlayerStats getCached(UUID uuid) {
        PlayerStats stats = cache.get(uuid);
        if (stats != null && !stats.isExpired(CACHE_EXPIRY_MS)) {
            return stats;
        }
        // Entry is expired — trigger a background refresh, keep returning the old value meanwhile
        if (stats != null) {
            // The stale entry is still returned below; the refresh replaces it in the cache later,
            // and repeated calls during that time are folded into the one in-flight fetch.
            refetchIfStale(uuid);
        }
        return stats;
    }

    /**
     * Gets whatever is in the cache, even if expired, and refreshes expired entries in the background.
     */
    public PlayerStats getStale(UUID uuid) {
        PlayerStats stats = cache.get(uuid);
        if (stats != null) {
            // refetchIfStale checks the expiry itself, so for a fresh entry this starts nothing
            // and getStale behaves like a plain lookup.
            refetchIfStale(uuid);
        }
        return stats;
    }

    private void refetchIfStale(UUID uuid) {
        // Reads the cache again instead of taking the caller's value. No failure cooldown is
        // consulted here, so an expired entry is refreshed even if its UUID failed recently.
        PlayerStats stats = cache.get(uuid);
        if (stats != null && stats.isExpired(CACHE_EXPIRY_MS)) {
            // fetchAsync will handle the actual HTTP call and cache update
            fetchAsync(uuid, null);
        }
    }

    /**
     * Ensures a UUID is in the cache, starting a background fetch if needed.
     * Does nothing if already fully cached and not expired.
     */
    public void requestStats(UUID uuid) {
        // Only version 4 (random) UUIDs are looked up; other versions, such as name-based version
        // 3 ones, are skipped without a request or a failure record.
        if (uuid.version() != 4) return;
        PlayerStats stats = cache.get(uuid);
        // A summary-only entry counts as missing even when fresh, because it lacks the profile
        // data.
        if (stats != null && !summaryOnly.contains(uuid) && !stats.isExpired(CACHE_EXPIRY_MS)) return; // fresh in cache
        // Don't hammer the API for UUIDs that recently failed
        Long failedAt = failedCache.get(uuid);
        // Example: a failure recorded at time T blocks requests up to T + 299,999 ms; at exactly T
        // + 300,000 ms the difference is no longer below FAIL_COOLDOWN_MS and the fetch goes
        // ahead.
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAIL_COOLDOWN_MS) return;
        fetchAsync(uuid, null);
    }

    public void requestSocialSummaries(Collection<UUID> uuids) {
        UUID self = localPlayerUuid;
        // Nothing is sent without a known local player, since the endpoint is always given
        // self_uuid.
        if (self == null || uuids == null || uuids.isEmpty()) return;

        // A LinkedHashSet drops duplicates while keeping the caller's order, and the local player,
        // nulls and non-version-4 UUIDs are left out. If nothing remains, no request is made.
        LinkedHashSet<UUID> targets = new LinkedHashSet<>();
        for (UUID uuid : uuids) {
            if (uuid == null || uuid.version() != 4 || uuid.equals(self)) continue;
            targets.add(uuid);
        }
        if (targets.isEmpty()) return;

        // Runs on the shared fetcher pool but outside the in-flight tracking, so overlapping calls
        // for the same players each send their own request.
        CompletableFuture.runAsync(() -> {
            try {
                StringBuilder joined = new StringBuilder();
                for (UUID uuid : targets) {
                    if (!joined.isEmpty()) joined.append(',');
                    joined.append(uuid);
                }
                // The UUIDs are joined with commas and then encoded as one value, so each comma
                // travels as %2C; two targets give a single uuids parameter holding both.
                String url = baseUrlSupplier.get() + "/api/social/summary?uuids="
                        + URLEncoder.encode(joined.toString(), StandardCharsets.UTF_8)
                        + "&self_uuid=" + URLEncoder.encode(self.toString(), StandardCharsets.UTF_8);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(6))
                        .header("User-Agent", "WelmebexMod/1.0")
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 only logs; cache entries and failure records stay as
                // they were.
                if (response.statusCode() == 200) {
                    applySocialSummary(response.body());
                } else {
                    LOGGER.warn("[Welmebex] Social summary returned {} for {} targets", response.statusCode(), targets.size());
                }
            } catch (Exception e) {
                LOGGER.warn("[Welmebex] Failed to fetch social summary: {}", e.getMessage());
            }
        }, executor);
    }

    /**
     * Request stats by username, checks cache by name first before hitting the API.
     */
    public void requestStatsByName(String name, Consumer<PlayerStats> callback) {
        // Check by name across full profiles first (summary-only rows are missing ranks/stats).
        for (Map.Entry<UUID, PlayerStats> entry : cache.entrySet()) {
            PlayerStats stats = entry.getValue();
            // Linear scan over the whole cache, matching case-insensitively. Summary-only rows are
            // skipped since their name is "Unknown" and they carry no ranks, and expired rows are
            // skipped so a hit is always fresh. On a hit the callback runs on the calling thread.
            if (!summaryOnly.contains(entry.getKey())
                    && stats.getName().equalsIgnoreCase(name) && !stats.isExpired(CACHE_EXPIRY_MS)) {
                if (callback != null) callback.accept(stats);
                return;
            }
        }
        // Not in cache — fetch by name
        fetchAsyncByQuery(name, callback);
    }

    /**
     * Request stats and optionally run a callback when data is available.
     * Returns an already-cached value immediately if present.
     */
    public void requestStats(UUID uuid, Consumer<PlayerStats> callback) {
        // Rejected UUIDs answer the callback with null at once on the calling thread instead of
        // staying silent, so every callback gets exactly one answer.
        if (uuid.version() != 4) {
            if (callback != null) callback.accept(null);
            return;
        }
        // getCached also returns expired entries (and starts their refresh), so an expired full
        // profile answers the callback immediately with the old data.
        PlayerStats cached = getCached(uuid);
        if (cached != null && !summaryOnly.contains(uuid)) {
            if (callback != null) callback.accept(cached);
            return;
        }
        // Don't hammer the API for UUIDs that recently failed
        Long failedAt = failedCache.get(uuid);
        // Inside the cooldown the callback gets null at once, the same answer a failed fetch would
        // give.
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAIL_COOLDOWN_MS) {
            if (callback != null) callback.accept(null);
            return;
        }
        // The callback then runs on whichever thread completes the fetch, usually a fetcher
        // thread, not the caller's.
        fetchAsync(uuid, callback);
    }

    public void clearCache() {
        // inFlight and pendingCallbacks are left alone, so fetches already running still finish,
        // answer their callbacks and write their results into the emptied cache.
        cache.clear();
        failedCache.clear();
        summaryOnly.clear();
    }

    public void shutdown() {
        // Interrupts running fetches and discards queued ones. Submitting new work afterwards
        // makes the executor throw RejectedExecutionException, so the manager cannot be reused
        // after this.
        executor.shutdownNow();
    }

    // -------------------------------------------------------------------------
    // Async fetch logic
    // -------------------------------------------------------------------------

    private void fetchAsync(UUID uuid, Consumer<PlayerStats> callback) {
        // If this UUID is already being fetched, skip the duplicate request; its callback waits
        // for the running fetch
        synchronized (pendingCallbacks) {
            // Registration and the in-flight check share one lock with the completion step below.
            // A callback therefore either lands in the list that completion takes, or arrives
            // after inFlight was cleared and starts a fresh fetch; it cannot be added to a list
            // nobody will read.
            if (callback != null) pendingCallbacks.computeIfAbsent(uuid, k -> new ArrayList<>()).add(callback);
            if (!inFlight.add(uuid)) return;
        }
        // Exceptions are turned into null here, so the thenAccept stage always runs and always
        // releases the in-flight mark and the waiting callbacks.
        CompletableFuture.supplyAsync(() -> {
            try {
                String url = profileUrl(uuid.toString());
                return doHttpFetch(url);
            } catch (Exception e) {
                LOGGER.warn("[Welmebex] Failed to fetch stats for UUID {}: {}", uuid, e.getMessage());
                return null;
            }
        }, executor).thenAccept(stats -> {
            List<Consumer<PlayerStats>> callbacks;
            // Clearing the in-flight mark and taking the callback list under the lock keeps them
            // in step with the registration block above.
            synchronized (pendingCallbacks) {
                inFlight.remove(uuid);
                callbacks = pendingCallbacks.remove(uuid);
            }
            if (stats != null) {
                failedCache.remove(uuid);
                // Stored under the UUID the response reports. The failure record was already
                // removed under the requested UUID.
                cache.put(stats.getUuid(), stats);
                summaryOnly.remove(stats.getUuid());
                if (callbacks != null) for (Consumer<PlayerStats> cb : callbacks) cb.accept(stats);
            } else {
                // Cache the failure so we don't retry until the cooldown expires
                LOGGER.warn("[Welmebex] Caching failure for {} – will not retry for {} minutes", uuid, FAIL_COOLDOWN_MS / 60000);
                // Every null result counts as a failure: network errors, non-200 statuses,
                // success=false and unparseable bodies all start the five-minute cooldown.
                failedCache.put(uuid, System.currentTimeMillis());
                if (callbacks != null) for (Consumer<PlayerStats> cb : callbacks) cb.accept(null);
            }
        });
    }

    private void fetchAsyncByQuery(String query, Consumer<PlayerStats> callback) {
        // Not tracked in inFlight or failedCache: each call sends its own request, and a failed
        // name lookup can be retried right away. The cache is updated on the worker thread before
        // the callback runs.
        CompletableFuture.supplyAsync(() -> {
            try {
                String url = profileUrl(query);
                PlayerStats stats = doHttpFetch(url);
                if (stats != null) {
                    cache.put(stats.getUuid(), stats);
                    summaryOnly.remove(stats.getUuid());
                }
                return stats;
            } catch (Exception e) {
                LOGGER.warn("[Welmebex] Failed to fetch stats for '{}': {}", query, e.getMessage());
                return null;
            }
        }, executor).thenAccept(stats -> {
            // On failure the callback receives null, matching the UUID path.
            if (callback != null) callback.accept(stats);
        });
    }

    private String profileUrl(String query) {
        // The query, a UUID string or a player name, is URL-encoded, so a space becomes "+" and
        // other reserved characters are percent-escaped.
        String url = baseUrlSupplier.get() + "/api/profile?q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8);
        UUID self = localPlayerUuid;
        // self_uuid is added only once the local player is known; without it the request carries
        // just the query.
        if (self != null) {
            url += "&self_uuid=" + URLEncoder.encode(self.toString(), StandardCharsets.UTF_8);
        }
        return url;
    }

    private PlayerStats doHttpFetch(String url) throws Exception {
        // Ten-second total timeout per request, on top of the client's 5-second connect timeout.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "WelmebexMod/1.0")
                .GET()
                .build();
        
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 is parsed; every other status returns null below, which fetchAsync
        // records as a failure.
        if (response.statusCode() == 200) {
            try {
                return parseResponse(response.body());
            } catch (Exception e) {
                LOGGER.error("[Welmebex] Error parsing API response from {}: {}", url, e.getMessage(), e);
                throw e; // Re-throw to be caught by fetchAsync and cached as failure
            }
        }

        // The response body is logged so that errors reported by the server can be seen.
        LOGGER.warn("[Welmebex] API returned {} for URL: {}. Body: {}", response.statusCode(), url, response.body());
        return null;
    }

    private void applySocialSummary(String json) {
        // A malformed body or a non-object root throws here, and requestSocialSummaries catches
        // and logs it. A missing or false success flag, or a missing players object, leaves the
        // cache untouched.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!getBool(root, "success") || !root.has("players") || !root.get("players").isJsonObject()) return;

        JsonObject players = root.getAsJsonObject("players");
        for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
            try {
                // Keys may be dashed or 32-character undashed UUIDs; parseUuid handles both.
                // Unreadable keys and non-object values are skipped, and the per-entry try means
                // one bad entry cannot stop the rest.
                UUID uuid = parseUuid(entry.getKey());
                if (uuid == null || !entry.getValue().isJsonObject()) continue;
                JsonObject player = entry.getValue().getAsJsonObject();
                // A missing relation becomes "" and doubles as the fallback for the clan's own
                // relation.
                String relation = getStr(player, "relation", "");
                PlayerStats.ClanInfo clan = null;
                if (player.has("clan") && player.get("clan").isJsonObject()) {
                    JsonObject clanObj = player.getAsJsonObject("clan");
                    String tag = getStr(clanObj, "tag", null);
                    // A clan is kept only with a non-blank tag; the name falls back to the tag and
                    // the colour to a fixed hex default.
                    if (tag != null && !tag.isBlank()) {
                        clan = new PlayerStats.ClanInfo(
                                tag,
                                getStr(clanObj, "name", tag),
                                getStr(clanObj, "color_hex", "#ff7a00"),
                                getStr(clanObj, "relation", relation)
                        );
                    }
                }

                PlayerStats existing = cache.get(uuid);
                if (existing != null) {
                    // Rebuilt rather than mutated: every profile list and the name are copied
                    // over, the clan is replaced only when the summary carried one, and the
                    // relation only when it is non-blank, so a summary never erases fuller data.
                    cache.put(uuid, new PlayerStats(
                            existing.getUuid(),
                            existing.getName(),
                            existing.getGamemodes(),
                            existing.getMctiersGamemodes(),
                            existing.getPvptiersGamemodes(),
                            existing.getSubtiersGamemodes(),
                            existing.getMcpvpGamemodes(),
                            existing.getFlowpvpGamemodes(),
                            existing.getVisibleWelmebexGamemodes(),
                            clan != null ? clan : existing.getClan(),
                            (relation != null && !relation.isBlank()) ? relation : existing.getRelation()
                    ));
                    if (!summaryOnly.contains(uuid)) {
                        summaryOnly.remove(uuid);
                    }
                } else {
                    // New placeholder row with no gamemode data; summaryOnly marks it so
                    // requestStats still fetches the full profile.
                    cache.put(uuid, new PlayerStats(
                            uuid,
                            "Unknown",
                            List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                            clan,
                            relation
                    ));
                    summaryOnly.add(uuid);
                }
                // A summary for this player counts as a successful answer, so any failure cooldown
                // is lifted.
                failedCache.remove(uuid);
            } catch (Exception e) {
                LOGGER.warn("[Welmebex] Failed to apply social summary entry {}: {}", entry.getKey(), e.getMessage());
            }
        }
    }

    private PlayerStats parseResponse(String json) {
        try {
            // Any parsing exception in the body below is caught at the end and turned into null,
            // which fetchAsync records as a failure.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            if (!getBool(root, "success")) {
                LOGGER.warn("[Welmebex] API response success=false: {}", json);
                return null;
            }

            String uuidStr = getStr(root, "uuid", null);
            String name    = getStr(root, "name", "Unknown");

            if (uuidStr == null) {
                LOGGER.warn("[Welmebex] API response missing uuid: {}", json);
                return null;
            }

            // A malformed uuid string throws here and ends in the catch, returning null.
            UUID uuid = UUID.fromString(uuidStr);

            // Index each source array by lowercase gamemode key
            Map<String, JsonObject> customMap   = new LinkedHashMap<>();
            if (root.has("custom_stats") && root.get("custom_stats").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("custom_stats")) {
                    // A non-object element throws and aborts the whole parse, not just this row.
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    customMap.put(gm.toLowerCase(), o);
                }
            }

            Map<String, JsonObject> mctiersMap  = new LinkedHashMap<>();
            if (root.has("mctiers") && root.get("mctiers").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("mctiers")) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    mctiersMap.put(gm.toLowerCase(), o);
                }
            }

            Map<String, JsonObject> pvptiersMap = new LinkedHashMap<>();
            if (root.has("pvptiers") && root.get("pvptiers").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("pvptiers")) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    pvptiersMap.put(gm.toLowerCase(), o);
                }
            }

            Map<String, JsonObject> subtiersMap = new LinkedHashMap<>();
            if (root.has("subtiers") && root.get("subtiers").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("subtiers")) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    subtiersMap.put(gm.toLowerCase(), o);
                }
            }

            Map<String, JsonObject> mcpvpMap = new LinkedHashMap<>();
            if (root.has("mcpvp") && root.get("mcpvp").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("mcpvp")) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    mcpvpMap.put(gm.toLowerCase(), o);
                }
            }

            // Accept either a "pvphq" or a "flowpvp" array, preferring "pvphq"
            Map<String, JsonObject> flowpvpMap  = new LinkedHashMap<>();
            JsonArray flowArray = null;
            if (root.has("pvphq") && root.get("pvphq").isJsonArray()) {
                flowArray = root.getAsJsonArray("pvphq");
            } else if (root.has("flowpvp") && root.get("flowpvp").isJsonArray()) {
                flowArray = root.getAsJsonArray("flowpvp");
            }
            if (flowArray != null) {
                LOGGER.info("[Welmebex] Found {} pvphq/flowpvp entries for {}", flowArray.size(), name);
                for (JsonElement el : flowArray) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    flowpvpMap.put(gm.toLowerCase(), o);
                }
            } else {
                LOGGER.info("[Welmebex] No pvphq/flowpvp array in response for {}", name);
            }
            Map<String, JsonObject> visibleWelmebexMap = new LinkedHashMap<>();
            if (root.has("visible_welmebex") && root.get("visible_welmebex").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("visible_welmebex")) {
                    JsonObject o = el.getAsJsonObject();
                    String gm = PlayerStats.normalizeGamemode(getStr(o, "gamemode", "unknown"));
                    visibleWelmebexMap.put(gm.toLowerCase(), o);
                }
            }

            // Union of all gamemode keys in insertion order
            Set<String> allGamemodes = new LinkedHashSet<>();
            allGamemodes.addAll(customMap.keySet());
            allGamemodes.addAll(mctiersMap.keySet());
            allGamemodes.addAll(pvptiersMap.keySet());
            allGamemodes.addAll(subtiersMap.keySet());
            allGamemodes.addAll(mcpvpMap.keySet());
            allGamemodes.addAll(flowpvpMap.keySet());
            allGamemodes.addAll(visibleWelmebexMap.keySet());

            List<PlayerStats.GamemodeStats> gamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> mcGamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> pvpGamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> subGamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> mcpvpGamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> flowGamemodes = new ArrayList<>();
            List<PlayerStats.GamemodeStats> visibleWelmebexGamemodes = new ArrayList<>();

            for (String gm : allGamemodes) {
                JsonObject custom   = customMap.get(gm);
                JsonObject mctiers  = mctiersMap.get(gm);
                JsonObject pvptiers = pvptiersMap.get(gm);
                JsonObject subtiers = subtiersMap.get(gm);
                JsonObject mcpvp    = mcpvpMap.get(gm);
                JsonObject flowpvp  = flowpvpMap.get(gm);
                JsonObject visibleWelmebex = visibleWelmebexMap.get(gm);

                // The visible_welmebex row overrides internal values only when its rating_version
                // is exactly 2.
                boolean ratedV2 = visibleWelmebex != null && getInt(visibleWelmebex, "rating_version", 0) == 2;
                // Only HT/LT 1-5 labels count as a rank; provisional entries show as "Placement"
                String rankedTier = ratedV2 ? getStr(visibleWelmebex, "tier_label", "") : "";
                // Example: "HT3" or "LT5" is kept; "LT6", "" or a label on a non-v2 row becomes
                // null. A v2 row with provisional true shows "Placement" even when its label was
                // invalid.
                if (!rankedTier.matches("[HL]T[1-5]")) rankedTier = null;
                if (ratedV2 && visibleWelmebex.has("provisional")
                        && visibleWelmebex.get("provisional").isJsonPrimitive()
                        && visibleWelmebex.get("provisional").getAsBoolean()) {
                    rankedTier = "Placement";
                }

                // Only a positive custom elo counts; zero, negative or missing all become 0.
                int internalElo = custom != null && custom.has("elo") && custom.get("elo").getAsInt() > 0
                        ? custom.get("elo").getAsInt() : 0;
                int kills = custom != null ? getInt(custom, "kills", 0) : 0;
                int deaths = custom != null ? getInt(custom, "deaths", 0) : 0;
                int wins = custom != null ? getInt(custom, "wins", 0) : 0;
                int losses = custom != null ? getInt(custom, "losses", 0) : 0;
                // Played matches fall back in turn: played_matches, then matches, then wins +
                // losses. Example: wins 3 and losses 2 with neither field present gives 5.
                int playedMatches = custom != null ? getInt(custom, "played_matches", getInt(custom, "matches", wins + losses)) : 0;

                if (ratedV2) {
                    // For v2 rows, elo and match count come from the visible block, while kills,
                    // deaths, wins and losses still come from the custom row.
                    internalElo = getInt(visibleWelmebex, "elo", 0);
                    playedMatches = getInt(visibleWelmebex, "rated_matches", 0);
                }

                // Needs a positive elo plus some recorded activity. Example: elo 1200 with zero
                // matches, wins, losses, kills and deaths adds no internal entry.
                boolean hasInternalStats = (custom != null || ratedV2) && internalElo > 0
                        && (playedMatches > 0 || wins > 0
                        || losses > 0 || kills > 0 || deaths > 0);
                // Zero deaths or losses fall back to the raw count instead of dividing by zero.
                // Example: 10 kills and 4 deaths give 2.5; 7 kills and 0 deaths give 7.0.
                double kd = deaths > 0 ? (double) kills / deaths : kills;
                double wl = losses > 0 ? (double) wins / losses : wins;

                String tierStr = null;
                int pos = 0;
                int highestTierNum = -1;

                // Keep the best (lowest-numbered) tier across sources; ties keep the earlier source
                if (mctiers != null) {
                    int tierNum = getInt(mctiers, "tier", -1);
                    if (tierNum > 0) {
                        highestTierNum = tierNum;
                        pos = getInt(mctiers, "pos", 0);
                        tierStr = formatExternalTier(mctiers, tierNum);
                    }
                }

                if (pvptiers != null) {
                    int pvpTierNum = getInt(pvptiers, "tier", -1);
                    // A later source replaces the current pick only when its tier is strictly
                    // lower. Example: mctiers 3 then pvptiers 2 picks pvptiers; pvptiers 3 would
                    // leave mctiers in place.
                    if (pvpTierNum > 0 && (highestTierNum == -1 || pvpTierNum < highestTierNum)) {
                        highestTierNum = pvpTierNum;
                        pos = getInt(pvptiers, "pos", 0);
                        tierStr = formatExternalTier(pvptiers, pvpTierNum);
                    }
                }

                if (subtiers != null) {
                    int subTierNum = getInt(subtiers, "tier", -1);
                    if (subTierNum > 0 && (highestTierNum == -1 || subTierNum < highestTierNum)) {
                        highestTierNum = subTierNum;
                        pos = getInt(subtiers, "pos", 0);
                        tierStr = formatExternalTier(subtiers, subTierNum);
                    }
                }

                // Add internal Welmebex stats
                if (hasInternalStats) {
                    // The internal entry carries the v2 ranked label and position 0.
                    gamemodes.add(new PlayerStats.GamemodeStats(gm, rankedTier, 0, internalElo, kills, deaths, wins, losses, kd, wl));
                }
                if (visibleWelmebex != null) {
                    int visibleElo = getInt(visibleWelmebex, "elo", 0);
                    // Added whenever the visible elo is positive, independent of hasInternalStats,
                    // and carries the custom kill and win counts.
                    if (visibleElo > 0) {
                        visibleWelmebexGamemodes.add(new PlayerStats.GamemodeStats(gm, rankedTier, 0, visibleElo, kills, deaths, wins, losses, kd, wl));
                    }
                }

                // Add external tiers if present
                if (mcpvp != null) {
                    int tNum = getInt(mcpvp, "tier", -1);
                    // mcpvp takes part in the same lowest-tier comparison, after the three sources
                    // above.
                    if (tNum > 0 && (highestTierNum == -1 || tNum < highestTierNum)) {
                        highestTierNum = tNum;
                        pos = getInt(mcpvp, "pos", 0);
                        tierStr = formatExternalTier(mcpvp, tNum);
                    }
                }
                if (mctiers != null) {
                    int tNum = getInt(mctiers, "tier", -1);
                    // Each external source gets its own entry only for a positive tier; the label
                    // comes from formatExternalTier and the peak label from peakLabel.
                    if (tNum > 0) {
                        mcGamemodes.add(new PlayerStats.GamemodeStats(
                                gm, formatExternalTier(mctiers, tNum), getInt(mctiers, "pos", 0), getInt(mctiers, "elo", 0),
                                0, 0, 0, 0, 0.0, 0.0
                        ).withPeak(peakLabel(mctiers)));
                    }
                }
                if (pvptiers != null) {
                    int tNum = getInt(pvptiers, "tier", -1);
                    if (tNum > 0) {
                        pvpGamemodes.add(new PlayerStats.GamemodeStats(
                                gm, formatExternalTier(pvptiers, tNum), getInt(pvptiers, "pos", 0), getInt(pvptiers, "elo", 0),
                                0, 0, 0, 0, 0.0, 0.0
                        ).withPeak(peakLabel(pvptiers)));
                    }
                }
                if (subtiers != null) {
                    int tNum = getInt(subtiers, "tier", -1);
                    if (tNum > 0) {
                        subGamemodes.add(new PlayerStats.GamemodeStats(
                                gm, formatExternalTier(subtiers, tNum), getInt(subtiers, "pos", 0), getInt(subtiers, "elo", 0),
                                0, 0, 0, 0, 0.0, 0.0
                        ).withPeak(peakLabel(subtiers)));
                    }
                }
                if (flowpvp != null) {
                    // Rating is read from "elo" and otherwise "sr". The row needs a positive
                    // rating and at least one win or loss; the label prefers rank_label over
                    // tier_label, and the position prefers "position" over "pos".
                    int elo = getInt(flowpvp, "elo", getInt(flowpvp, "sr", 0));
                    int flowWins = getInt(flowpvp, "wins", 0);
                    int flowLosses = getInt(flowpvp, "losses", 0);
                    if (elo > 0 && (flowWins + flowLosses) > 0) {
                        flowGamemodes.add(new PlayerStats.GamemodeStats(
                                gm,
                                getStr(flowpvp, "rank_label", getStr(flowpvp, "tier_label", null)),
                                getInt(flowpvp, "position", getInt(flowpvp, "pos", 0)),
                                elo,
                                0,
                                0,
                                flowWins,
                                flowLosses,
                                0.0,
                                0.0
                        ));
                    }
                }
                if (mcpvp != null) {
                    int tNum = getInt(mcpvp, "tier", -1);
                    if (tNum > 0) {
                        mcpvpGamemodes.add(new PlayerStats.GamemodeStats(
                                gm, formatExternalTier(mcpvp, tNum), getInt(mcpvp, "pos", 0), getInt(mcpvp, "elo", 0),
                                0, 0, 0, 0, 0.0, 0.0
                        ).withPeak(peakLabel(mcpvp)));
                    }
                }
            }

            // Parse clan (nullable in API)
            PlayerStats.ClanInfo clan = null;
            // Same rules as the summary path: a non-blank tag is required, the name defaults to
            // the tag, and the clan relation falls back to the top-level relation.
            if (root.has("clan") && root.get("clan").isJsonObject()) {
                JsonObject clanObj = root.getAsJsonObject("clan");
                String tag = getStr(clanObj, "tag", null);
                if (tag != null && !tag.isBlank()) {
                    clan = new PlayerStats.ClanInfo(
                            tag,
                            getStr(clanObj, "name", tag),
                            getStr(clanObj, "color_hex", "#ff7a00"),
                            getStr(clanObj, "relation", getStr(root, "relation", ""))
                    );
                }
            }
            String relation = getStr(root, "relation", "");

            Set<String> down = new HashSet<>();
            // Source names are lower-cased with Locale.ROOT so later comparisons do not depend on
            // the default locale; non-primitive elements are ignored.
            if (root.has("sources_down") && root.get("sources_down").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("sources_down")) {
                    if (el.isJsonPrimitive()) down.add(el.getAsString().toLowerCase(Locale.ROOT));
                }
            }
            return new PlayerStats(uuid, name, gamemodes, mcGamemodes, pvpGamemodes, subGamemodes, mcpvpGamemodes, flowGamemodes, visibleWelmebexGamemodes, clan, relation).withSourcesDown(down);

        } catch (Exception e) {
            LOGGER.warn("[Welmebex] Failed to parse API response: {}", e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Tier helpers
    // -------------------------------------------------------------------------

    private static String formatTier(int tier) {
        // Odd numbers map to H and even to L, with level (tier + 1) / 2. Example: 7 gives "H4", 10
        // gives "L5", and anything outside 1–10 gives null.
        return switch (tier) {
            case 1  -> "H1"; case 2  -> "L1";
            case 3  -> "H2"; case 4  -> "L2";
            case 5  -> "H3"; case 6  -> "L3";
            case 7  -> "H4"; case 8  -> "L4";
            case 9  -> "H5"; case 10 -> "L5";
            default -> null;
        };
    }

    /**
     * Example: tier 3 with pos 0 gives "H3", with pos 1 gives "L3". Any other pos falls back to
     * the single-number table, so tier 7 with pos -1 gives "H4" and tier 11 gives null.
     */
    private static String formatTier(int tier, int pos) {
        if (tier <= 0) return null;
        if (pos == 0) return "H" + tier;
        if (pos == 1) return "L" + tier;
        return formatTier(tier);
    }

    private static String formatExternalTier(JsonObject obj, int tier) {
        // Text labels win over numbers, checked as tier_label, tier_display, then tier_name. A
        // present but blank tier_label stops that search and falls through to the numeric path.
        String label = getStr(obj, "tier_label", null);
        if (label == null) label = getStr(obj, "tier_display", null);
        if (label == null) label = getStr(obj, "tier_name", null);

        if (label != null && !label.isBlank()) {
            return normalizeTierLabel(label);
        }

        int pos = getInt(obj, "pos", -1);
        String source = getStr(obj, "source", "");

        // PvPHQ/MCPvP endpoint rows use pos as a numeric category: 0=high, 1=mid, 2=low.
        if ("mcpvp".equalsIgnoreCase(source) || "pvphq".equalsIgnoreCase(source) || "flowpvp".equalsIgnoreCase(source)) {
            // Example: tier 2 from mcpvp with pos 1 gives "M2". Other pos values fall through to
            // the generic rules below.
            if (pos == 0) return "H" + tier;
            if (pos == 1) return "M" + tier;
            if (pos == 2) return "L" + tier;
        }

        // pos 2 means low for every source, so tier 4 with pos 2 gives "L4".
        if (pos == 2) return "L" + tier;
        return formatTier(tier, pos);
    }

    private static String peakLabel(JsonObject obj) {
        // A missing or blank peak label gives null rather than an empty string.
        String label = getStr(obj, "peak_tier_label", null);
        return label == null || label.isBlank() ? null : normalizeTierLabel(label);
    }

    private static String normalizeTierLabel(String label) {
        // Longer phrases are replaced before their shorter parts (HIGH_TIER before HIGH before
        // HT), and everything but H, L, M and digits is then stripped. Example: "High Tier 3"
        // becomes "HIGH TIER 3", then "H 3", then "H3"; "lt2" becomes "L2".
        String normalized = label.trim()
                .toUpperCase(Locale.ROOT)
                .replace("HIGH_TIER", "H")
                .replace("HIGH TIER", "H")
                .replace("HIGH", "H")
                .replace("HT", "H")
                .replace("MID_TIER", "M")
                .replace("MID TIER", "M")
                .replace("MIDDLE_TIER", "M")
                .replace("MIDDLE TIER", "M")
                .replace("MIDDLE", "M")
                .replace("MID", "M")
                .replace("MT", "M")
                .replace("LOW_TIER", "L")
                .replace("LOW TIER", "L")
                .replace("LOWER_TIER", "L")
                .replace("LOWER TIER", "L")
                .replace("LOWER", "L")
                .replace("LOW", "L")
                .replace("LT", "L")
                .replaceAll("[^HLM0-9]", "");
        // If nothing is left, the trimmed original is returned; for example "Unranked" holds no H,
        // L, M or digit and comes back unchanged.
        return normalized.isBlank() ? label.trim() : normalized;
    }

    // -------------------------------------------------------------------------
    // JSON helpers
    // -------------------------------------------------------------------------

    private static String getStr(JsonObject obj, String key, String def) {
        // JSON null counts as absent. Unlike getInt and getBool it catches nothing, so a value
        // Gson cannot read as a string throws to the caller's catch.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : def;
    }

    private static int getInt(JsonObject obj, String key, int def) {
        try {
            // A missing, null or unreadable value returns def instead of throwing, so a single odd
            // field does not abort the whole parse.
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : def;
        } catch (Exception e) { return def; }
    }

    private static boolean getBool(JsonObject obj, String key) {
        try {
            // Missing, null or unreadable values all count as false, so an absent success flag
            // rejects the response.
            return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
        } catch (Exception e) { return false; }
    }

    private static UUID parseUuid(String value) {
        if (value == null) return null;
        String uuid = value.trim();
        try {
            // A 32-character form is split 8-4-4-4-12 and dashed before parsing; other lengths are
            // parsed as given, and any parse failure yields null.
            if (uuid.length() == 32) {
                uuid = uuid.substring(0, 8) + "-"
                        + uuid.substring(8, 12) + "-"
                        + uuid.substring(12, 16) + "-"
                        + uuid.substring(16, 20) + "-"
                        + uuid.substring(20);
            }
            return UUID.fromString(uuid);
        } catch (Exception ignored) {
            return null;
        }
    }
}
