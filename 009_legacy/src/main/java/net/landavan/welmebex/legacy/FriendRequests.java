/*
 * Turns a friends JSON array into an unmodifiable list of pending requests, each marked incoming
 * or outgoing. Entries that are not objects, not pending, carry a name outside 1–16 letters,
 * digits or underscores, or have any other direction are skipped without failing the list. The
 * result lists incoming requests first, each group ordered by name ignoring case.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FriendRequests {
    static final class Entry {
        final String name;
        final boolean incoming;

        Entry(String name, boolean incoming) {
            this.name = name;
            this.incoming = incoming;
        }
    }

    static List<Entry> parse(JsonArray friends) {
        List<Entry> requests = new ArrayList<>();
        for (JsonElement element : friends) {
            if (!element.isJsonObject()) { continue; }
            JsonObject item = element.getAsJsonObject();
            String status = string(item, "status");
            String direction = string(item, "direction");
            String name = string(item, "name");
            // string() yields "" for a missing or non-string field, so such an entry fails the
            // status or name check here and is dropped.
            if (!"pending".equalsIgnoreCase(status) || !name.matches("[A-Za-z0-9_]{1,16}")) { continue; }
            boolean incoming = "incoming".equalsIgnoreCase(direction);
            if (!incoming && !"outgoing".equalsIgnoreCase(direction)) { continue; }
            requests.add(new Entry(name, incoming));
        }
        // For example, outgoing "amy", incoming "Zed" and incoming "bob" sort to bob, Zed, amy.
        Collections.sort(requests, (a, b) -> {
            if (a.incoming != b.incoming) { return a.incoming ? -1 : 1; }
            return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
        });
        return Collections.unmodifiableList(requests);
    }

    /**
     * Gives "" for an absent, non-primitive or non-string value, so callers never see null.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }
}
