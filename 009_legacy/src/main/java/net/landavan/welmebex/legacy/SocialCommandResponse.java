/*
 * Turns a Social service JSON reply into at most twenty chat lines, choosing a formatter first by
 * action name and then by which fields the reply carries. Each branch appends to one fresh list,
 * and the field readers return null or false for missing or mistyped fields, so formatters skip
 * entries or use fallbacks instead of failing on them. Server text is passed through safe with a
 * length bound before display. An empty result is replaced at the end by a message chosen for the
 * action.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Formats Social request responses for a bounded chat surface. */
final class SocialCommandResponse {
    private SocialCommandResponse() {}

    /**
     * Branch order matters: status goes to the friends formatter whenever the reply has a friends
     * array, and only otherwise to the member formatter, so status with an empty friends array
     * yields no lines and ends as "No friends or requests.".
     */
    static List<String> format(String action, JsonObject root) {
        if (root == null) return Collections.singletonList("Social request failed.");
        List<String> out = new ArrayList<>();
        if ("ally_list".equals(action) || "enemy_list".equals(action) || "relations".equals(action)) {
            formatRelations(action, root, out);
        } else if (("list".equals(action) || "status".equals(action)) && array(root, "friends") != null) {
            formatFriends(root.getAsJsonArray("friends"), out);
        } else if ("members".equals(action) || "status".equals(action)) {
            formatMembers(action, root, out);
        } else if ("pending_invites".equals(action)) {
            formatInvites(root, out);
        } else if ("set_role".equals(action) && string(root, "role") != null) {
            out.add("Role updated: " + safe(string(root, "role"), 32));
        } else if (root.has("relation") && root.get("relation").isJsonObject()) {
            JsonObject relation = root.getAsJsonObject("relation");
            String label = first(string(relation, "tag"), string(relation, "name"));
            out.add("Relation updated: " + safe(label == null ? "?" : label, 64));
        } else if (root.has("message") && root.get("message").isJsonPrimitive()) {
            out.add(safe(root.get("message").getAsString(), 200));
        } else if (root.has("clan") && root.get("clan").isJsonObject()) {
            out.add(clanSummary(root.getAsJsonObject("clan")));
        } else {
            out.add("Done.");
        }
        // Only the relation, invite and friend formatters can leave the list empty, e.g. a
        // relations array whose entries are all neutral or have no label.
        if (out.isEmpty()) out.add(emptyMessage(action));
        return out;
    }

    private static void formatRelations(String action, JsonObject root, List<String> out) {
        JsonArray relations = array(root, "relations");
        // filter stays null for relations, so both ally and enemy entries are kept; since out
        // starts empty, the 20-line cap counts only the entries that were kept.
        String filter = "ally_list".equals(action) ? "ally" : "enemy_list".equals(action) ? "enemy" : null;
        String title = "ally_list".equals(action) ? "Clan Allies" : "enemy_list".equals(action) ? "Clan Enemies" : "Clan Relations";
        if (relations != null) {
            for (int i = 0; i < relations.size() && out.size() < 20; i++) {
                JsonElement value = relations.get(i);
                if (!value.isJsonObject()) continue;
                JsonObject relation = value.getAsJsonObject();
                String type = string(relation, "relation_type");
                if ((!"ally".equals(type) && !"enemy".equals(type)) || (filter != null && !filter.equals(type))) continue;
                String targetType = string(relation, "target_type");
                // Clan targets are shown by tag and other targets by name; a missing or blank
                // label drops the entry.
                String target = "clan".equals(targetType) ? string(relation, "tag") : string(relation, "name");
                if (target == null || target.trim().isEmpty()) continue;
                // A missing or blank expires_at is shown as permanent, otherwise as an until
                // clause with that text.
                String expiry = string(relation, "expires_at");
                out.add(title + ": " + type + " " + safe(target, 64)
                    + (expiry == null || expiry.trim().isEmpty() ? " (permanent)" : " (until " + safe(expiry, 40) + ")"));
            }
        }
    }

