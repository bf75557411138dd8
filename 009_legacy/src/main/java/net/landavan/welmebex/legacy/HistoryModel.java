/*
 * Parses a history response into series keyed by source and gamemode, each holding day-sorted
 * points. The series are ordered by mode and then source. A malformed envelope or an oversized
 * array throws IllegalArgumentException. Bad series or points are skipped silently, and a series
 * left with no points is dropped.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class HistoryModel {
    /**
     * day is an epoch day. value is the raw number for pvphq, or the tier strength of the label
     * for other sources.
     */
    static final class Point {
        final long day;
        final int value;
        final String label;

        Point(long day, int value, String label) {
            this.day = day;
            this.value = value;
            this.label = label;
        }
    }

    static final class Series {
        final String source;
        final String mode;
        final List<Point> points;

        Series(String source, String mode, List<Point> points) {
            this.source = source;
            this.mode = mode;
            this.points = Collections.unmodifiableList(points);
        }
    }

    static List<Series> parse(JsonObject response) {
        if (response == null || !response.has("success") || !response.get("success").isJsonPrimitive()
                || !response.get("success").getAsJsonPrimitive().isBoolean()
                || !response.get("success").getAsBoolean() || !response.has("series")
                || !response.get("series").isJsonArray()) {
            throw new IllegalArgumentException("Invalid history");
        }
        JsonArray input = response.getAsJsonArray("series");
        // The limits are 512 series and 1200 points per series; going over either fails the whole
        // parse instead of truncating.
        if (input.size() > 512) { throw new IllegalArgumentException("Too many series"); }
        List<Series> result = new ArrayList<>();
        for (JsonElement element : input) {
            if (!element.isJsonObject()) { continue; }
            JsonObject row = element.getAsJsonObject();
            String source = text(row, "source").toLowerCase(Locale.ROOT);
            String mode = text(row, "gamemode").toLowerCase(Locale.ROOT);
            // Source and mode are lowercased before the check, so "PvPHQ" is handled as pvphq.
            if (!source.matches("[a-z0-9_]{1,24}") || !mode.matches("[a-z0-9_]{1,32}")
                    || !row.has("points") || !row.get("points").isJsonArray()) { continue; }
            JsonArray points = row.getAsJsonArray("points");
            if (points.size() > 1200) { throw new IllegalArgumentException("Too many points"); }
            List<Point> parsed = new ArrayList<>();
            for (JsonElement item : points) {
                if (!item.isJsonObject()) { continue; }
                JsonObject point = item.getAsJsonObject();
                try {
                    // Epoch days, for example "1970-01-11" becomes 10. A missing or non-ISO date
                    // throws, is caught below, and skips that point only.
                    long day = LocalDate.parse(text(point, "d")).toEpochDay();
                    String label = text(point, "label").toUpperCase(Locale.ROOT);
                    final int number;
                    if ("pvphq".equals(source)) {
                        if (!point.has("value") || !point.get("value").isJsonPrimitive()
                                || !point.get("value").getAsJsonPrimitive().isNumber()) { continue; }
                        number = point.get("value").getAsInt();
                        if (number < 0 || number > 100000000) { continue; }
                        // The label becomes the number's decimal text; for example, a value of
                        // 1500 is labelled "1500" whatever label was sent.
                        label = Integer.toString(number);
                    } else {
                        number = ProfileLookupModel.tierStrength(label);
                        // A strength of zero marks an unrecognised label, and that point is
                        // skipped.
                        if (number == 0) { continue; }
                    }
                    parsed.add(new Point(day, number, label));
                } catch (RuntimeException ignored) { }
            }
            // The sort is stable, so points on the same day keep their input order.
            Collections.sort(parsed, (a, b) -> Long.compare(a.day, b.day));
            if (!parsed.isEmpty()) { result.add(new Series(source, mode, parsed)); }
        }
        // For example, (bedwars, pvphq) sorts before (bedwars, x), and both sort before any
        // "sword" mode.
        Collections.sort(result, (a, b) -> {
            int modeOrder = a.mode.compareTo(b.mode);
            return modeOrder != 0 ? modeOrder : a.source.compareTo(b.source);
        });
        return Collections.unmodifiableList(result);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }
}
