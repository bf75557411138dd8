// Stand-in for the game's InputConstants: key codes; UNKNOWN is an unbound key.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    /** A key or mouse button; keys use GLFW codes. */
    public record Key(Type type, int value) {
        public Key(int value) {
            this(Type.KEYSYM, value);
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The saved form, e.g. "key.keyboard.75". */
        public String getName() {
            return type.prefix + "." + value;
        }

        /** The name shown for the key: the character for printable keys. */
        public Component getDisplayName() {
            if (value < 0) {
                return Component.literal("Not bound");
            }
            if (type == Type.MOUSE) {
                return Component.literal("Button " + (value + 1));
            }
            String name = switch (value) {
                case 32 -> "Space";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                case 344 -> "Right Shift";
                case 345 -> "Right Control";
                case 346 -> "Right Alt";
                default -> value > 32 && value < 97 ? String.valueOf((char) value) : "Key " + value;
            };
            return Component.literal(name);
        }
    }

    /** The stand-in host holds no key down between its lines. */
    public static boolean isKeyDown(Window window, int key) {
        return false;
    }

    public static Key getKey(KeyEvent event) {
        return new Key(event.key());
    }

    /** The key a saved binding names, e.g. "key.keyboard.75"; unknown names are unbound. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            String prefix = type.prefix + ".";
            if (name.startsWith(prefix)) {
                try {
                    return new Key(type, Integer.parseInt(name.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    return UNKNOWN;
                }
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }
    }
}
