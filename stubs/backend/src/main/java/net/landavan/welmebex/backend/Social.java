// Stand-in for the game's server: friends, presence, private and clan chat (delivered to the other player's
// poll), and clans with roles, invites and ally/enemy relations.
package net.landavan.welmebex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.landavan.welmebex.backend.State.Clan;
import net.landavan.welmebex.backend.State.Player;
import net.landavan.welmebex.backend.State.Relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static net.landavan.welmebex.backend.State.obj;

final class Social {
    private static final List<String> ROLES = List.of("member", "recruiter", "commander", "co_leader", "clan_owner");

    private static final class Friendship {
        final Player from, to;
        boolean accepted;

        Friendship(Player from, Player to) {
            this.from = from;
            this.to = to;
        }

        Player other(Player me) { return from == me ? to : from; }
    }

    private final State state;
    private final List<Friendship> friendships = new ArrayList<>();

    Social(State state) {
        this.state = state;
    }

    // ---- friends and presence -------------------------------------------------------------------

    JsonObject friends(Backend.Call call) {
        Player me = state.caller(call);
        String action = call.str("action");
        if ("list".equals(action) || "status".equals(action)) {
            Player only = call.str("player").isEmpty() ? null : state.named(call.str("player"));
            return obj("friends", friendList(me, only));
        }
        Player other = state.named(call.str("player"));
        if (other == me) throw new Backend.Failure(400, "That is you.");
        Friendship f = friendship(me, other);
        switch (action) {
            case "add" -> {
                if (f != null && f.accepted) throw new Backend.Failure(409, "You are already friends with " + other.name + ".");
                if (f != null && f.from == me) throw new Backend.Failure(409, "Friend request to " + other.name + " is already pending.");
                if (f != null) return accept(me, f);
                friendships.add(new Friendship(me, other));
                state.send(other, "type", "friend_request", "from_name", me.name);
                return obj("message", "Friend request sent to " + other.name + ".");
            }
            case "accept" -> {
                if (f == null || f.accepted || f.to != me) throw new Backend.Failure(404, "No friend request from " + other.name + ".");
                return accept(me, f);
            }
            case "deny", "remove" -> {
                if (f == null || ("deny".equals(action) && (f.accepted || f.to != me))) {
                    throw new Backend.Failure(404, "deny".equals(action) ? "No friend request from " + other.name + "." : other.name + " is not on your friends list.");
                }
                friendships.remove(f);
                return obj("message", ("deny".equals(action) ? "Denied " : "Removed ") + other.name + ".");
            }
            default -> throw new Backend.Failure(400, "Unknown friends action: " + action + ".");
        }
    }

    private JsonObject accept(Player me, Friendship f) {
        f.accepted = true;
        state.send(f.from, "type", "friend_accept", "from_name", me.name);
        return obj("message", "You are now friends with " + f.from.name + ".");
    }

    private Friendship friendship(Player a, Player b) {
        for (Friendship f : friendships) if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        return null;
    }

    private JsonArray friendList(Player me, Player only) {
        JsonArray out = new JsonArray();
        for (Friendship f : friendships) {
            Player other = f.other(me);
            if ((f.from != me && f.to != me) || (only != null && other != only)) continue;
            boolean online = f.accepted && state.online(other);
            out.add(obj("uuid", other.uuid.toString(), "name", other.name, "status", f.accepted ? "accepted" : "pending",
                    "direction", f.from == me ? "outgoing" : "incoming", "online", online, "server", online ? other.server : ""));
        }
        return out;
    }

    /** Any action but "offline" marks the caller online on the given server. */
    JsonObject presence(Backend.Call call) {
        Player me = state.caller(call);
        if ("offline".equals(call.str("action"))) {
            me.lastSeen = 0;
            me.server = "";
        } else if (call.body.has("server")) {
            me.server = call.str("server");
        }
        return obj("online", state.online(me));
    }

    /** The combined poll: friends (with a hash of the list), pending clan invites, and the inbox. */
    JsonObject poll(Backend.Call call) {
        Player me = state.caller(call);
        if (call.body.has("server")) me.server = call.str("server");
        JsonArray friends = friendList(me, null);
        StringBuilder shape = new StringBuilder();
        friends.forEach(f -> shape.append(State.str(f.getAsJsonObject(), "uuid")).append(State.str(f.getAsJsonObject(), "status"))
                .append(State.str(f.getAsJsonObject(), "direction")).append(';'));
        return obj("friends", friends, "friends_hash", Integer.toHexString(shape.toString().hashCode()),
                "pending_invites", invitesFor(me), "messages", drain(me));
    }

