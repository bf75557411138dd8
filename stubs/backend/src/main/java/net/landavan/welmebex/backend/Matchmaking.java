// Stand-in for the game's server: the queue (two waiting players who share a kit and mode are matched onto a
// server both allow, with a signed match payload), duel challenges, server preferences, counts and FFA arenas.
package net.landavan.welmebex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.landavan.welmebex.backend.State.Player;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static net.landavan.welmebex.backend.State.obj;
import static net.landavan.welmebex.backend.State.str;

final class Matchmaking {
    private static final long INVITE_MS = 60_000L;
    private static final Set<String> SERVER_MODES = Set.of("normal", "unfavored", "disabled");

    private record Mode(String kit, boolean ranked) {}

    private static final class Ticket {
        final String id = State.hex(16);
        final Player player;
        final List<Mode> modes;
        JsonObject result;
        Invite invite;

        Ticket(Player player, List<Mode> modes) {
            this.player = player;
            this.modes = modes;
        }

        boolean waiting() { return result == null && invite == null; }
    }

    private static final class Invite {
        final String id = State.hex(16);
        Player from, to;
        String kit;
        long expires;
        Ticket ticket;
        /** "", "declined" or "accepted". */
        String outcome = "";

        boolean open() { return outcome.isEmpty() && System.currentTimeMillis() < expires; }
    }

    private final State state;
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Map<String, Integer> ffaJoins = new HashMap<>();
    private final byte[] signingKey = State.hex(32).getBytes(StandardCharsets.UTF_8);

    Matchmaking(State state) {
        this.state = state;
    }

    // ---- queue ----------------------------------------------------------------------------------

    JsonObject join(Backend.Call call) {
        Player p = state.caller(call);
        if (!queueOpen()) throw new Backend.Failure(409, "The queue is closed right now.");
        List<Mode> modes = new ArrayList<>();
        for (JsonElement e : State.array(call.body, "modes")) {
            JsonObject m = e.getAsJsonObject();
            modes.add(new Mode(str(m, "kit"), "true".equals(str(m, "ranked"))));
        }
        if (modes.isEmpty()) modes.add(new Mode(call.str("gamemode"), "true".equals(call.str("ranked"))));
        for (Mode m : modes) {
            if ("all".equals(m.kit)) continue;
            JsonObject kit = state.kit(m.kit);
            if (kit == null) throw new Backend.Failure(400, "Unknown kit: " + m.kit + ".");
            if (kit.has("open") && !kit.get("open").getAsBoolean()) {
                throw new Backend.Failure(409, "The " + str(kit, "name") + " queue is closed.");
            }
        }
        drop(p);
        Ticket ticket = new Ticket(p, modes);
        tickets.put(ticket.id, ticket);
        for (Ticket other : tickets.values()) {
            if (other != ticket && other.waiting() && other.player != p && tryMatch(ticket, other)) break;
        }
        return obj("ticket_id", ticket.id, "status", ticket.result != null ? "match_found" : "searching");
    }

    /** GET ?ticket_id= (main client) and POST {ticket_id} (legacy) read the same ticket. */
    JsonObject status(Backend.Call call) {
        String id = call.query.containsKey("ticket_id") ? call.query("ticket_id") : call.str("ticket_id");
        Ticket t = tickets.get(id);
        if (t == null) throw new Backend.Failure(404, "Unknown or expired ticket.");
        if (t.result != null) return t.result.deepCopy();
        Invite inv = t.invite;
        if (inv == null) return obj("status", "searching");
        if ("declined".equals(inv.outcome)) return obj("status", "challenge_declined", "by", inv.to.name);
        if (!inv.open()) return obj("status", "challenge_expired", "target", inv.to.name);
        return obj("status", "challenge_pending", "target", inv.to.name,
                "expires_in", (inv.expires - System.currentTimeMillis() + 999) / 1000);
    }

    JsonObject leave(Backend.Call call) {
        Ticket t = tickets.remove(call.str("ticket_id"));
        if (t != null && t.invite != null && t.invite.outcome.isEmpty()) invites.remove(t.invite.id);
        return obj();
    }

