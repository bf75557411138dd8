/*
 * Applies an already split glow command to LegacyConfig, choosing the setting by argument count
 * and the word at index 2. Only parts[2] onward is read. It returns a fixed confirmation on
 * success, and any unknown shape or value throws IllegalArgumentException carrying a message.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;

public final class GlowSettings {
    private static final String USAGE = "/welmebex glow <on|off|self|ally|enemy|color|selfmode> ...";

    private GlowSettings() { }

    public static String apply(LegacyConfig config, String[] parts) {
        // Three parts switch glow as a whole, with case ignored; for example, "ON" sets glow to
        // true.
        if (parts.length == 3 && ("on".equalsIgnoreCase(parts[2]) || "off".equalsIgnoreCase(parts[2]))) {
            config.glow = onOff(parts[2]);
        } else if (parts.length == 4 && "selfmode".equalsIgnoreCase(parts[2])) {
            String mode = parts[3].toLowerCase(Locale.ROOT);
            if (!"clan".equals(mode) && !"custom".equals(mode)) {
                throw new IllegalArgumentException("Self mode: clan or custom.");
            }
            config.glowSelfMode = mode;
        } else if (parts.length == 4) {
            // onOff runs before the target switch, so an unknown target given a bad value reports
            // the on/off message rather than the usage text.
            boolean enabled = onOff(parts[3]);
            switch (parts[2].toLowerCase(Locale.ROOT)) {
                case "self": config.glowSelf = enabled; break;
                case "ally": config.glowAlly = enabled; break;
                case "enemy": config.glowEnemy = enabled; break;
                default: throw new IllegalArgumentException(USAGE);
            }
        } else if (parts.length == 5 && "color".equalsIgnoreCase(parts[2])) {
            String color = parts[4];
            if (!color.matches("#?[0-9a-fA-F]{6}")) {
                throw new IllegalArgumentException("Color must be a six-digit hex RGB value.");
            }
            // Stored with a leading '#' and the letter case kept as typed; for example, "ff8800"
            // becomes "#ff8800".
            if (color.charAt(0) != '#') { color = "#" + color; }
            switch (parts[3].toLowerCase(Locale.ROOT)) {
                case "self": config.glowSelfColor = color; break;
                case "ally": config.glowAllyColor = color; break;
                case "enemy": config.glowEnemyColor = color; break;
                default: throw new IllegalArgumentException(USAGE);
            }
        } else {
            throw new IllegalArgumentException(USAGE);
        }
        return "Glow settings updated.";
    }

    private static boolean onOff(String value) {
        if ("on".equalsIgnoreCase(value)) { return true; }
        if ("off".equalsIgnoreCase(value)) { return false; }
        throw new IllegalArgumentException("Use on or off.");
    }
}
