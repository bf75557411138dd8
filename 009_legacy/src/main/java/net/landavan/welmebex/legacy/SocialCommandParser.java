/*
 * Turns the argument array of a social command into an endpoint name and a JSON body, and it
 * rejects malformed input with an IllegalArgumentException carrying a usage message. args[0] is
 * not read, args[1] picks the friend, msg or clan group, and later elements give the action and
 * its operands. Player names, roles and colours are checked against fixed patterns and sets. The
 * returned Request holds the endpoint (friends, chat or clan), the body and a label for display.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SocialCommandParser {
    /**
     * Actions are lower-cased before lookup, so these sets hold lower-case words only.
     */
    private static final Set<String> FRIEND_WITH_PLAYER = set("add", "accept", "deny", "remove", "status");
    private static final Set<String> CLAN_PLAYER = set("invite", "kick", "promote", "demote", "transfer");
    private static final Set<String> CLAN_ROLES = set("co_leader", "commander", "recruiter", "member");
    private static final Set<String> CLAN_NO_ARG = set("status", "members", "relations", "leave", "pending_invites");

    private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }

    private SocialCommandParser() {}

    /**
     * displayAction falls back to the body's action unless a label is passed, as the ally and
     * enemy list form does.
     */
    static final class Request {
        final String endpoint;
        final JsonObject body;
        final String displayAction;
        Request(String endpoint, JsonObject body) {
            this(endpoint, body, body.has("action") ? body.get("action").getAsString() : "");
        }
        Request(String endpoint, JsonObject body, String displayAction) {
            this.endpoint = endpoint;
            this.body = body;
            this.displayAction = displayAction;
        }
    }

    static Request parse(String[] args) {
        if (args.length < 2) throw new IllegalArgumentException("Missing social action.");
        String group = args[1].toLowerCase(Locale.ROOT);
        JsonObject body = new JsonObject();
        if ("friend".equals(group) || "friends".equals(group)) {
            // With no action, friends default to list. Both [x, friend] and [x, friend, list] give
            // action list, but extra words after list are rejected.
            String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "list";
            if ("list".equals(action) && args.length <= 3) {
                body.addProperty("action", action);
            } else if (FRIEND_WITH_PLAYER.contains(action) && args.length == 4 && validPlayer(args[3])) {
                body.addProperty("action", action);
                body.addProperty("player", args[3]);
            } else {
                throw new IllegalArgumentException("Use /welmebex friend list|add|accept|deny|remove|status [player]");
            }
            return new Request("friends", body);
        }
        if ("msg".equals(group)) {
            // Needs a valid name and at least one message word. Everything from index 3 is joined
            // by message.
            if (args.length < 4 || !validPlayer(args[2])) {
                throw new IllegalArgumentException("Use /welmebex msg <player> <message>");
            }
            body.addProperty("action", "pm");
            body.addProperty("player", args[2]);
            body.addProperty("message", message(args, 3));
            return new Request("chat", body);
        }
        if (!"clan".equals(group)) throw new IllegalArgumentException("Unknown social command.");
        if (args.length < 3) throw new IllegalArgumentException("Use /welmebex clan <action>");
        String action = args[2].toLowerCase(Locale.ROOT);
        if ("chat".equals(action)) {
            if (args.length < 4) throw new IllegalArgumentException("Use /welmebex clan chat <message>");
            body.addProperty("action", "clan");
            body.addProperty("message", message(args, 3));
            return new Request("chat", body);
        }
        // Branches are tried in order. ally and enemy match either the list form or add/remove
        // with a target and an optional duration. For example, clan ally add FOO 7d gives ally_add
        // with query FOO and duration 7d.
        if (CLAN_NO_ARG.contains(action) && args.length == 3) {
            body.addProperty("action", action);
        } else if (CLAN_PLAYER.contains(action) && args.length == 4 && validPlayer(args[3])) {
            body.addProperty("action", action);
            body.addProperty("player", args[3]);
        } else if ("role".equals(action) && args.length == 5 && validPlayer(args[3])
                && CLAN_ROLES.contains(args[4].toLowerCase(Locale.ROOT))) {
            body.addProperty("action", "set_role");
            body.addProperty("player", args[3]);
            body.addProperty("role", args[4].toLowerCase(Locale.ROOT));
        } else if (("ally".equals(action) || "enemy".equals(action)) && args.length == 4
                && "list".equalsIgnoreCase(args[3])) {
            // Both the ally and enemy lists send the same relations action. Only the display label
            // tells them apart.
            body.addProperty("action", "relations");
            return new Request("clan", body, action + "_list");
        } else if (("accept".equals(action) || "decline".equals(action)) && args.length == 4) {
            body.addProperty("action", action);
            body.addProperty("tag", args[3]);
        } else if ("create".equals(action) && args.length >= 5) {
            body.addProperty("action", action);
            body.addProperty("tag", args[3]);
            body.addProperty("name", message(args, 4));
        } else if ("info".equals(action) && args.length <= 4) {
            body.addProperty("action", action);
            if (args.length == 4) body.addProperty("query", args[3]);
        } else if ("color".equals(action) && args.length == 4 && args[3].matches("#[A-Fa-f0-9]{6}")) {
            body.addProperty("action", action);
            body.addProperty("color", args[3]);
        } else if (("ally".equals(action) || "enemy".equals(action)) && args.length >= 5
                && args.length <= 6 && ("add".equalsIgnoreCase(args[3]) || "remove".equalsIgnoreCase(args[3]))) {
            body.addProperty("action", action + "_" + args[3].toLowerCase(Locale.ROOT));
            body.addProperty("query", args[4]);
            if (args.length == 6) body.addProperty("duration", args[5]);
        } else {
            throw new IllegalArgumentException("Invalid clan action or arguments.");
        }
        return new Request("clan", body);
    }

    /**
     * Joins args from start with single spaces. [a, b, hi, there] from 2 gives "hi there", 8
     * characters. An empty result or one over 256 characters throws.
     */
    static String message(String[] args, int start) {
        StringBuilder result = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (result.length() > 0) result.append(' ');
            result.append(args[i]);
        }
        if (result.length() == 0 || result.length() > 256) {
            throw new IllegalArgumentException("Message must be 1-256 characters.");
        }
        return result.toString();
    }

    /**
     * Names are 1 to 16 letters, digits or underscores, and the case is kept.
     */
    private static boolean validPlayer(String value) {
        return value.matches("[A-Za-z0-9_]{1,16}");
    }
}