    private JsonArray drain(Player me) {
        JsonArray out = new JsonArray();
        me.inbox.forEach(out::add);
        me.inbox.clear();
        return out;
    }

    // ---- chat -------------------------------------------------------------------------------------

    JsonObject chat(Backend.Call call) {
        Player me = state.caller(call);
        String action = call.str("action");
        if ("poll".equals(action)) {
            if (call.body.has("server")) me.server = call.str("server");
            return obj("messages", drain(me));
        }
        String message = call.str("message").strip();
        if (message.isEmpty() || message.length() > 256) throw new Backend.Failure(400, "A message must be 1-256 characters.");
        if ("pm".equals(action)) {
            Player to = state.named(call.str("player"));
            if (to == me) throw new Backend.Failure(400, "You cannot message yourself.");
            state.send(to, "type", "pm", "from_name", me.name, "message", message);
            return obj("message", "Message sent to " + to.name + ".");
        }
        if (!"clan".equals(action)) throw new Backend.Failure(400, "Unknown chat action: " + action + ".");
        Clan clan = ownClan(me);
        int delivered = 0;
        for (Player member : clan.members.keySet()) {
            if (member == me || !state.online(member)) continue;
            state.send(member, "type", "clan", "from_name", me.name, "message", message, "tag", clan.tag);
            delivered++;
        }
        return obj("delivered", delivered, "message", "Clan message delivered to " + delivered + " online member(s).");
    }

    // ---- clans ------------------------------------------------------------------------------------

    JsonObject clan(Backend.Call call) {
        Player me = state.caller(call);
        String action = call.str("action");
        switch (action) {
            case "create" -> {
                if (state.clanOf(me) != null) throw new Backend.Failure(409, "Leave your clan first.");
                String tag = call.str("tag"), name = call.str("name").strip();
                if (!tag.matches("[A-Za-z0-9]{2,8}")) throw new Backend.Failure(400, "A clan tag is 2-8 letters or digits.");
                if (name.isEmpty() || name.length() > 32) throw new Backend.Failure(400, "A clan name is 1-32 characters.");
                if (state.clanTagged(tag) != null) throw new Backend.Failure(409, "The tag " + tag.toUpperCase(Locale.ROOT) + " is taken.");
                Clan clan = new Clan();
                clan.tag = tag.toUpperCase(Locale.ROOT);
                clan.name = name;
                clan.members.put(me, "clan_owner");
                state.clans.add(clan);
                return obj("clan", summary(clan), "message", "Clan [" + clan.tag + "] created.");
            }
            case "pending_invites" -> {
                return obj("invites", invitesFor(me));
            }
            case "accept", "decline" -> {
                Clan clan = state.clanTagged(call.str("tag"));
                if (clan == null || !clan.invites.containsKey(me)) throw new Backend.Failure(404, "No invite from clan " + call.str("tag") + ".");
                if ("accept".equals(action) && state.clanOf(me) != null) throw new Backend.Failure(409, "Leave your clan first.");
                clan.invites.remove(me);
                if ("decline".equals(action)) return obj("message", "Clan invite declined.");
                clan.members.put(me, "member");
                return obj("clan", summary(clan), "message", "You joined [" + clan.tag + "].");
            }
            case "info" -> {
                String query = call.str("query");
                Clan clan = query.isEmpty() ? ownClan(me) : state.clanTagged(query);
                if (clan == null && state.find(query) != null) clan = state.clanOf(state.find(query));
                if (clan == null) throw new Backend.Failure(404, "No clan found for " + query + ".");
                return obj("clan", summary(clan), "members", roster(clan, false));
            }
            default -> {
                return memberAction(me, ownClan(me), action, call);
            }
        }
    }

