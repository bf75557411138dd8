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
 * Post-processes incoming chat so that any word that matches an online player becomes a
 * clickable WelmeBex lookup (dispatched as {@code /welmebex lookup <name>}).
 *
 * Works on any server with no server-side support: it splits the already rendered {@link
 * Component} only at words that are exact (case-sensitive) names of players currently in
 * the tab list, and leaves every other substring untouched. Idempotent, so it is safe to
 * run more than once on the same message.
 */
public final class ChatNameLinks {
    /**
     * Only 3 to 16 letters, digits or underscores are tested. Names outside this form are never
     * linked.
     */
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z0-9_]{3,16}(?![A-Za-z0-9_])");

    private ChatNameLinks() {
    }

    public static Component decorate(Component in) {
        try {
            Minecraft client = Minecraft.getInstance();
            // Without a connection there is no tab list, so the message is returned unchanged.
            if (in == null || client.getConnection() == null) {
                return in;
            }

            Set<String> names = new HashSet<>();
            for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
                String name = entry.getProfile().name();
                if (name != null) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return in;
            }

            boolean[] changed = {false};
            MutableComponent out = Component.empty();

            // Each visited segment arrives with its full merged style starting from Style.EMPTY,
            // so the rebuilt output stays flat while keeping appearance.
            in.visit((style, text) -> {
                // Already a command/URL: leave the segment exactly as-is (preserves our own clicks).
                if (style.getClickEvent() != null || text.isEmpty()) {
                    out.append(Component.literal(text).withStyle(style));
                    return Optional.empty();
                }

                // Each match is a maximal run of up to 16 word characters. A name inside a longer
                // run of 16 or fewer characters is not linked.
                Matcher m = WORD.matcher(text);
                int last = 0;
                while (m.find()) {
                    String word = m.group();
                    if (!names.contains(word)) {
                        // last stays put, so unmatched words are copied later as part of the
                        // surrounding text.
                        continue;
                    }
                    if (m.start() > last) {
                        out.append(Component.literal(text.substring(last, m.start())).withStyle(style));
                    }
                    Style linked = style
                            .withClickEvent(new ClickEvent.RunCommand("/welmebex lookup " + word))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click for " + word + "'s WelmeBex profile")));
                    out.append(Component.literal(word).withStyle(linked));
                    last = m.end();
                    changed[0] = true;
                }
                if (last < text.length()) {
                    out.append(Component.literal(text.substring(last)).withStyle(style));
                }
                return Optional.empty();
            }, Style.EMPTY);

            // Returns the original when nothing linked, keeping its structure intact.
            return changed[0] ? out : in;
        } catch (RuntimeException e) {
            return in;
        }
    }
}
