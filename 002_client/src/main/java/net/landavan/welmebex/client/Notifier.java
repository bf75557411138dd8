package net.landavan.welmebex.client;

import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The notification toolkit: UI sounds and client-side chat messages, such as the one when a
 * friend comes online.
 */
public final class Notifier {
    private Notifier() {
    }

    /** Plays the short ping sound. */
    public static void ping() {
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
    }

    /** Plays the note-block alert sound. */
    public static void alert() {
        play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.4f);
    }

    private static void play(SoundEvent sound, float pitch) {
        Minecraft client = Minecraft.getInstance();
        // Playback is queued on the client thread, so callers on other threads can use this.
        client.execute(() -> {
            try {
                client.getSoundManager().play(
                        SimpleSoundInstance.forUI(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), pitch, 0.25f));
            } catch (RuntimeException ignored) {
                // The sound is garnish; never let it take anything else down.
            }
        });
    }

    /** Tells the player in chat that a friend is online, with a click to look them up. */
    public static void friendOnline(String name) {
        Minecraft client = Minecraft.getInstance();
        // The message is built and sent on the client thread. It is dropped if there is no player
        // at that time.
        client.execute(() -> {
            if (client.player == null) {
                return;
            }
            Component lookup = Component.literal("[Profile]").setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.RunCommand("/welmebex lookup " + name))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open " + name + "'s lookup"))));
            client.player.sendSystemMessage(TierColors.prefix()
                    .append(TierColors.commandValue(name))
                    .append(TierColors.commandSuccess(" is now online "))
                    .append(lookup));
        });
        // Queued as its own task after the message. It plays even if the message was dropped for
        // lack of a player.
        ping();
    }

    /** Prints one prefixed line into chat. */
    public static void line(String body) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.player != null) {
                client.player.sendSystemMessage(TierColors.prefix().append(TierColors.commandAccent(body)));
            }
        });
    }

    /** Shows the tip text about the key bindings and clickable names. */
    public static void tips() {
        Minecraft client = Minecraft.getInstance();
        // Unlike line, this does not go through client.execute. It runs on the caller's thread and
        // does nothing without a player.
        if (client.player == null) {
            return;
        }
        client.player.sendSystemMessage(TierColors.prefix().append(TierColors.commandAccent(
                "New: press J to look up the player you aim at, Y for the queue, U for friends. "
                        + "Names in chat are clickable. Keys can be changed in Controls.")));
    }
}