    /** The actions of a clan member on their own clan. */
    private JsonObject memberAction(Player me, Clan clan, String action, Backend.Call call) {
        int power = power(clan.members.get(me));
        switch (action) {
            case "status" -> {
                return obj("clan", summary(clan), "members", roster(clan, false), "role", clan.members.get(me));
            }
            case "members" -> {
                return obj("clan", summary(clan), "members", roster(clan, true));
            }
            case "leave" -> {
                if ("clan_owner".equals(clan.members.get(me)) && clan.members.size() > 1) {
                    throw new Backend.Failure(409, "Transfer ownership or kick the other members first.");
                }
                clan.members.remove(me);
                if (clan.members.isEmpty()) state.clans.remove(clan);
                return obj("message", clan.members.isEmpty() ? "Clan [" + clan.tag + "] disbanded." : "You left [" + clan.tag + "].");
            }
            case "invite" -> {
                if (power < 40 && !"recruiter".equals(clan.members.get(me))) throw new Backend.Failure(403, "Your role cannot invite.");
                Player other = state.named(call.str("player"));
                if (state.clanOf(other) != null) throw new Backend.Failure(409, other.name + " is already in a clan.");
                clan.invites.put(other, me);
                state.send(other, "type", "clan_invite", "from_name", me.name, "message", "[" + clan.tag + "] " + clan.name, "tag", clan.tag);
                return obj("message", "Invited " + other.name + " to [" + clan.tag + "].");
            }
            case "kick" -> {
                Player other = state.named(call.str("player"));
                if (clan.invites.containsKey(other) && power >= 40) {
                    clan.invites.remove(other);
                    return obj("message", "Invite to " + other.name + " withdrawn.");
                }
                target(clan, me, other, power);
                clan.members.remove(other);
                return obj("message", other.name + " was removed from [" + clan.tag + "].");
            }
            case "set_role", "promote", "demote" -> {
                Player other = state.named(call.str("player"));
                int current = ROLES.indexOf(target(clan, me, other, power));
                int next = "promote".equals(action) ? current + 1 : "demote".equals(action) ? current - 1
                        : ROLES.indexOf(call.str("role").toLowerCase(Locale.ROOT));
                if (next < 0 || next >= ROLES.size() - 1) throw new Backend.Failure(400, other.name + " cannot take that role.");
                if (power(ROLES.get(next)) >= power) throw new Backend.Failure(403, "You cannot give a role as high as your own.");
                clan.members.put(other, ROLES.get(next));
                return obj("clan", summary(clan), "role", ROLES.get(next), "message", other.name + " is now " + ROLES.get(next) + ".");
            }
            case "transfer" -> {
                if (power < 50) throw new Backend.Failure(403, "Only the owner can transfer the clan.");
                Player other = state.named(call.str("player"));
                target(clan, me, other, power);
                clan.members.put(other, "clan_owner");
                clan.members.put(me, "co_leader");
                return obj("message", other.name + " now owns [" + clan.tag + "].");
            }
            case "color" -> {
                if (power < 40) throw new Backend.Failure(403, "Your role cannot change the colour.");
                String color = call.str("color").strip();
                if (!color.startsWith("#")) color = "#" + color;
                if (!color.matches("#[0-9A-Fa-f]{6}")) throw new Backend.Failure(400, "A colour is #RRGGBB.");
                clan.color = color.toLowerCase(Locale.ROOT);
                return obj("clan", summary(clan));
            }
            case "relations" -> {
                JsonArray out = new JsonArray();
                for (Relation r : state.liveRelations(clan)) {
                    Clan target = r.tag == null ? null : state.clanTagged(r.tag);
                    out.add(obj("relation_type", r.type, "target_type", r.tag != null ? "clan" : "player",
                            "tag", r.tag != null ? r.tag : "", "name", r.tag != null ? (target != null ? target.name : r.tag) : r.player.name,
                            "expires_at", r.expires == 0 ? null : State.time(r.expires)));
                }
                return obj("clan", summary(clan), "relations", out);
            }
            case "ally_add", "enemy_add", "ally_remove", "enemy_remove" -> {
                return relation(me, clan, power, action, call);
            }
            default -> throw new Backend.Failure(400, "Unknown clan action: " + action + ".");
        }
    }

