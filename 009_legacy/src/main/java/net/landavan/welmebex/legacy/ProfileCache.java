/*
 * Keeps a per-UUID cache of profile JSON fetched through ProfileClient on a two-thread daemon
 * executor with a 256-slot queue, and turns the cached JSON into colour-coded badge strings for
 * nametags and the tab list. badge and cachedElo only read the cache; badge also schedules a
 * refresh when an entry is missing or past its retryAt, and PENDING keeps that to one queued
 * refresh per UUID. Refresh results go through publish, which compares the epoch captured at
 * scheduling under CACHE_LOCK, so clear() discards anything fetched before it. The name-based
 * lookups skip the cache and answer through callbacks.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Caches profiles by UUID and formats the tag badges shown in nametags and the tab list. Profiles
 * are fetched off the render thread on a small bounded background executor; failed fetches are
 * retried after a shorter delay than successful ones are refreshed.
 */
public final class ProfileCache {

    /**
     * One client serves both worker threads; it holds only the base URL and opens a new connection
     * per call.
     */
    private static final ProfileClient CLIENT = new ProfileClient(LegacyConfig.apiBase("https://profiles.example"));

    private ProfileCache() {
    }

    /**
     * profile is null when no fetch has succeeded yet; retryAt is the wall-clock millisecond after
     * which badge schedules another fetch.
     */
    private static final class Entry {
        final JsonObject profile;
        final long retryAt;

        Entry(JsonObject profile, long retryAt) {
            this.profile = profile;
            this.retryAt = retryAt;
        }
    }

    private static final ConcurrentHashMap<UUID, Entry> CACHE = new ConcurrentHashMap<UUID, Entry>();
    /**
     * Set of UUIDs with a refresh queued or running; the Boolean value carries no meaning.
     */
    private static final ConcurrentHashMap<UUID, Boolean> PENDING = new ConcurrentHashMap<UUID, Boolean>();
    /**
     * Core and maximum size are both 2, so the 30-second keep-alive does not retire these threads.
     * With the default abort policy a full queue makes execute throw RejectedExecutionException,
     * which every caller here catches as RuntimeException.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(256),
            task -> {
                Thread thread = new Thread(task, "welmebex-legacy-profile");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Generation counter bumped by clear(); each refresh carries the value read when it was
     * scheduled.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    private static final Object CACHE_LOCK = new Object();
    /**
     * Successful profiles are reused for 10 minutes, failed fetches retried after 5.
     */
    private static final long TTL = TimeUnit.MINUTES.toMillis(10);
    private static final long FAILURE_TTL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Returns immediately: the cached badge (may be blank on first sight), scheduling a fetch as
     * needed.
     */
    public static String badge(UUID uuid, boolean tablist) {
        // Only version-4 UUIDs are looked up; any other version returns "" without touching the
        // cache or executor.
        if (uuid == null || uuid.version() != 4) {
            return "";
        }
        Entry entry = CACHE.get(uuid);
        long now = System.currentTimeMillis();
        // A stale entry is still formatted below while its refresh runs, so a badge does not
        // vanish when it expires.
        if (entry == null || now >= entry.retryAt) {
            // Only the caller whose putIfAbsent inserts the key queues a task, so calling this
            // every frame does not flood the queue.
            if (PENDING.putIfAbsent(uuid, Boolean.TRUE) == null) {
                try {
                    // The epoch is read before queuing, so a clear() between now and completion
                    // makes publish drop the result.
                    long attempt = EPOCH.get();
                    EXECUTOR.execute(() -> refresh(uuid, attempt));
                } catch (RuntimeException ex) {
                    PENDING.remove(uuid);
                }
            }
        }
        // An entry with a null profile records a failure with nothing earlier to show, so no badge
        // appears until retryAt.
        if (entry == null || entry.profile == null) {
            return "";
        }
        LegacyConfig config = LegacyConfig.get();
        // The tab list and nametags use separate source selections and kit-icon flags, but the
        // same category.
        return format(entry.profile, config.effectiveCategory(),
                tablist ? config.tablistSources : config.nametagSources,
                tablist ? config.tablistKitIcon : config.nametagKitIcon);
    }

