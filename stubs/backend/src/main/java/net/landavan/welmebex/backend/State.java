// Stand-in for the game's server: the in-memory state (players from the seed and those who sign in, tokens,
// clans, inboxes) and the account, profile, leaderboard, event, kit and avatar endpoints.
package net.landavan.welmebex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class State {
    static final long ONLINE_MS = 60_000L;
    private static final long TOKEN_MS = 30L * 24 * 3600 * 1000;
    private static final long CHALLENGE_MS = 120_000L;
    private static final Set<String> PURPOSES = Set.of("token", "link", "web_login", "reauth");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    static final class Player {
        final UUID uuid;
        String name;
        final JsonObject profile;
        final JsonArray history;
        long lastSeen;
        String server = "";
        final List<JsonObject> inbox = new ArrayList<>();
        final Map<String, String> serverModes = new HashMap<>();

        Player(UUID uuid, String name, JsonObject profile, JsonArray history) {
            this.uuid = uuid;
            this.name = name;
            this.profile = profile;
            this.history = history;
        }
    }

    static final class Clan {
        String tag, name, color = "#ff7a00";
        final String createdAt = time(System.currentTimeMillis());
        /** Member to role, in joining order. */
        final Map<Player, String> members = new LinkedHashMap<>();
        /** Invited player to the member who invited them. */
        final Map<Player, Player> invites = new LinkedHashMap<>();
        final List<Relation> relations = new ArrayList<>();
    }

    /** An ally or enemy mark of a clan on another clan (tag) or on a player; expires 0 = never. */
    static final class Relation {
        String type, tag;
        Player player;
        long expires;
    }

    private record Challenge(UUID uuid, String name, String purpose, String secret, long created) {}
    private record Token(Player player, long expires) {}

    final String baseUrl;
    final JsonObject seed;
    final Map<UUID, Player> players = new LinkedHashMap<>();
    final List<Clan> clans = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Player> linkCodes = new HashMap<>();

    State(JsonObject seed, String baseUrl) {
        this.seed = seed;
        this.baseUrl = baseUrl;
        for (JsonElement e : seed.getAsJsonArray("players")) {
            JsonObject p = e.getAsJsonObject();
            UUID uuid = UUID.fromString(str(p, "uuid"));
            players.put(uuid, new Player(uuid, str(p, "name"),
                    p.has("profile") ? p.getAsJsonObject("profile") : new JsonObject(),
                    p.has("history") ? p.getAsJsonArray("history") : new JsonArray()));
        }
    }

    // ---- players, tokens, inboxes -------------------------------------------------------------

    /** The signed-in caller named by the body's auth_token; an unknown or expired token is a 401. */
    Player caller(Backend.Call call) {
        Token token = tokens.get(call.str("auth_token"));
        if (token == null || token.expires < System.currentTimeMillis()) {
            throw new Backend.Failure(401, "Invalid or expired auth token. Sign in again.");
        }
        token.player.lastSeen = System.currentTimeMillis();
        return token.player;
    }

    /** A player by dashed or plain UUID, or by name ignoring case; null when unknown. */
    Player find(String query) {
        String q = query == null ? "" : query.trim();
        if (q.length() == 32 && q.matches("[0-9a-fA-F]{32}")) {
            q = q.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        }
        try {
            return players.get(UUID.fromString(q));
        } catch (IllegalArgumentException notUuid) {
            for (Player p : players.values()) if (p.name.equalsIgnoreCase(q)) return p;
            return null;
        }
    }

    Player named(String name) {
        if (name == null || name.isBlank()) throw new Backend.Failure(400, "A player name is required.");
        Player p = find(name);
        if (p == null) throw new Backend.Failure(404, "Player " + name + " not found.");
        return p;
    }

    boolean online(Player p) {
        return p.lastSeen > 0 && System.currentTimeMillis() - p.lastSeen < ONLINE_MS;
    }

    void send(Player to, Object... fields) {
        to.inbox.add(obj(fields));
    }

    Clan clanOf(Player p) {
        for (Clan c : clans) if (c.members.containsKey(p)) return c;
        return null;
    }

    Clan clanTagged(String tag) {
        for (Clan c : clans) if (c.tag.equalsIgnoreCase(tag)) return c;
        return null;
    }

    /** How self sees other: self_clan, ally_/enemy_ + clan|player from self's clan marks, or "". */
    String relation(Player self, Player other) {
        if (self == null || other == null || self == other) return "";
        Clan mine = clanOf(self), theirs = clanOf(other);
        if (mine == null) return "";
        if (mine == theirs) return "self_clan";
        for (Relation r : liveRelations(mine)) {
            if (r.player == other) return r.type + "_player";
            if (r.tag != null && theirs != null && theirs.tag.equalsIgnoreCase(r.tag)) return r.type + "_clan";
        }
        return "";
    }

    List<Relation> liveRelations(Clan clan) {
        long now = System.currentTimeMillis();
        clan.relations.removeIf(r -> r.expires != 0 && r.expires < now);
        return clan.relations;
    }

    JsonObject clanBadge(Clan c, String relation) {
        return obj("tag", c.tag, "name", c.name, "color_hex", c.color, "relation", relation);
    }

    // ---- sign-in (challenge/complete) and account link ----------------------------------------

    JsonObject challenge(Backend.Call call) {
        UUID uuid;
        try {
            uuid = UUID.fromString(call.str("uuid"));
        } catch (IllegalArgumentException e) {
            throw new Backend.Failure(400, "A valid uuid is required.");
        }
        String name = call.str("name");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new Backend.Failure(400, "A valid name is required.");
        String purpose = call.str("purpose");
        if (!PURPOSES.contains(purpose)) throw new Backend.Failure(400, "Unknown sign-in purpose.");
        String id = hex(16), secret = hex(32), serverHash = hex(20);
        challenges.put(id, new Challenge(uuid, name, purpose, secret, System.currentTimeMillis()));
        return obj("challenge_id", id, "client_secret", secret, "server_hash", serverHash);
    }

    /** The session-service join happens between the two calls; this accepts the answered challenge. */
    JsonObject complete(Backend.Call call) {
        Challenge ch = challenges.remove(call.str("challenge_id"));
        long now = System.currentTimeMillis();
        if (ch == null || !ch.secret.equals(call.str("client_secret")) || now - ch.created > CHALLENGE_MS) {
            throw new Backend.Failure(403, "Unknown or expired sign-in challenge.");
        }
        Player p = players.computeIfAbsent(ch.uuid, uuid -> new Player(uuid, ch.name, new JsonObject(), new JsonArray()));
        p.name = ch.name;
        p.lastSeen = now;
        String token = "emt_" + hex(24);
        long expires = (now + TOKEN_MS) / 1000 * 1000;
        tokens.put(token, new Token(p, expires));
        JsonObject reply = obj("token", token, "minecraft_uuid", p.uuid.toString(), "minecraft_name", p.name,
                "auth_method", "minecraft_session", "expires_at", Instant.ofEpochMilli(expires).toString());
        if (!"token".equals(ch.purpose)) {
            String code = hex(8).toUpperCase(Locale.ROOT).replaceAll("(.{4})(?!$)", "$1-");
            linkCodes.put(code, p);
            reply.addProperty("code", code);
            reply.addProperty("purpose", ch.purpose);
            reply.addProperty("confirm_url", baseUrl + "/api/auth/link-login");
        }
        return reply;
    }

    /** The confirmation page the link code is entered on: ?code=XXXX-XXXX-XXXX-XXXX links the account. */
    JsonObject linkLogin(Backend.Call call) {
        String code = call.query("code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Backend.Failure(400, "Add ?code=XXXX-XXXX-XXXX-XXXX with the code shown in the game.");
        Player p = linkCodes.remove(code);
        if (p == null) throw new Backend.Failure(404, "Unknown or used login code.");
        return obj("linked", true, "minecraft_name", p.name, "minecraft_uuid", p.uuid.toString());
    }

    // ---- profiles, history, matches, leaderboard, social summary ------------------------------

    JsonObject profile(Backend.Call call) {
        Player p = find(call.query("q"));
        if (p == null) throw new Backend.Failure(404, "Player not found.");
        Player self = find(call.query("self_uuid"));
        JsonObject reply = p.profile.deepCopy();
        reply.addProperty("uuid", p.uuid.toString());
        reply.addProperty("name", p.name);
        String relation = relation(self, p);
        Clan clan = clanOf(p);
        reply.add("clan", clan == null ? JsonNull.INSTANCE : clanBadge(clan, relation));
        reply.addProperty("relation", relation);
        if (!reply.has("sources_down")) reply.add("sources_down", new JsonArray());
        return reply;
    }

    JsonObject history(Backend.Call call) {
        Player p = named(call.query("q"));
        return obj("series", p.history);
    }

    /** The seed's matches seen from one player: opponent and win/loss/draw. */
    JsonObject recentMatches(Backend.Call call) {
        Player p = named(call.query("name"));
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("matches")) {
            JsonObject m = e.getAsJsonObject();
            JsonArray pair = m.getAsJsonArray("players");
            int side = pair.get(0).getAsString().equalsIgnoreCase(p.name) ? 0 : pair.get(1).getAsString().equalsIgnoreCase(p.name) ? 1 : -1;
            if (side < 0) continue;
            String winner = str(m, "winner");
            out.add(obj("opponent", pair.get(1 - side).getAsString(), "kit", str(m, "kit"),
                    "result", winner.isEmpty() ? "draw" : winner.equalsIgnoreCase(p.name) ? "win" : "loss",
                    "ranked", m.get("ranked").getAsBoolean(), "score", str(m, "score"),
                    "server", str(m, "server"), "at", str(m, "at")));
        }
        return obj("matches", out);
    }

    /** Players ranked by their WelmeBex elo in one kit, or by their best kit for "overall". */
    JsonObject top(Backend.Call call) {
        String mode = call.query("mode");
        if (!"overall".equals(mode) && !mode.matches("[a-z0-9_-]{1,24}")) throw new Backend.Failure(400, "Unknown mode.");
        int limit;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(call.query("limit"))));
        } catch (NumberFormatException e) {
            limit = 50;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Player p : players.values()) {
            int elo = 0, wins = 0, losses = 0;
            for (JsonElement e : array(p.profile, "visible_welmebex")) {
                JsonObject row = e.getAsJsonObject();
                if ("overall".equals(mode) || mode.equals(str(row, "gamemode"))) elo = Math.max(elo, row.get("elo").getAsInt());
            }
            for (JsonElement e : array(p.profile, "custom_stats")) {
                JsonObject row = e.getAsJsonObject();
                if (!"overall".equals(mode) && !mode.equals(str(row, "gamemode"))) continue;
                wins += row.has("wins") ? row.get("wins").getAsInt() : 0;
                losses += row.has("losses") ? row.get("losses").getAsInt() : 0;
            }
            if (elo > 0) rows.add(obj("player_name", p.name, "elo", elo, "wins", wins, "losses", losses));
        }
        rows.sort(Comparator.comparingInt((JsonObject r) -> -r.get("elo").getAsInt()));
        JsonArray top = new JsonArray();
        rows.stream().limit(limit).forEach(top::add);
        return obj("top", top);
    }

    /** Clan tag, colour and relation (as self_uuid sees them) for each listed player who has any. */
    JsonObject summary(Backend.Call call) {
        Player self = find(call.query("self_uuid"));
        JsonObject out = new JsonObject();
        for (String id : call.query("uuids").split(",")) {
            Player p = find(id);
            if (p == null) continue;
            Clan clan = clanOf(p);
            String relation = relation(self, p);
            if (clan == null && relation.isEmpty()) continue;
            JsonObject entry = obj("relation", relation);
            if (clan != null) entry.add("clan", clanBadge(clan, relation));
            out.add(p.uuid.toString(), entry);
        }
        return obj("players", out);
    }

    // ---- events, kits, avatars ----------------------------------------------------------------

    JsonObject events(Backend.Call call) {
        return obj("events", seed.getAsJsonArray("events"));
    }

    /** The kit catalogue with an ETag from its version; a matching If-None-Match gets 304. */
    JsonObject kits(Backend.Call call) {
        JsonObject catalog = seed.getAsJsonObject("kits");
        String etag = "\"" + str(catalog, "version") + "\"";
        call.exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(call.header("If-None-Match"))) {
            call.status = 304;
            return null;
        }
        return catalog.deepCopy();
    }

    JsonArray kitList() {
        return seed.getAsJsonObject("kits").getAsJsonArray("kits");
    }

    JsonObject kit(String key) {
        for (JsonElement e : kitList()) if (key.equals(str(e.getAsJsonObject(), "key"))) return e.getAsJsonObject();
        return null;
    }

    /** GET /avatar/NAME/64: a 64x64 PNG face in colours taken from the player's UUID. */
    JsonObject avatar(Backend.Call call) {
        String[] parts = call.path.split("/");
        if (parts.length != 4 || !"64".equals(parts[3])) throw new Backend.Failure(404, "Only 64 px avatars exist.");
        Player p = named(parts[2]);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        long bits = p.uuid.getMostSignificantBits();
        g.setColor(new Color(0xC08060 ^ (int) (bits & 0x1F1F1F)));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color((int) (bits >>> 40) & 0x7F7F7F));
        g.fillRect(0, 0, 64, 16);
        g.setColor(Color.WHITE);
        g.fillRect(8, 32, 16, 8);
        g.fillRect(40, 32, 16, 8);
        g.setColor(new Color((int) (p.uuid.getLeastSignificantBits() & 0xFFFFFF)));
        g.fillRect(16, 32, 8, 8);
        g.fillRect(40, 32, 8, 8);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new Backend.Failure(500, "Could not draw the avatar.");
        }
        call.raw = png.toByteArray();
        call.rawType = "image/png";
        return null;
    }

    // ---- JSON and id helpers ------------------------------------------------------------------

    /** A JSON object from key/value pairs; values may be strings, numbers, booleans, JSON or null. */
    static JsonObject obj(Object... fields) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            String key = (String) fields[i];
            Object value = fields[i + 1];
            if (value instanceof JsonElement json) o.add(key, json);
            else if (value instanceof Number n) o.addProperty(key, n);
            else if (value instanceof Boolean b) o.addProperty(key, b);
            else if (value == null) o.add(key, JsonNull.INSTANCE);
            else o.addProperty(key, value.toString());
        }
        return o;
    }

    /** A string field, or "" when missing, null or not a primitive. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** An ISO time with a +00:00 offset, the form both clients' relation lists parse. */
    static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }
}
