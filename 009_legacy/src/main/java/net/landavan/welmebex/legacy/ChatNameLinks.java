/*
 * Turns player names found in chat text into clickable lookups. The public decorate collects at
 * most 1024 names from client.method_2960().method_9656() and passes them to the package-level
 * decorate. That method rebuilds the component part by part, splitting text around
 * case-insensitive whole-word matches and giving each match a style that runs "/welmebex lookup
 * <name>". A runtime failure, an over-long message or no match returns the original component.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1600;
import net.minecraft.class_1980;
import net.minecraft.class_1982;
import net.minecraft.class_1984;
import net.minecraft.class_1986;
import net.minecraft.class_1989;
import net.minecraft.class_2346;

/**
 * Wraps standalone player usernames in an open-profile click without changing
 * the incoming chat component, hover content, colors, or unrelated siblings.
 */
public final class ChatNameLinks {
    /**
     * The lookarounds require the whole run of letters, digits and underscores to be 1 to 16 long.
     * In "hi Steve!" it matches "Steve", but a 20-character run gives no match because every
     * shorter slice touches another word character.
     */
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z0-9_]{1,16}(?![A-Za-z0-9_])");

    private ChatNameLinks() {}

    /** Links the names of players currently in the tab list. */
    public static class_1982 decorate(class_1982 original) {
        final class_1600 client = class_1600.method_2965();
        if (original == null || client.method_2960() == null) return original;
        final List<String> names = new ArrayList<String>();
        for (class_2346 player : client.method_2960().method_9656()) {
            if (player.method_9671() != null && player.method_9671().getName() != null) {
                names.add(player.method_9671().getName());
            }
            if (names.size() >= 1024) break;
        }
        try {
            return decorate(original, names);
        } catch (RuntimeException ex) {
            return original;
        }
    }

    static class_1982 decorate(class_1982 original, Collection<String> names) {
        if (original == null || names == null || names.isEmpty()) return original;
        final Map<String, String> known = new HashMap<String, String>();
        for (String name : names) {
            // Keys are lowercased so chat casing need not match, and when two names differ only in
            // case the later one wins.
            if (name != null && name.matches("[A-Za-z0-9_]{1,16}")) known.put(name.toLowerCase(Locale.ROOT), name);
            if (known.size() >= 1024) break;
        }
        if (known.isEmpty()) return original;

        final class_1982 output = new class_1989("");
        boolean changed = false;
        int total = 0;
        for (class_1982 part : original) {
            final String value = part.method_7473();
            total += value.length();
            // The running length spans all parts, so once the combined text passes 16384
            // characters the whole decoration is abandoned.
            if (total > 16_384) return original;
            final class_1986 style = part.method_7470();
            // Parts that already have a method_7515 value, or that have no text, are re-added
            // whole and never split.
            if (style.method_7515() != null || value.isEmpty()) {
                output.method_7467(new class_1989(value).method_7468(style.method_7521()));
                continue;
            }
            final Matcher matcher = WORD.matcher(value);
            int last = 0;
            while (matcher.find()) {
                final String name = known.get(matcher.group().toLowerCase(Locale.ROOT));
                // Non-name words are skipped here, and their text is emitted later as part of the
                // gap before the next match or the tail.
                if (name == null) continue;
                if (matcher.start() > last) {
                    output.method_7467(new class_1989(value.substring(last, matcher.start()))
                            .method_7468(style.method_7521()));
                }
                final class_1986 link = style.method_7521().method_7487(
                        new class_1980(class_1980.class_1981.field_8478, "/welmebex lookup " + name));
                // The "WelmeBex:" entry is added only when method_7517 is null, so an existing one
                // on the part is kept.
                if (style.method_7517() == null) {
                    link.method_7488(new class_1984(class_1984.class_1985.field_8488,
                            new class_1989("WelmeBex: " + name)));
                }
                // The shown text keeps the chat's own casing, while the command above uses the
                // tab-list spelling.
                output.method_7467(new class_1989(matcher.group()).method_7468(link));
                last = matcher.end();
                changed = true;
            }
            if (last < value.length()) {
                output.method_7467(new class_1989(value.substring(last)).method_7468(style.method_7521()));
            }
        }
        // When no name matched, the rebuilt output is discarded and the original is returned.
        return changed ? output : original;
    }
}
