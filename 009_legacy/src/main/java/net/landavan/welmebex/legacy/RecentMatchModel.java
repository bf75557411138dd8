/*
 * Turns a recent-matches JSON reply into an unmodifiable list of Match values and drops individual
 * bad entries instead of failing the whole parse. parse accepts the reply only when success is a
 * true boolean and matches is an array of at most 100 items. text reads string fields, with ""
 * standing in for missing or non-string values. Each Match keeps its timestamp as raw text, and
 * age turns it into a short relative label against a time the caller supplies.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RecentMatchModel {

    static final class Match {
        final String opponent;
        final String kit;
        final String result;
        final String score;
        final String server;
        final String at;
        final boolean ranked;
        Match(String opponent, String kit, String result, String score,
              String server, String at, boolean ranked) {
            this.opponent = opponent;
            this.kit = kit;
            this.result = result;
            this.score = score;
            this.server = server;
            this.at = at;
            this.ranked = ranked;
        }

        /**
         * Under an hour yields minutes, with a floor of 1 (30s gives "1m", 150s gives "2m"); under
         * a day yields whole hours (7200s gives "2h"); anything older yields whole days; future
         * times clamp to 0 and read "1m", and an unparsable at gives "".
         */
        String age(long nowSeconds) {
            try {
                long then = Instant.parse(at).getEpochSecond();
                long delta = Math.max(0L, nowSeconds - then);
                if (delta < 3600L) return Math.max(1L, delta / 60L) + "m";
                if (delta < 86400L) return (delta / 3600L) + "h";
                return (delta / 86400L) + "d";
            } catch (RuntimeException ex) {
                return "";
            }
        }
    }

    static List<Match> parse(JsonObject root) {
        if (root == null || !root.has("success") || !root.get("success").isJsonPrimitive()
                || !root.get("success").getAsJsonPrimitive().isBoolean() || !root.get("success").getAsBoolean()
                || !root.has("matches") || !root.get("matches").isJsonArray()) {
            throw new IllegalArgumentException("Invalid match response");
        }
        JsonArray raw = root.getAsJsonArray("matches");
        // More than 100 entries rejects the whole reply rather than truncating it.
        if (raw.size() > 100) throw new IllegalArgumentException("Too many matches");
        List<Match> out = new ArrayList<Match>();
        for (JsonElement element : raw) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            String opponent = text(item, "opponent");
            String kit = text(item, "kit").toLowerCase(Locale.ROOT);
            String result = text(item, "result").toLowerCase(Locale.ROOT);
            JsonElement rankedValue = item.get("ranked");
            // An entry is kept only with a valid opponent name, a valid lowercase kit, a result of
            // win, loss or draw after lowercasing, and a ranked field that is a JSON boolean; a
            // missing ranked field drops the entry.
            if (opponent.matches("[A-Za-z0-9_]{1,16}") == false || kit.matches("[a-z0-9_-]{1,24}") == false
                    || ("win".equals(result) == false && "loss".equals(result) == false && "draw".equals(result) == false)
                    || rankedValue == null || !rankedValue.isJsonPrimitive()
                    || !rankedValue.getAsJsonPrimitive().isBoolean()) continue;
            // Score and server go through SocialManager.safeText with limits 16 and 64; at is
            // stored unchecked and only parsed later in age.
            out.add(new Match(opponent, kit, result, SocialManager.safeText(text(item, "score"), 16),
                SocialManager.safeText(text(item, "server"), 64), text(item, "at"), rankedValue.getAsBoolean()));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Returns "" for a missing key, JSON null, numbers, booleans, arrays and objects, so the
     * callers' pattern checks reject those values.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
            && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }
}
