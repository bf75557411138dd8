/*
 * Turns an FFA server reply into an immutable address, display name and ordered step list. A
 * "steps" array of typed objects takes precedence over a "commands" array of strings. Each command
 * string expands into a 500 ms wait followed by that command. If neither array is present, the
 * plan has no steps. Any bad element throws IllegalArgumentException, rejecting the whole plan.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class FfaPlan {
    /**
     * type is one of command, chat, wait or wait_switch. ms is clamped only for the two wait
     * types.
     */
    static final class Step {
        final String type;
        final String value;
        final int ms;
        Step(String type, String value, int ms) { this.type = type; this.value = value; this.ms = ms; }
    }

    final String address;
    final String name;
    final List<Step> steps;

    private FfaPlan(String address, String name, List<Step> steps) {
        this.address = address;
        this.name = name;
        this.steps = Collections.unmodifiableList(steps);
    }

    static FfaPlan parse(JsonObject root) {
        // The server address must pass the same rule as event join addresses.
        String address = text(root, "server");
        if (!EventCatalog.validAddress(address)) throw new IllegalArgumentException("Invalid FFA server");
        List<Step> steps = new ArrayList<>();
        if (root.has("steps") && root.get("steps").isJsonArray()) {
            JsonArray array = root.getAsJsonArray("steps");
            if (array.size() > 100) throw new IllegalArgumentException("Too many FFA steps");
            for (com.google.gson.JsonElement item : array) {
                if (!item.isJsonObject()) throw new IllegalArgumentException("Invalid FFA step");
                JsonObject object = item.getAsJsonObject();
                String type = text(object, "type").toLowerCase(Locale.ROOT);
                String value = text(object, "value");
                int ms = 0;
                try {
                    // A missing ms stays 0. A non-numeric value makes getAsInt throw, which is
                    // reported as an invalid delay.
                    if (object.has("ms")) ms = object.get("ms").getAsInt();
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException("Invalid FFA delay", ex);
                }
                if ("command".equals(type) || "chat".equals(type)) {
                    if (!validMessage(type, value)) throw new IllegalArgumentException("Invalid FFA message");
                } else if ("wait".equals(type)) ms = Math.max(0, Math.min(60_000, ms));
                else if ("wait_switch".equals(type)) ms = Math.max(1_000, Math.min(60_000, ms));
                else throw new IllegalArgumentException("Unknown FFA step");
                steps.add(new Step(type, value, ms));
            }
        } else if (root.has("commands") && root.get("commands").isJsonArray()) {
            JsonArray array = root.getAsJsonArray("commands");
            // Up to 50 commands, each giving two steps, which stays within the 100-step limit.
            if (array.size() > 50) throw new IllegalArgumentException("Too many FFA commands");
            for (com.google.gson.JsonElement item : array) {
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()
                        || !validMessage("command", item.getAsString())) {
                    throw new IllegalArgumentException("Invalid FFA command");
                }
                steps.add(new Step("wait", "", 500));
                steps.add(new Step("command", item.getAsString(), 0));
            }
        }
        return new FfaPlan(address, SocialManager.safeText(text(root, "name"), 64), steps);
    }

    static boolean validMessage(String type, String value) {
        // A valid message has 1–256 characters and no ISO control characters. A command must start
        // with "/" and have more after it, so "/" alone fails. Chat must not start with "/". Any
        // other type gets only the length and control checks.
        if (value == null || value.isEmpty() || value.length() > 256) return false;
        if ("command".equals(type) && (!value.startsWith("/") || value.length() < 2)) return false;
        if ("chat".equals(type) && value.startsWith("/")) return false;
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i))) return false;
        return true;
    }

    private static String text(JsonObject object, String key) {
        // Missing, null or non-string values become "".
        com.google.gson.JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }
}
