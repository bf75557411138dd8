/*
 * Parses a clan response into an immutable roster holding the clan tag, the members sorted by name
 * and a timestamp from the caller. parse rejects the whole response with IllegalArgumentException
 * unless success is a JSON boolean true and clan and members have the expected types. It then
 * validates every member before building the list.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ClanRoster {
    static final class Member {
        final String name;
        final String role;
        final String server;
        final boolean online;

        Member(String name, String role, String server, boolean online) {
            this.name = name;
            this.role = role;
            this.server = server;
            this.online = online;
        }
    }

    final String tag;
    final List<Member> members;
    /**
     * Set from the now argument of parse, not from the response.
     */
    final long updatedAt;

    private ClanRoster(String tag, List<Member> members, long updatedAt) {
        this.tag = tag;
        this.members = Collections.unmodifiableList(members);
        this.updatedAt = updatedAt;
    }

    static ClanRoster parse(JsonObject response, long now) {
        // success must be a real boolean, so the string "true" or a number fails here.
        if (response == null || !response.has("success") || !response.get("success").isJsonPrimitive()
                || !response.get("success").getAsJsonPrimitive().isBoolean()
                || !response.get("success").getAsBoolean() || !response.has("clan")
                || !response.get("clan").isJsonObject() || !response.has("members")
                || !response.get("members").isJsonArray()) {
            throw new IllegalArgumentException("Invalid clan response");
        }
        final String tag = string(response.getAsJsonObject("clan"), "tag");
        final JsonArray array = response.getAsJsonArray("members");
        if (!tag.matches("[A-Za-z0-9_]{1,16}") || array.size() > 512) {
            throw new IllegalArgumentException("Invalid clan roster");
        }
        final List<Member> members = new ArrayList<Member>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid clan member");
            final JsonObject object = element.getAsJsonObject();
            final String name = string(object, "name");
            final JsonElement online = object.get("online");
            // A member needs a valid name and a boolean online flag, while role and server may be
            // missing and then read as "". Role is cut through SocialManager.safeText with limit
            // 24, and server is kept as received.
            if (!name.matches("[A-Za-z0-9_]{1,16}") || online == null || !online.isJsonPrimitive()
                    || !online.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid clan member");
            }
            members.add(new Member(name, SocialManager.safeText(string(object, "role"), 24),
                    string(object, "server"), online.getAsBoolean()));
        }
        // Case-insensitive order puts "alice" before "Bob", which plain String ordering would
        // reverse because uppercase letters sort first.
        Collections.sort(members, (left, right) -> String.CASE_INSENSITIVE_ORDER.compare(left.name, right.name));
        return new ClanRoster(tag, members, now);
    }

    private static String string(JsonObject object, String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }
}
