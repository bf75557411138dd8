/*
 * Holds one player's fetched stats as separate per-source lists of GamemodeStats (internal,
 * MCTiers, PvP Tier, Subtiers, MCPvP, FlowPvP and visible Welmebex), plus optional clan info and a
 * relation string. Every constructor chains down to the eleven-argument one, which turns null
 * lists into empty ones and stamps the time that isExpired measures from. Each lookup runs both
 * the query and every stored entry through normalizeGamemode, so aliases and spelling variants of
 * a category meet on one key. getBestAvailableGamemode and the two hasAny checks combine these
 * per-source lookups to decide which category to display.
 */
package net.landavan.welmebex.client.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Model representing player statistics from the Welmebex API.
 */
public class PlayerStats {
    // Categories that live only in Subtiers.
    private static final java.util.Set<String> SUBTIER_ONLY_CATEGORIES =
        java.util.Set.of("bed", "bow", "creeper", "debuff", "dia_smp", "elytra", "mace", "manhunt", "minecart", "og_vanilla", "pot", "speed", "trident", "vanilla");

    private final UUID uuid;
    private final String name;
    /**
     * Internal Welmebex table. It alone feeds getGamemodeStats and getHighestElo, and it is
     * separate from visibleWelmebexGamemodes.
     */
    private final List<GamemodeStats> gamemodes;
    private final List<GamemodeStats> mctiersGamemodes;
    private final List<GamemodeStats> pvptiersGamemodes;
    private final List<GamemodeStats> subtiersGamemodes;
    private final List<GamemodeStats> mcpvpGamemodes;
    private final List<GamemodeStats> flowpvpGamemodes;
    /**
     * Visible Welmebex Elo entries. They are read by getVisibleWelmebexEloStats and
     * getAllAvailableGamemodes, but hasAnyStatsForGamemode ignores them.
     */
    private final List<GamemodeStats> visibleWelmebexGamemodes;
    private final ClanInfo clan;
    /**
     * Explicit relation; an empty value makes getRelation defer to the clan's relation.
     */
    private final String relation;
    /**
     * Milliseconds since the epoch, taken when the object is constructed.
     */
    private final long fetchedAt;
    /**
     * Empty by default and replaced only through withSourcesDown, after construction.
     */
    private Set<String> sourcesDown = Set.of();

    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes) {
        // Leaves FlowPvP, MCPvP and visible Welmebex empty and the clan null.
        this(uuid, name, gamemodes, mctiersGamemodes, pvptiersGamemodes, subtiersGamemodes, List.of());
    }

    /** Constructor with flowpvp data but no clan data. */
    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes,
                       List<GamemodeStats> flowpvpGamemodes) {
        // Delegates to the visible-Elo constructor with an empty visible list and no clan.
        this(uuid, name, gamemodes, mctiersGamemodes, pvptiersGamemodes, subtiersGamemodes,
            flowpvpGamemodes, List.of(), null);
    }

    /** Constructor with clan info. */
    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes,
                       List<GamemodeStats> flowpvpGamemodes, ClanInfo clan) {
        this(uuid, name, gamemodes, mctiersGamemodes, pvptiersGamemodes, subtiersGamemodes,
            flowpvpGamemodes, List.of(), clan);
    }

    /** Constructor with visible Welmebex Elo. */
    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes,
                       List<GamemodeStats> flowpvpGamemodes,
                       List<GamemodeStats> visibleWelmebexGamemodes,
                       ClanInfo clan) {
        // This path always leaves MCPvP empty; only the two longest constructors accept MCPvP
        // data.
        this(uuid, name, gamemodes, mctiersGamemodes, pvptiersGamemodes, subtiersGamemodes,
            List.of(), flowpvpGamemodes, visibleWelmebexGamemodes, clan);
    }

    /** Constructor with MCPvP and FlowPvP data. */
    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes,
                       List<GamemodeStats> mcpvpGamemodes,
                       List<GamemodeStats> flowpvpGamemodes,
                       List<GamemodeStats> visibleWelmebexGamemodes,
                       ClanInfo clan) {
        // An empty relation makes getRelation fall back to the clan.
        this(uuid, name, gamemodes, mctiersGamemodes, pvptiersGamemodes, subtiersGamemodes,
            mcpvpGamemodes, flowpvpGamemodes, visibleWelmebexGamemodes, clan, "");
    }

    public PlayerStats(UUID uuid, String name, List<GamemodeStats> gamemodes,
                       List<GamemodeStats> mctiersGamemodes, List<GamemodeStats> pvptiersGamemodes,
                       List<GamemodeStats> subtiersGamemodes,
                       List<GamemodeStats> mcpvpGamemodes,
                       List<GamemodeStats> flowpvpGamemodes,
                       List<GamemodeStats> visibleWelmebexGamemodes,
                       ClanInfo clan, String relation) {
        this.uuid = uuid;
        this.name = name;
        // Null lists become empty immutable lists so the loops and streams below need no null
        // checks. Non-null lists are stored as the same list object.
        this.gamemodes = gamemodes != null ? gamemodes : List.of();
        this.mctiersGamemodes = mctiersGamemodes != null ? mctiersGamemodes : List.of();
        this.pvptiersGamemodes = pvptiersGamemodes != null ? pvptiersGamemodes : List.of();
        this.subtiersGamemodes = subtiersGamemodes != null ? subtiersGamemodes : List.of();
        this.mcpvpGamemodes = mcpvpGamemodes != null ? mcpvpGamemodes : List.of();
        this.flowpvpGamemodes = flowpvpGamemodes != null ? flowpvpGamemodes : List.of();
        this.visibleWelmebexGamemodes = visibleWelmebexGamemodes != null ? visibleWelmebexGamemodes : List.of();
        this.clan = clan;
        this.relation = relation != null ? relation : "";
        // Age is measured from this moment; isExpired compares the current time against it.
        this.fetchedAt = System.currentTimeMillis();
    }

    /**
     * Sources that failed to respond for this fetch (mctiers/pvptiers/subtiers/flowpvp/...).
     */
    public Set<String> getSourcesDown() { return sourcesDown; }

    /** Marks which sources were unavailable for this result. Fluent. */
    public PlayerStats withSourcesDown(Set<String> down) {
        // Set.copyOf stores an immutable copy, so later changes to the caller's set do not show
        // here, and a null element makes it throw. A null set clears the field. Mutates and
        // returns this same instance.
        this.sourcesDown = down == null ? Set.of() : Set.copyOf(down);
        return this;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<GamemodeStats> getGamemodes() {
        return gamemodes;
    }

    public List<GamemodeStats> getMctiersGamemodes() {
        return mctiersGamemodes;
    }

    public List<GamemodeStats> getPvptiersGamemodes() {
        return pvptiersGamemodes;
    }

    public List<GamemodeStats> getSubtiersGamemodes() {
        return subtiersGamemodes;
    }

    public List<GamemodeStats> getMcpvpGamemodes() {
        return mcpvpGamemodes;
    }

    public List<GamemodeStats> getFlowpvpGamemodes() {
        return flowpvpGamemodes;
    }

    public List<GamemodeStats> getVisibleWelmebexGamemodes() {
        return visibleWelmebexGamemodes;
    }

    public ClanInfo getClan() {
        return clan;
    }

    public String getRelation() {
        // A non-empty own relation wins. Otherwise the clan's relation is used (ClanInfo never
        // holds null there), or an empty string when there is no clan.
        if (relation != null && !relation.isEmpty()) return relation;
        return clan != null ? clan.getRelation() : "";
    }

    public Set<String> getAllAvailableGamemodes() {
        // The insertion-ordered set lists categories in source order and drops duplicates after
        // normalization. For example, "Crystal" in two sources and "cpvp" in a third collapse to
        // one "crystal".
        Set<String> all = new LinkedHashSet<>();
        for (GamemodeStats s : gamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : mctiersGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : pvptiersGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : subtiersGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : mcpvpGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : flowpvpGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        for (GamemodeStats s : visibleWelmebexGamemodes) all.add(normalizeGamemode(s.getGamemode()));
        return all;
    }

    public GamemodeStats getGamemodeStats(String gamemode) {
        // Searches only the internal list.
        return findByGamemode(gamemodes, gamemode);
    }

    public GamemodeStats getVisibleWelmebexEloStats(String gamemode) {
        return findByGamemode(visibleWelmebexGamemodes, gamemode);
    }

    /**
     * Fallback order is the preferred mode, then the internal mode with the highest Elo, then the
     * first usable mode from MCTiers, PvP Tier, Subtiers, MCPvP and FlowPvP. Returns null when
     * none has stats. Visible Welmebex entries never decide the result because
     * hasAnyStatsForGamemode ignores them.
     */
    public String getBestAvailableGamemode(String preferredGamemode) {
        // A null or blank preference fails the check and falls through to the fallbacks.
        String preferred = normalizeGamemode(preferredGamemode);
        if (hasAnyStatsForGamemode(preferred)) return preferred;

        // Highest internal Elo, chosen only after the preference fails.
        GamemodeStats highest = getHighestElo();
        if (highest != null && hasAnyStatsForGamemode(highest.getGamemode())) {
            return normalizeGamemode(highest.getGamemode());
        }

        // Every entry is looked up in its own source list, so the first entry with a non-blank
        // name ends the search. Later sources are reached only when earlier ones are empty. For
        // example, with "sword" missing everywhere, an empty internal list and MCTiers holding axe
        // then sword, the result is "axe".
        for (GamemodeStats entry : mctiersGamemodes) {
            String gamemode = normalizeGamemode(entry.getGamemode());
            if (hasAnyStatsForGamemode(gamemode)) return gamemode;
        }
        for (GamemodeStats entry : pvptiersGamemodes) {
            String gamemode = normalizeGamemode(entry.getGamemode());
            if (hasAnyStatsForGamemode(gamemode)) return gamemode;
        }
        for (GamemodeStats entry : subtiersGamemodes) {
            String gamemode = normalizeGamemode(entry.getGamemode());
            if (hasAnyStatsForGamemode(gamemode)) return gamemode;
        }
        for (GamemodeStats entry : mcpvpGamemodes) {
            String gamemode = normalizeGamemode(entry.getGamemode());
            if (hasAnyStatsForGamemode(gamemode)) return gamemode;
        }
        for (GamemodeStats entry : flowpvpGamemodes) {
            String gamemode = normalizeGamemode(entry.getGamemode());
            if (hasAnyStatsForGamemode(gamemode)) return gamemode;
        }
        // Reached only when every consulted list yields nothing usable; the visible Welmebex list
        // is never consulted.
        return null;
    }

    /**
     * Covers the internal list and all five tier sources, but not the visible Welmebex list. Null
     * or blank input gives false.
     */
    public boolean hasAnyStatsForGamemode(String gamemode) {
        String normalized = normalizeGamemode(gamemode);
        if (normalized == null || normalized.isBlank()) return false;
        return getGamemodeStats(normalized) != null
            || getMctiersGamemode(normalized) != null
            || getPvptiersGamemode(normalized) != null
            || getSubtiersGamemode(normalized) != null
            || getMcpvpGamemode(normalized) != null
            || getFlowpvpGamemode(normalized) != null;
    }

    /**
     * Same as hasAnyStatsForGamemode minus the internal list, so a category present only
     * internally gives false; the tab list uses this check to gate the kit icon.
     */
    public boolean hasAnyTierSourceForGamemode(String gamemode) {
        String normalized = normalizeGamemode(gamemode);
        if (normalized == null || normalized.isBlank()) return false;
        return getMctiersGamemode(normalized) != null
            || getPvptiersGamemode(normalized) != null
            || getSubtiersGamemode(normalized) != null
            || getMcpvpGamemode(normalized) != null
            || getFlowpvpGamemode(normalized) != null;
    }

    /** Display/elo helper for the internal Welmebex table; falls back to a 1000 Elo placeholder entry. */
    public GamemodeStats getGamemodeStatsOrDefault(String gamemode) {
        // A real internal entry wins. Otherwise a new placeholder is built on every call, with Elo
        // 1000, no tier and zero counts and ratios. Null input gives null, but a blank name still
        // gets a placeholder.
        GamemodeStats stats = getGamemodeStats(gamemode);
        if (stats != null) return stats;
        String normalized = normalizeGamemode(gamemode);
        return normalized == null ? null : new GamemodeStats(normalized, null, 0, 1000, 0, 0, 0, 0, 0.0, 0.0);
    }

    public GamemodeStats getMctiersGamemode(String gamemode) {
        return findByGamemode(mctiersGamemodes, gamemode);
    }

    public GamemodeStats getPvptiersGamemode(String gamemode) {
        return findByGamemode(pvptiersGamemodes, gamemode);
    }

    public GamemodeStats getSubtiersGamemode(String gamemode) {
        return findByGamemode(subtiersGamemodes, gamemode);
    }

    public GamemodeStats getMcpvpGamemode(String gamemode) {
        return findByGamemode(mcpvpGamemodes, gamemode);
    }

    public GamemodeStats getFlowpvpGamemode(String gamemode) {
        return findByGamemode(flowpvpGamemodes, gamemode);
    }

    /** Alias for getFlowpvpGamemode (same data, different name). */
    public GamemodeStats getPvphqGamemode(String gamemode) {
        return getFlowpvpGamemode(gamemode);
    }

    public long getFetchedAt() {
        return fetchedAt;
    }

    public boolean isExpired(long maxAgeMs) {
        // True only once the age strictly exceeds maxAgeMs. For example, an object fetched at
        // 10000 with a max of 5000 is still fresh at 15000 and expired at 15001.
        return System.currentTimeMillis() - fetchedAt > maxAgeMs;
    }

    /**
     * Gets the highest ELO gamemode stats.
     */
    public GamemodeStats getHighestElo() {
        // Null when the internal list is empty; no other list is considered.
        return gamemodes.stream()
            .max((a, b) -> Integer.compare(a.getElo(), b.getElo()))
            .orElse(null);
    }

    private static GamemodeStats findByGamemode(List<GamemodeStats> stats, String gamemode) {
        // The query is normalized once and each entry on every comparison, so "Diamond SMP"
        // matches an entry stored as "diasmp" because both become "dia_smp". The first match in
        // list order is returned.
        String normalized = normalizeGamemode(gamemode);
        if (normalized == null) return null;
        for (GamemodeStats entry : stats) {
            if (normalizeGamemode(entry.getGamemode()).equals(normalized)) return entry;
        }
        return null;
    }

    public static String normalizeGamemode(String gamemode) {
        if (gamemode == null) return null;
        // Trims, lowercases with the default locale and maps spaces and hyphens to underscores
        // before alias matching. For example, " Neth-Pot " becomes "neth_pot" and then "nethpot".
        String normalized = gamemode.trim().toLowerCase().replace(' ', '_').replace('-', '_');
        return switch (normalized) {
            // Several aliases fold into one canonical key, and unknown names pass through
            // unchanged. For example, "End Game" becomes "crystal" and "early game" becomes
            // "vanilla".
            case "cpvp", "end_game" -> "crystal";
            case "diasmp", "diamond_smp" -> "dia_smp";
            case "nethop", "netherite_pot", "neth_pot", "nethpot" -> "nethpot";
            case "early_game" -> "vanilla";
            default -> normalized;
        };
    }

    /**
     * True if {@code gamemode} is a subtier-only category — one that exists only
     * in Subtiers.
     */
    public static boolean isSubtierCategory(String gamemode) {
        String normalized = normalizeGamemode(gamemode);
        // Matching uses the normalized name, so aliases count too: "Early Game" becomes "vanilla"
        // and "diamond smp" becomes "dia_smp", and both are in the subtier-only set.
        return normalized != null && SUBTIER_ONLY_CATEGORIES.contains(normalized);
    }

    /**
     * Stats for a specific gamemode.
     */
    public static class GamemodeStats {
        private final String gamemode;
        /**
         * Tier label as received; it may be null, which getTierShort turns into "N/A".
         */
        private final String tier;
        private final int pos;
        private final int elo;
        private final int kills;
        private final int deaths;
        private final int wins;
        private final int losses;
        private final double kd;
        private final double wl;
        /**
         * Not set by the constructor; only withPeak fills it, and it stores null for null or blank
         * input.
         */
        private String peak;

        public GamemodeStats(String gamemode, String tier, int pos, int elo,
                             int kills, int deaths, int wins, int losses,
                             double kd, double wl) {
            this.gamemode = gamemode;
            this.tier = tier;
            this.pos = pos;
            this.elo = elo;
            this.kills = kills;
            this.deaths = deaths;
            this.wins = wins;
            this.losses = losses;
            this.kd = kd;
            this.wl = wl;
        }

        public String getGamemode() { return gamemode; }
        public String getTier() { return tier; }
        public int getPos() { return pos; }
        public int getElo() { return elo; }
        public int getKills() { return kills; }
        public int getDeaths() { return deaths; }
        public int getWins() { return wins; }
        public int getLosses() { return losses; }
        public double getKd() { return kd; }
        public double getWl() { return wl; }
        public String getPeak() { return peak; }
        /**
         * Mutates this instance and returns it for chaining.
         */
        public GamemodeStats withPeak(String peak) { this.peak = (peak != null && !peak.isBlank()) ? peak : null; return this; }

        /**
         * Returns the tier exactly as stored, even when blank; only null becomes "N/A".
         */
        public String getTierShort() {
            if (tier != null) {
                return tier;
            }
            return "N/A";
        }
    }

    /**
     * Clan information.
     */
    public static class ClanInfo {
        private final String tag;
        private final String name;
        private final String colorHex;
        private final String relation;

        public ClanInfo(String tag, String name, String colorHex) {
            this(tag, name, colorHex, "");
        }

        public ClanInfo(String tag, String name, String colorHex, String relation) {
            this.tag = tag;
            this.name = name;
            this.colorHex = colorHex;
            // The relation is never null after construction; the three-argument constructor passes
            // an empty one.
            this.relation = relation == null ? "" : relation;
        }

        public String getTag() { return tag; }
        public String getName() { return name; }
        public String getColorHex() { return colorHex; }
        public String getRelation() { return relation; }
    }
}