    /**
     * The player's cached rating for a gamemode, else their highest cached rating, or -1 if unknown
     * (never fetches).
     */
    static int cachedElo(UUID uuid, String mode) {
        if (uuid == null || uuid.version() != 4) {
            return -1;
        }
        Entry entry = CACHE.get(uuid);
        if (entry == null || entry.profile == null) {
            return -1;
        }
        // The row for the requested mode wins and a negative rating there is clamped to 0; if it
        // is missing or not an integer, the highest rating across all rows is used instead.
        JsonObject row = ProfileLookupModel.find(entry.profile, "visible_welmebex", mode);
        if (row != null && row.has("elo") && row.get("elo").isJsonPrimitive()) {
            try {
                return Math.max(0, row.get("elo").getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
        JsonArray arr = array(entry.profile, "visible_welmebex");
        // Starting at -1 means no usable row yields -1; unclamped negatives such as -5 also leave
        // it at -1.
        int best = -1;
        if (arr != null) {
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject obj = el.getAsJsonObject();
                if (obj.has("elo") && obj.get("elo").isJsonPrimitive()) {
                    try {
                        best = Math.max(best, obj.get("elo").getAsInt());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return best;
    }

    /**
     * A one-shot lookup on the background executor, with the user-facing answer delivered through
     * the callback.
     */
    public static void lookup(String player, String mode, Consumer<String> callback) {
        // The name is passed on unchecked; a null or blank name makes fetch throw, which is
        // reported as "Profile unavailable".
        try {
            EXECUTOR.execute(() -> {
                String result;
                try {
                    JsonObject profile = CLIENT.fetch(player);
                    if (profile.has("success") && profile.get("success").getAsBoolean()) {
                        // The formatted badge begins with a space, so the result reads as the name
                        // followed by its bracketed tags.
                        String badge = format(profile, mode);
                        result = player + (badge.isEmpty() ? ": no tiers for " + mode : badge);
                    } else {
                        result = "Profile not found.";
                    }
                } catch (Exception unused) {
                    result = "Profile unavailable. Please try again later.";
                }
                // The callback runs on the worker thread.
                callback.accept(result);
            });
        } catch (RuntimeException ex) {
            // When the queue is full, the callback runs synchronously on the calling thread
            // instead.
            callback.accept("Too many profile requests. Please try again.");
        }
    }

    /**
     * The raw profile by name; once the request is queued, the callback runs on the background
     * thread.
     */
    public static void fetchProfile(String player, BiConsumer<JsonObject, String> callback) {
        // Names of 1 to 16 letters, digits or underscores pass; others are answered synchronously
        // without a request.
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}")) {
            callback.accept(null, "Invalid player name.");
            return;
        }
        try {
            EXECUTOR.execute(() -> {
                try {
                    JsonObject profile = CLIENT.fetch(player);
                    if (profile.has("success") && profile.get("success").getAsBoolean()) {
                        callback.accept(profile, null);
                    } else {
                        callback.accept(null, "Profile not found.");
                    }
                } catch (Exception ex) {
                    callback.accept(null, "Profile unavailable. Try again later.");
                }
            });
        } catch (RuntimeException ex) {
            callback.accept(null, "Too many profile requests. Try again.");
        }
    }

    /** Visible rating history by name on the background executor. */
    static void fetchHistory(String player, BiConsumer<List<HistoryModel.Series>, String> callback) {
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}")) {
            callback.accept(null, "Invalid player name.");
            return;
        }
        try {
            EXECUTOR.execute(() -> {
                try {
                    // Parsing also runs on the worker, so a HistoryModel.parse exception is
                    // reported as "History unavailable".
                    callback.accept(HistoryModel.parse(CLIENT.fetchHistory(player)), null);
                } catch (Exception ex) {
                    callback.accept(null, "History unavailable.");
                }
            });
        } catch (RuntimeException ex) {
            callback.accept(null, "Too many requests. Try again.");
        }
    }

    /** Recent matches by name on the background executor. */
    static void fetchMatches(String player, BiConsumer<List<RecentMatchModel.Match>, String> callback) {
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}")) {
            callback.accept(null, "Invalid player name.");
            return;
        }
        try {
            EXECUTOR.execute(() -> {
                try {
                    // As in fetchHistory, parse failures are caught together with network
                    // failures.
                    callback.accept(RecentMatchModel.parse(CLIENT.fetchMatches(player)), null);
                } catch (Exception ex) {
                    callback.accept(null, "Matches unavailable.");
                }
            });
        } catch (RuntimeException ex) {
            callback.accept(null, "Too many requests. Try again.");
        }
    }

