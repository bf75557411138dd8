/*
 * Handles /tierlist, validating the name and asking ProfileCache for the profile, then printing
 * LegacyTierlist lines to chat on the main thread.
 */
package net.landavan.welmebex.legacy;

import net.minecraft.class_1600;
import net.minecraft.class_1989;

final class LegacyTierlistCommand {
    private LegacyTierlistCommand() {}

    static boolean handle(String[] parts) {
        // Anything but exactly one valid name prints usage, and true is still returned so the
        // command counts as handled.
        if (parts.length != 2 || !parts[1].matches("[A-Za-z0-9_]{1,16}")) {
            say("/tierlist <player>");
            return true;
        }
        String requestedName = parts[1];
        say("Loading tierlist for " + requestedName + "...");
        // The callback is passed to method_6635 before any chat output runs.
        ProfileCache.fetchProfile(requestedName, (profile, error) -> class_1600.method_2965().method_6635(() -> {
            if (error != null) {
                say(error);
                return;
            }
            String actualName = profile.has("name") && profile.get("name").isJsonPrimitive()
                    ? profile.get("name").getAsString() : "";
            // The returned name must equal the request ignoring case, so "steve" accepts "Steve"
            // but rejects any other name.
            if (!actualName.matches("[A-Za-z0-9_]{1,16}")
                    || !actualName.equalsIgnoreCase(requestedName)) {
                say("No exact match for " + requestedName + ".");
                return;
            }
            for (String line : LegacyTierlist.lines(profile)) say(line);
        }));
        return true;
    }

    private static void say(String message) {
        class_1600 client = class_1600.method_2965();
        // Messages are dropped while field_10310 is null.
        if (client.field_10310 != null)
            client.field_10310.method_8428(new class_1989("[WelmeBex] " + message));
    }
}
