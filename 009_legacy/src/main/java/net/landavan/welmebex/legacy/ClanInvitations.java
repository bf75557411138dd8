/*
 * Validates a JSON invitation list into an unmodifiable list of Invite values holding an
 * uppercased tag, a clan name and the inviter. Null or JSON null gives an empty list. Any
 * malformed entry rejects the whole list with IllegalArgumentException rather than being skipped.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ClanInvitations {
    static final class Invite {
        final String tag;
        final String name;
        final String inviter;

        Invite(String tag, String name, String inviter) {
            this.tag = tag;
            this.name = name;
            this.inviter = inviter;
        }
    }

    static List<Invite> parse(JsonElement element) {
        if (element == null || element.isJsonNull()) return Collections.emptyList();
        if (!element.isJsonArray() || element.getAsJsonArray().size() > 128) {
            throw new IllegalArgumentException("Invalid clan invitations");
        }
        final List<Invite> invitations = new ArrayList<Invite>();
        final Set<String> seen = new HashSet<String>();
        for (JsonElement raw : element.getAsJsonArray()) {
            if (!raw.isJsonObject()) throw new IllegalArgumentException("Invalid clan invitation");
            final JsonObject object = raw.getAsJsonObject();
            // Uppercasing before the check makes duplicates case-insensitive, so "ab1" followed by
            // "AB1" fails on the second. A missing or non-string tag becomes "" and fails the
            // 2-to-8 pattern.
            final String tag = text(object, "tag").toUpperCase(Locale.ROOT);
            if (!tag.matches("[A-Z0-9]{2,8}") || !seen.add(tag)) {
                throw new IllegalArgumentException("Invalid clan invitation tag");
            }
            invitations.add(new Invite(
                    tag,
                    SocialManager.safeText(text(object, "name"), 64),
                    SocialManager.safeText(text(object, "invited_by"), 16)));
        }
        return Collections.unmodifiableList(invitations);
    }

    /**
     * Missing, null, non-primitive and non-string values all read as "".
     */
    private static String text(JsonObject object, String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }
}