    /**
     * Drops cached profiles and invalidates requests already queued on the executor. The executor
     * intentionally survives this so new lookups work immediately; clear() and publication share the
     * lock, so an old profile can never be written after the clear it belongs before.
     */
    public static void clear() {
        // The increment and the clear share the lock that publish uses, so a refresh that read the
        // old epoch fails its check even if it finishes later. PENDING is left as is: an in-flight
        // refresh keeps its claim until its finally block runs, and the next badge call after that
        // schedules a fresh fetch.
        synchronized (CACHE_LOCK) {
            EPOCH.incrementAndGet();
            CACHE.clear();
        }
    }

    /**
     * Returns the generation that a later publish call compares its attempt against.
     */
    static long epoch() {
        return EPOCH.get();
    }

    /**
     * The check and the put are done under the lock so they cannot interleave with clear().
     */
    static void publish(UUID uuid, JsonObject profile, long retryAt, long attempt) {
        synchronized (CACHE_LOCK) {
            if (EPOCH.get() == attempt) {
                CACHE.put(uuid, new Entry(profile, retryAt));
            }
        }
    }

    /**
     * Returns null both for unknown UUIDs and for entries that only record a failure; it never
     * schedules a fetch.
     */
    static JsonObject cachedProfile(UUID uuid) {
        Entry entry = CACHE.get(uuid);
        return entry == null ? null : entry.profile;
    }

    /**
     * On success the profile is kept for TTL. On any failure (network, non-200, bad JSON, missing
     * or false "success") the previous profile is kept and retryAt moves FAILURE_TTL ahead, so a
     * failure at time t is retried at t + 5 minutes rather than every frame. PENDING is released
     * only after publishing, so a badge call that sees the claim gone also sees the new entry.
     */
    private static void refresh(UUID uuid, long attempt) {
        try {
            JsonObject profile = CLIENT.fetch(uuid.toString());
            if (!profile.has("success") || !profile.get("success").getAsBoolean()) {
                throw new IllegalStateException("invalid profile");
            }
            publish(uuid, profile, System.currentTimeMillis() + TTL, attempt);
        } catch (Exception ex) {
            Entry previous = CACHE.get(uuid);
            publish(uuid, previous == null ? null : previous.profile, System.currentTimeMillis() + FAILURE_TTL, attempt);
        } finally {
            PENDING.remove(uuid);
        }
    }

    // ------------------------------------------------------------------
    // Tag text formatting
    // ------------------------------------------------------------------

    /** The compact tag suffix (leading space included), or "" when nothing matches. */
    static String format(JsonObject profile) {
        // Uses the nametag source selection with the kit label shown.
        LegacyConfig config = LegacyConfig.get();
        return format(profile, config.effectiveCategory(), config.nametagSources);
    }

    static String format(JsonObject profile, String mode) {
        return format(profile, mode, new LegacyConfig.Sources());
    }

    static String format(JsonObject profile, String mode, LegacyConfig.Sources selected) {
        return format(profile, mode, selected, true);
    }

    static String format(JsonObject profile, String mode, LegacyConfig.Sources selected, boolean showKitLabel) {
        if (selected == null) {
            selected = new LegacyConfig.Sources();
        }
        List<String> badges = new ArrayList<String>();

        // Only the first row whose gamemode matches is used, since both branches break, even when
        // that row yields no badge because its elo is not positive.
        JsonArray elos = selected.welmebex ? array(profile, "visible_welmebex") : null;
        if (elos != null) {
            for (JsonElement e : elos) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject item = e.getAsJsonObject();
                if (matchesMode(item, mode)) {
                    int elo = positiveElo(value(item, "elo"));
                    String label = value(item, "tier_label");
                    if ("2".equals(value(item, "rating_version")) && label.matches("[HL]T[1-5]")) {
                        label = "true".equals(value(item, "provisional")) ? "Placement" : label;
                        if (elo > 0) {
                            badges.add("\u00A7f" + LegacyTierIcons.source("welmebex") + " \u00A7r" + legacyEloColor(elo) + label);
                        }
                        break;
                    }
                    if (elo > 0) {
                        badges.add("\u00A7f" + LegacyTierIcons.source("welmebex") + " \u00A7r" + legacyEloColor(elo) + elo);
                    }
                    break;
                }
            }
        }