    private static void formatMembers(String action, JsonObject root, List<String> out) {
        JsonArray members = array(root, "members");
        if (members != null) {
            for (int i = 0; i < members.size() && out.size() < 20; i++) {
                JsonElement value = members.get(i);
                if (!value.isJsonObject()) continue;
                JsonObject member = value.getAsJsonObject();
                String name = string(member, "name");
                if (name == null || name.trim().isEmpty()) continue;
                String role = string(member, "role");
                // members shows name, role and status, with member and unknown as fallbacks;
                // status shows presence, and adds a server only when the member is online and the
                // server is non-blank, since bool reads a missing or non-boolean online as false.
                if ("members".equals(action)) {
                    String status = string(member, "status");
                    out.add(safe(name, 16) + " - " + safe(first(role, "member"), 24)
                        + " / " + safe(first(status, "unknown"), 24));
                } else {
                    boolean online = bool(member, "online");
                    String server = string(member, "server");
                    out.add(safe(name, 16) + (online ? " - online" : " - offline")
                        + (online && server != null && !server.trim().isEmpty() ? " - " + safe(server, 64) : ""));
                }
            }
        }
        // The list is empty here when there is no members array or no entry has a name; status
        // then falls back to the clan summary if the reply has one.
        if (out.isEmpty()) {
            if (!"members".equals(action) && root.has("clan") && root.get("clan").isJsonObject()) {
                out.add(clanSummary(root.getAsJsonObject("clan")));
            } else {
                out.add("No clan members.");
            }
        }
    }

    private static void formatInvites(JsonObject root, List<String> out) {
        JsonArray invites = array(root, "invites");
        if (invites == null) return;
        // An IllegalArgumentException from parsing is swallowed, so the reply keeps any invite
        // lines already added, or ends with the pending-invites empty message.
        try {
            for (ClanInvitations.Invite invite : ClanInvitations.parse(invites)) {
                if (out.size() >= 20) return;
                // Each line carries ready-to-type accept and decline commands for that invite's
                // tag.
                out.add("[" + invite.tag + "] " + first(invite.name, "Clan")
                    + " from " + first(invite.inviter, "?")
                    + " - /welmebex clan accept " + invite.tag
                    + " | /welmebex clan decline " + invite.tag);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static void formatFriends(JsonArray friends, List<String> out) {
        for (int i = 0; i < friends.size() && out.size() < 20; i++) {
            JsonElement value = friends.get(i);
            if (!value.isJsonObject()) continue;
            JsonObject friend = value.getAsJsonObject();
            out.add(safe(first(string(friend, "name"), "?"), 16) + " - "
                + safe(first(string(friend, "status"), "unknown"), 24));
        }
    }

    private static String clanSummary(JsonObject clan) {
        String tag = first(string(clan, "tag"), "?");
        String name = first(string(clan, "name"), "Clan");
        JsonElement countValue = clan.get("member_count");
        // member_count is used only when it is a JSON number, so 12 adds a member-count suffix
        // while a quoted "12" adds none.
        String count = countValue != null && countValue.isJsonPrimitive() && countValue.getAsJsonPrimitive().isNumber()
            ? countValue.getAsString() : null;
        return "[" + safe(tag, 8) + "] " + safe(name, 64) + (count == null ? "" : " - " + safe(count, 8) + " members");
    }

    private static String emptyMessage(String action) {
        if ("ally_list".equals(action)) return "No clan allies set.";
        if ("enemy_list".equals(action)) return "No clan enemies set.";
        if ("relations".equals(action)) return "No clan relations set.";
        if ("pending_invites".equals(action)) return "No pending clan invites.";
        return "list".equals(action) || "status".equals(action) ? "No friends or requests." : "No results.";
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Returns only JSON string values; numbers, booleans, objects and JSON null give null, which
     * callers treat like a missing field.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /**
     * Blank counts as missing, so whitespace-only text also falls back.
     */
    private static String first(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static String safe(String value, int max) {
        return SocialManager.safeText(value, max);
    }
}
