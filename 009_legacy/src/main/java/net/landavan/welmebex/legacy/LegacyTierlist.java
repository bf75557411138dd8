/*
 * Turns a profile JSON object into a header, at most MAX_MODES rows from ProfileLookupModel and a
 * note counting the rows left out, returned as an unmodifiable list.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds the chat lines of a player's tierlist. */
final class LegacyTierlist {
    static final int MAX_MODES = 24;

    private LegacyTierlist() {}

    static List<String> lines(JsonObject profile) {
        if (profile == null) return Collections.singletonList("Tierlist data unavailable.");
        String name = profile.has("name") && profile.get("name").isJsonPrimitive()
                ? profile.get("name").getAsString() : "Player";
        // A name that is not 1 to 16 letters, digits or underscores falls back to "Player".
        if (!name.matches("[A-Za-z0-9_]{1,16}")) name = "Player";
        List<String> rows = ProfileLookupModel.rows(profile, "all");
        List<String> output = new ArrayList<>();
        output.add("Tierlist for " + name + ":");
        if (rows.isEmpty()) {
            output.add("No tierlist data available.");
            return Collections.unmodifiableList(output);
        }
        int count = Math.min(MAX_MODES, rows.size());
        for (int i = 0; i < count; i++) output.add(rows.get(i));
        // With 30 rows, 24 are shown and the note reads "... 6 more modes".
        if (rows.size() > count) {
            output.add("... " + (rows.size() - count)
                    + " more modes. Use /welmebex lookup for all rows.");
        }
        return Collections.unmodifiableList(output);
    }
}