    /** ally_/enemy_ add or remove: the query names a clan tag, else a player; enemies may expire. */
    private JsonObject relation(Player me, Clan clan, int power, String action, Backend.Call call) {
        if (power < 30) throw new Backend.Failure(403, "Your role cannot change relations.");
        String type = action.substring(0, action.indexOf('_'));
        String query = call.str("query");
        Clan targetClan = state.clanTagged(query);
        Player targetPlayer = targetClan == null ? state.find(query) : null;
        if (targetClan == null && targetPlayer == null) throw new Backend.Failure(404, "No clan or player named " + query + ".");
        if (targetClan == clan || (targetPlayer != null && clan.members.containsKey(targetPlayer))) {
            throw new Backend.Failure(400, "That is your own clan.");
        }
        JsonObject label = targetClan != null ? obj("tag", targetClan.tag, "name", targetClan.name, "relation_type", type)
                : obj("name", targetPlayer.name, "relation_type", type);
        boolean found = false;
        for (Iterator<Relation> it = state.liveRelations(clan).iterator(); it.hasNext(); ) {
            Relation r = it.next();
            boolean same = targetClan != null ? targetClan.tag.equals(r.tag) : r.player == targetPlayer;
            if (same && (action.endsWith("_add") || type.equals(r.type))) {
                it.remove();
                found = true;
            }
        }
        if (action.endsWith("_remove")) {
            if (!found) throw new Backend.Failure(404, "No " + type + " relation with " + query + ".");
            return obj("clan", summary(clan), "relation", label, "message", "Removed " + type + " " + query + ".");
        }
        Relation r = new Relation();
        r.type = type;
        r.tag = targetClan != null ? targetClan.tag : null;
        r.player = targetPlayer;
        String duration = call.str("duration");
        if ("enemy".equals(type) && !duration.isEmpty()) {
            if (!duration.matches("\\d{1,3}[hd]")) throw new Backend.Failure(400, "A duration is like 1h, 3h, 1d or 7d.");
            long n = Long.parseLong(duration.substring(0, duration.length() - 1));
            r.expires = System.currentTimeMillis() + n * (duration.endsWith("d") ? 86_400_000L : 3_600_000L);
        }
        clan.relations.add(r);
        return obj("clan", summary(clan), "relation", label, "message", ("ally".equals(type) ? "Allied with " : "Marked as enemy: ") + query + ".");
    }

    /** Checks that other is a member the caller may manage; returns other's role. */
    private String target(Clan clan, Player me, Player other, int power) {
        String role = clan.members.get(other);
        if (role == null) throw new Backend.Failure(404, other.name + " is not in [" + clan.tag + "].");
        if (other == me || power < 40 || power(role) >= power) throw new Backend.Failure(403, "You cannot manage " + other.name + ".");
        return role;
    }

    private Clan ownClan(Player me) {
        Clan clan = state.clanOf(me);
        if (clan == null) throw new Backend.Failure(404, "You are not in a clan.");
        return clan;
    }

    private static int power(String role) {
        return (ROLES.indexOf(role) + 1) * 10;
    }

    private JsonArray invitesFor(Player me) {
        JsonArray out = new JsonArray();
        for (Clan clan : state.clans) {
            Player by = clan.invites.get(me);
            if (by != null) out.add(obj("tag", clan.tag, "name", clan.name, "invited_by", by.name));
        }
        return out;
    }

    /** The clan card: its members with status active or invited. */
    private JsonObject summary(Clan clan) {
        JsonArray members = new JsonArray();
        clan.members.forEach((p, role) -> members.add(obj("name", p.name, "role", role, "status", "active")));
        clan.invites.keySet().forEach(p -> members.add(obj("name", p.name, "role", "member", "status", "invited")));
        return obj("tag", clan.tag, "name", clan.name, "color_hex", clan.color, "member_count", clan.members.size(),
                "created_at", clan.createdAt, "members", members);
    }

    /** Members with role, online state and server; with invited also lists pending invites. */
    private JsonArray roster(Clan clan, boolean withInvited) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Player, String> e : clan.members.entrySet()) {
            Player p = e.getKey();
            boolean online = state.online(p);
            out.add(obj("name", p.name, "uuid", p.uuid.toString(), "role", e.getValue(), "status", "active",
                    "online", online, "server", online ? p.server : ""));
        }
        if (withInvited) clan.invites.keySet().forEach(p -> out.add(obj("name", p.name, "role", "member", "status", "invited", "online", false)));
        return out;
    }
}