        // Parallel arrays: names[i] is the fallback text when sources[i] has no icon.
        String[] sources = {"mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        String[] names = {"MC", "PVP", "SUB", "MCPVP", "PVPHQ"};
        for (int i = 0; i < sources.length; i++) {
            if (!selected.enabled(sources[i])) {
                continue;
            }
            JsonArray entries = array(profile, sources[i]);
            // The "flowpvp" key is read only when "pvphq" is absent or not an array.
            if (entries == null && "pvphq".equals(sources[i])) {
                entries = array(profile, "flowpvp");
            }
            if (entries == null) {
                continue;
            }
            for (JsonElement e : entries) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject item = e.getAsJsonObject();
                if (!matchesMode(item, mode)) {
                    continue;
                }
                // A row with no usable tier is skipped and the next matching row is tried; the
                // first row that yields a label ends the loop.
                String label = tierLabel(item, sources[i]);
                if (label.isEmpty()) {
                    continue;
                }
                int elo = positiveElo(value(item, "elo"));
                // Without an ELO value, colour the tier by a pseudo-ELO derived from the tier itself.
                String tierColor = legacyEloColor(elo > 0 ? elo : tierPseudoElo(label));
                String icon = LegacyTierIcons.source(sources[i]);
                if (icon.isEmpty()) {
                    icon = names[i];
                }
                StringBuilder badge = new StringBuilder("\u00A7f").append(icon)
                        .append(" \u00A7r").append(tierColor).append(displayTier(label));
                if (elo > 0) {
                    badge.append(" \u00A78+ \u00A7r").append(legacyEloColor(elo)).append(elo);
                }
                badges.add(badge.toString());
                break;
            }
        }

        if (badges.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(" \u00A77[");
        boolean hasContent = false;
        if (showKitLabel) {
            String icon = LegacyTierIcons.kit(mode);
            if (icon.isEmpty()) {
                result.append("\u00A78").append(displayMode(mode));
            } else {
                result.append("\u00A7f").append(icon);
            }
            result.append("\u00A77");
            hasContent = true;
        }
        for (String badge : badges) {
            if (hasContent) {
                result.append(" ");
            }
            result.append(badge);
            hasContent = true;
        }
        return result.append("\u00A77]").toString();
    }

