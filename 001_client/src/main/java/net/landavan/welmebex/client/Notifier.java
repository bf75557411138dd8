/*
 * Static helpers that post client-side chat lines and UI sounds. play, friendOnline and line queue
 * their work onto the client thread with execute and skip the message when no player exists. tips
 * instead runs directly on the calling thread. friendOnline pairs its chat line with ping.
 */
package net.landavan.welmebex.client;

import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

// Client-side chat lines and UI sound cues, using vanilla sounds.
public final class Notifier {
    private Notifier() {
    }

    public static void ping() {
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F);
    }

    public static void alert() {
        // The pling sound is a holder, so value() unwraps the SoundEvent that play needs.
        play((SoundEvent) SoundEvents.NOTE_BLOCK_PLING.value(), 1.4F);
    }

    /**
     * Runtime exceptions from the sound manager are swallowed, so a failed cue never breaks the
     * client task queue.
     */
    private static void play(SoundEvent sound, float pitch) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            try {
                client.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch));
            } catch (RuntimeException ignored) {
            }
        });
    }

    // Online alert: a chat line with a clickable link that opens the player's lookup.
    public static void friendOnline(String name) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.player == null) {
                return;
            }
            // Clicking runs "/welmebex lookup <name>" with the name inserted unchanged; hovering
            // shows the same name.
            Component link = Component.literal("[Profile]").setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.RunCommand("/welmebex lookup " + name))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open " + name + "'s lookup"))));
            client.player.sendSystemMessage(TierColors.prefix()
                    .append(TierColors.commandValue(name))
                    .append(TierColors.commandSuccess(" is now online "))
                    .append(link));
        });
        // The ping is queued even when the chat line is skipped because no player exists.
        ping();
    }

    // Plain accented line for one-off announcements.
    public static void line(String text) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.player != null) {
                client.player.sendSystemMessage(TierColors.prefix().append(TierColors.commandAccent(text)));
            }
        });
    }

    // Introduction to the key bindings, as a prefixed accented line.
    public static void tips() {
        Minecraft client = Minecraft.getInstance();
        // Unlike the other lines, this sends on the calling thread without going through execute.
        if (client.player == null) {
            return;
        }
        client.player.sendSystemMessage(TierColors.prefix().append(TierColors.commandAccent(
                "New: press J to look up the player you aim at, Y for the queue, U for friends. " +
                "Names in chat are clickable. Keys can be changed in Controls.")));
    }
}
