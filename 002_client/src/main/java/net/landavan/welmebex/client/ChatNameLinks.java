package net.landavan.welmebex.client;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Makes player names in chat clickable, turning an incoming message into a link to that
 * player's profile.
 *
 * <p>A chat line is a tree of {@link Component}s, each carrying its own style (colour, bold,
 * an embedded click target). This rebuilds the tree, copying each run's style and splitting
 * its text wherever a known player name (a name currently on the tab list) appears. A matched
 * name is wrapped in a {@code RunCommand} click event that runs {@code /welmebex lookup <name>}.
 *
 * <p>Runs that already carry their own click event are left alone, so anything already made
 * clickable keeps working.
 *
 * <p>Name matching is against the tab list's real usernames, so ordinary words that are not
 * players are never linked.
 */
public final class ChatNameLinks {
    /**
     * Only runs of 3 to 16 letters, digits or underscores are looked up, so a tab-list name of
     * another shape is never linked. The lookup is exact and case-sensitive.
     */
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z0-9_]{3,16}(?![A-Za-z0-9_])");

    private ChatNameLinks() {}

    /**
     * Returns {@code message} with every known player name turned into a profile link, or the
     * original instance untouched when no name matched.
     */
    public static Component decorate(Component message) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (message == null || client.getConnection() == null) {
                return message;
            }

            Set<String> names = new HashSet<>();
            for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
                String name = entry.getProfile().name();
                if (name != null) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return message;
            }

            // A one-element array so the lambda can set the flag. It records whether any name was
            // linked.
            boolean[] changed = {false};
            MutableComponent out = Component.empty();
            message.visitWithoutResult((style, text) -> {
                // Runs that already have a click target are copied unchanged so their own link is
                // kept.
                if (style.getClickEvent() != null || text.isEmpty()) {
                    out.append(Component.literal(text).withStyle(style));
                    return Optional.empty();
                }

                Matcher m = WORD.matcher(text);
                int last = 0;
                // The regex takes the whole run, so "Steve123" does not link "Steve". An unmatched
                // word leaves last where it is and is carried in the next plain slice.
                while (m.find()) {
                    String word = m.group();
                    if (!names.contains(word)) {
                        continue;
                    }
                    if (m.start() > last) {
                        out.append(Component.literal(text.substring(last, m.start())).withStyle(style));
                    }
                    Style linked = style
                            .withClickEvent(new ClickEvent.RunCommand("/welmebex lookup " + word))
                            .withHoverEvent(new HoverEvent.ShowText(
                                    Component.literal("Click for " + word + "'s WelmeBex profile")));
                    out.append(Component.literal(word).withStyle(linked));
                    last = m.end();
                    changed[0] = true;
                }
                if (last < text.length()) {
                    out.append(Component.literal(text.substring(last)).withStyle(style));
                }
                return Optional.empty();
            }, Style.EMPTY);

            // When nothing was linked, the caller gets its original tree back instead of a
            // flattened copy.
            return changed[0] ? out : message;
        } catch (RuntimeException e) {
            // Any runtime failure shows the message as received rather than losing it.
            return message;
        }
    }
}
