// Stand-in for Brigadier's StringArgumentType: one unquoted word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and _ - . + up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        while (reader.canRead() && isWordChar(reader.peek())) {
            reader.setCursor(reader.getCursor() + 1);
        }
        // Brigadier's word() stops at the first character outside this set without throwing,
        // leaving what follows for the dispatcher to reject; this stub throws here instead.
        if (reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException("Invalid character '" + reader.peek() + "' in a word at position " + reader.getCursor());
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