    /** Removes the player's earlier tickets: one ticket per player. */
    private void drop(Player p) {
        for (Iterator<Ticket> it = tickets.values().iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.player != p) continue;
            if (t.invite != null && t.invite.outcome.isEmpty()) invites.remove(t.invite.id);
            it.remove();
        }
    }

    private boolean tryMatch(Ticket a, Ticket b) {
        for (Mode ma : a.modes) {
            for (Mode mb : b.modes) {
                if (ma.ranked != mb.ranked || !(ma.kit.equals(mb.kit) || "all".equals(ma.kit) || "all".equals(mb.kit))) continue;
                String kit = !"all".equals(ma.kit) ? ma.kit : !"all".equals(mb.kit) ? mb.kit
                        : str(state.kitList().get(0).getAsJsonObject(), "key");
                JsonObject[] match = match(a.player, b.player, kit, ma.ranked);
                if (match == null) return false;
                a.result = match[0];
                b.result = match[1];
                return true;
            }
        }
        return false;
    }

    /**
     * The two players' views of one match: the server both allow (fewest "unfavored" marks, then
     * priority), and the payload the client forwards to it, signed with this server's key.
     */
    private JsonObject[] match(Player a, Player b, String kit, boolean ranked) {
        JsonObject server = null;
        int best = Integer.MAX_VALUE;
        for (JsonElement e : state.seed.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            String ma = a.serverModes.getOrDefault(str(s, "id"), "normal"), mb = b.serverModes.getOrDefault(str(s, "id"), "normal");
            if (!s.get("online").getAsBoolean() || "disabled".equals(ma) || "disabled".equals(mb)) continue;
            int score = (("unfavored".equals(ma) ? 1 : 0) + ("unfavored".equals(mb) ? 1 : 0)) * 100_000 + s.get("priority").getAsInt();
            if (score < best) {
                best = score;
                server = s;
            }
        }
        if (server == null) return null;
        String matchId = State.hex(16);
        JsonArray uuids = new JsonArray();
        uuids.add(a.uuid.toString());
        uuids.add(b.uuid.toString());
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = base64.encodeToString(obj("match_id", matchId, "kit", kit, "ranked", ranked,
                "server", str(server, "id"), "players", uuids, "issued_at", System.currentTimeMillis() / 1000)
                .toString().getBytes(StandardCharsets.UTF_8));
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            signature = base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new Backend.Failure(500, "Could not sign the match.");
        }
        JsonObject[] views = new JsonObject[2];
        Player[] sides = {a, b};
        for (int i = 0; i < 2; i++) {
            Player opponent = sides[1 - i];
            views[i] = obj("status", "match_found", "server", str(server, "address"),
                    "payload", payload, "signature", signature,
                    "kit", kit, "gamemode", kit, "ranked", ranked,
                    "opponent", obj("name", opponent.name, "uuid", opponent.uuid.toString()));
        }
        return views;
    }

    // ---- duels ----------------------------------------------------------------------------------

    JsonObject challenge(Backend.Call call) {
        Player me = state.caller(call);
        Player target = state.named(call.str("target"));
        if (target == me) throw new Backend.Failure(400, "You cannot duel yourself.");
        String kit = call.str("gamemode");
        if (state.kit(kit) == null) throw new Backend.Failure(400, "Unknown kit: " + kit + ".");
        drop(me);
        Ticket ticket = new Ticket(me, List.of(new Mode(kit, false)));
        Invite inv = new Invite();
        inv.from = me;
        inv.to = target;
        inv.kit = kit;
        inv.expires = System.currentTimeMillis() + INVITE_MS;
        inv.ticket = ticket;
        ticket.invite = inv;
        tickets.put(ticket.id, ticket);
        invites.put(inv.id, inv);
        state.send(target, "type", "duel_invite", "from_name", me.name, "invite_id", inv.id, "gamemode", kit);
        return obj("ticket_id", ticket.id, "invite_id", inv.id, "target", target.name);
    }

    JsonObject challenges(Backend.Call call) {
        Player me = state.caller(call);
        JsonArray incoming = new JsonArray(), outgoing = new JsonArray();
        for (Invite inv : invites.values()) {
            if (!inv.open()) continue;
            long left = (inv.expires - System.currentTimeMillis() + 999) / 1000;
            if (inv.to == me) incoming.add(obj("invite_id", inv.id, "from", inv.from.name, "gamemode", inv.kit, "expires_in", left));
            if (inv.from == me) outgoing.add(obj("invite_id", inv.id, "to", inv.to.name, "gamemode", inv.kit, "expires_in", left));
        }
        return obj("incoming", incoming, "outgoing", outgoing);
    }

    /** Accepting answers with the match at once (the challenger sees it on the ticket); declining ends the ticket. */
    JsonObject respond(Backend.Call call) {
        Player me = state.caller(call);
        Invite inv = invites.get(call.str("invite_id"));
        if (inv == null || inv.to != me || !inv.open()) throw new Backend.Failure(404, "The duel invite is gone.");
        if (!"true".equals(call.str("accept"))) {
            inv.outcome = "declined";
            state.send(inv.from, "type", "duel_declined", "from_name", me.name, "invite_id", inv.id);
            return obj("status", "challenge_declined", "invite_id", inv.id);
        }
        JsonObject[] match = match(inv.from, me, inv.kit, false);
        if (match == null) throw new Backend.Failure(503, "No match server is online.");
        inv.outcome = "accepted";
        inv.ticket.result = match[0];
        drop(me);
        state.send(inv.from, "type", "duel_accepted", "from_name", me.name, "invite_id", inv.id);
        return match[1];
    }

    // ---- servers, counts, FFA ---------------------------------------------------------------------

    JsonObject servers(Backend.Call call) {
        Player me = state.caller(call);
        String action = call.str("action");
        if ("set".equals(action)) {
            String id = call.str("server_id");
            if (server(id) == null) throw new Backend.Failure(404, "Unknown server: " + id + ".");
            if (!SERVER_MODES.contains(call.str("mode"))) throw new Backend.Failure(400, "Mode must be normal, unfavored or disabled.");
            me.serverModes.put(id, call.str("mode"));
        } else if (!"list".equals(action)) {
            throw new Backend.Failure(400, "Unknown action: " + action + ".");
        }
        return obj("servers", serverList(me), "queue_open", queueOpen(),
                "unfavored_after_s", state.seed.get("unfavored_after_s").getAsInt());
    }

    JsonObject counts(Backend.Call call) {
        JsonObject kits = new JsonObject();
        for (JsonElement e : state.kitList()) {
            JsonObject kit = e.getAsJsonObject();
            kits.add(str(kit, "key"), obj("open", !kit.has("open") || kit.get("open").getAsBoolean(), "ranked", 0, "unranked", 0));
        }
        int total = 0;
        for (Ticket t : tickets.values()) {
            if (!t.waiting()) continue;
            total++;
            for (Mode m : t.modes) {
                for (String key : kits.keySet()) {
                    if (!"all".equals(m.kit) && !m.kit.equals(key)) continue;
                    JsonObject counts = kits.getAsJsonObject(key);
                    String field = m.ranked ? "ranked" : "unranked";
                    counts.addProperty(field, counts.get(field).getAsInt() + 1);
                }
            }
        }
        JsonObject ffaKits = new JsonObject();
        JsonArray arenas = state.seed.getAsJsonArray("ffa");
        for (JsonElement e : arenas) {
            String kit = str(e.getAsJsonObject(), "kit");
            ffaKits.add(kit, obj("players", ffaJoins.getOrDefault(kit, 0)));
        }
        return obj("queue_open", queueOpen(), "total", total, "kits", kits, "servers", serverList(null),
                "kits_version", str(state.seed.getAsJsonObject("kits"), "version"),
                "ffa", obj("available", !arenas.isEmpty(), "kits", ffaKits));
    }

    /** The older per-kit total: counts {kit: waiting players}. */
    JsonObject kitCounts(Backend.Call call) {
        JsonObject kits = counts(call).getAsJsonObject("kits"), out = new JsonObject();
        for (String key : kits.keySet()) {
            out.addProperty(key, kits.getAsJsonObject(key).get("ranked").getAsInt() + kits.getAsJsonObject(key).get("unranked").getAsInt());
        }
        return obj("counts", out);
    }

    /** The seed's arena for the kit: address, name and the steps the client runs after joining. */
    JsonObject joinFfa(Backend.Call call) {
        String kit = call.str("kit");
        for (JsonElement e : state.seed.getAsJsonArray("ffa")) {
            JsonObject arena = e.getAsJsonObject();
            if (!kit.equals(str(arena, "kit"))) continue;
            ffaJoins.merge(kit, 1, Integer::sum);
            return arena.deepCopy();
        }
        throw new Backend.Failure(404, "No FFA arena is open for " + kit + ".");
    }

    private JsonArray serverList(Player me) {
        JsonArray out = new JsonArray();
        for (JsonElement e : state.seed.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            String id = str(s, "id");
            int waiting = 0;
            for (Ticket t : tickets.values()) if (t.waiting() && !"disabled".equals(t.player.serverModes.get(id))) waiting++;
            out.add(obj("id", id, "name", str(s, "name"), "priority", s.get("priority").getAsInt(),
                    "online", s.get("online").getAsBoolean(), "waiting", waiting, "city", str(s, "city"),
                    "country", str(s, "country"), "mode", me == null ? "normal" : me.serverModes.getOrDefault(id, "normal")));
        }
        return out;
    }

    private JsonObject server(String id) {
        for (JsonElement e : state.seed.getAsJsonArray("servers")) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private boolean queueOpen() {
        return state.seed.get("queue_open").getAsBoolean();
    }
}