    private static int positiveElo(String value) {
        // The pattern allows 1 to 8 digits with no leading zero, so the value always fits in an
        // int; "0", negatives and decimals such as "1200.0" give 0.
        if (value == null || !value.matches("[1-9][0-9]{0,7}")) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Below 700 is white, 700–999 yellow, 1000–1499 gold, 1500–1999 red, and 2000 or more dark
     * red.
     */
    private static String legacyEloColor(int elo) {
        if (elo < 700) {
            return "\u00A7f";
        }
        if (elo < 1000) {
            return "\u00A7e";
        }
        if (elo < 1500) {
            return "\u00A76";
        }
        if (elo < 2000) {
            return "\u00A7c";
        }
        return "\u00A74";
    }

    private static int tierPseudoElo(String tier) {
        // "HT3" is shortened to "H3" and maps to 1700, which is red. M tiers, tier 6 and free-text
        // labels fall to 0 and so colour white.
        String normalized = tier == null ? "" : tier.toUpperCase(java.util.Locale.ROOT);
        if (normalized.startsWith("HT")) {
            normalized = "H" + normalized.substring(2);
        } else if (normalized.startsWith("LT")) {
            normalized = "L" + normalized.substring(2);
        }
        switch (normalized) {
            case "H1":
                return 2500;
            case "L1":
                return 2250;
            case "H2":
                return 2000;
            case "L2":
                return 1900;
            case "H3":
                return 1700;
            case "L3":
                return 1500;
            case "H4":
                return 1200;
            case "L4":
                return 1000;
            case "H5":
                return 900;
            case "L5":
                return 700;
            default:
                return 0;
        }
    }

    /**
     * Only H or L with 1–5 is expanded; "M2", "H6" and free text are returned unchanged.
     */
    private static String displayTier(String tier) {
        if (tier != null && tier.matches("H[1-5]")) {
            return "HT" + tier.substring(1);
        }
        if (tier != null && tier.matches("L[1-5]")) {
            return "LT" + tier.substring(1);
        }
        return tier == null ? "" : tier;
    }

    private static String displayMode(String mode) {
        // For example, "Dia SMP" normalizes to "dia_smp" and shows "SMP", "sword" shows "SWORD",
        // and an empty mode or one with other characters or more than 16 shows "KIT".
        String normalized = normalizeMode(mode);
        if ("dia_smp".equals(normalized)) {
            return "SMP";
        }
        if (normalized.matches("[a-z0-9_]{1,16}")) {
            return normalized.toUpperCase(java.util.Locale.ROOT);
        }
        return "KIT";
    }

    static String tierLabel(JsonObject item, String source) {
        // The first non-empty field among tier_label, tier_display and tier_name wins, with
        // rank_label used as a further fallback only for flowpvp and pvphq.
        String label = value(item, "tier_label");
        if (label.isEmpty()) {
            label = value(item, "tier_display");
        }
        if (label.isEmpty()) {
            label = value(item, "tier_name");
        }
        if (label.isEmpty() && ("flowpvp".equals(source) || "pvphq".equals(source))) {
            label = value(item, "rank_label");
        }
        if (!label.isEmpty()) {
            // Longer words are replaced before their prefixes: "MIDDLE4" becomes "M4", whereas
            // replacing "MID" first would leave "MDLE4". A space left inside, as in "HIGH TIER 2"
            // becoming "H 2", fails the next check.
            String normalized = label.trim().toUpperCase(java.util.Locale.ROOT)
                    .replace("HIGH_TIER", "H").replace("HIGH TIER", "H")
                    .replace("HIGH", "H").replace("HT", "H")
                    .replace("MID_TIER", "M").replace("MID TIER", "M")
                    .replace("MIDDLE_TIER", "M").replace("MIDDLE TIER", "M")
                    .replace("MIDDLE", "M").replace("MID", "M").replace("MT", "M")
                    .replace("LOW_TIER", "L").replace("LOW TIER", "L")
                    .replace("LOWER_TIER", "L").replace("LOWER TIER", "L")
                    .replace("LOWER", "L").replace("LOW", "L").replace("LT", "L");
            if (normalized.matches("[HML][1-6]")) {
                return normalized;
            }
            // For these two sources an unrecognised short plain label is kept verbatim (trimmed),
            // e.g. a rank name.
            if (("flowpvp".equals(source) || "pvphq".equals(source)) && label.matches("[A-Za-z0-9 _-]{1,24}")) {
                return label.trim();
            }
            return "";
        }
        // Numeric fallback: "tier" is required and "pos" is optional, staying -1 when missing or
        // unparsable.
        int pos = -1;
        int tier;
        try {
            tier = Integer.parseInt(value(item, "tier"));
        } catch (NumberFormatException e) {
            return "";
        }
        try {
            pos = Integer.parseInt(value(item, "pos"));
        } catch (NumberFormatException ignored) {
        }
        if (tier < 1) {
            return "";
        }
        if (pos < 0 || tier > 6) {
            // Without a pos, tiers 1–10 read as one scale: odd numbers are H and even numbers L,
            // at level (tier + 1) / 2, so 3 gives H2 and 10 gives L5. A tier above 6 with a pos
            // gives "".
            return pos < 0 && tier <= 10 ? (tier % 2 == 1 ? "H" : "L") + ((tier + 1) / 2) : "";
        }
        // These sources use three positions (0 H, 1 M, 2 L); the others fold 1 and 2 into L, so
        // pos 1 tier 3 gives M3 here and L3 otherwise.
        if ("mcpvp".equals(source) || "pvphq".equals(source) || "flowpvp".equals(source)) {
            return pos == 0 ? "H" + tier : pos == 1 ? "M" + tier
                    : pos == 2 ? "L" + tier : "";
        }
        return pos == 0 ? "H" + tier : pos == 1 || pos == 2 ? "L" + tier : "";
    }

    private static boolean matchesMode(JsonObject item, String mode) {
        // One "duel_" prefix is stripped and the rest normalized again, so "duel_neth_pot" matches
        // a mode of "Neth Pot".
        String name = normalizeMode(value(item, "gamemode"));
        if (name.startsWith("duel_")) {
            name = normalizeMode(name.substring(5));
        }
        return name.equals(normalizeMode(mode));
    }

    static String normalizeMode(String value) {
        if (value == null) {
            return "";
        }
        // Spaces and hyphens become underscores before alias matching, e.g. "Netherite-Pot"
        // becomes "netherite_pot" and then "nethpot".
        String mode = value.trim().toLowerCase(java.util.Locale.ROOT)
                .replace(' ', '_').replace('-', '_');
        switch (mode) {
            case "neth_pot":
            case "nethpot":
            case "nethop":
            case "netherite_pot":
                return "nethpot";
            case "cpvp":
            case "end_game":
                return "crystal";
            case "diasmp":
            case "diamond_smp":
                return "dia_smp";
            case "early_game":
                return "vanilla";
            default:
                return mode;
        }
    }

    private static JsonArray array(JsonObject obj, String key) {
        // Returns null when the key is missing or not an array, which callers treat as no entries.
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : null;
    }

    private static String value(JsonObject obj, String key) {
        // Missing keys, JSON null, objects and arrays all give ""; numbers come back as their
        // text.
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : "";
    }
}
