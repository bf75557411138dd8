/*
 * Keeps a queue button's text in step with matchmaking state. bind sets the label once at once,
 * then again on every tick of the given screen. update reads queue status and start time from the
 * matchmaking manager.
 */
package net.landavan.welmebex.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Drives a queue button's label: "PvP Queue" while idle, a gold blinking "In Queue M:SS" while queued.
 *  Reads MatchmakingManager state every screen tick. */
public final class QueueButtonLabel {
    private QueueButtonLabel() {
    }

    public static void bind(Screen screen, Button button) {
        update(button);
        // The hook belongs to this screen, so updates stop when the screen is gone.
        ScreenEvents.afterTick(screen).register(s -> update(button));
    }

    private static void update(Button button) {
        var manager = WelmebexClientMod.getMatchmakingManager();
        if (manager != null && manager.isQueuing()) {
            // Clamped to 0 in case the start time is ahead of the clock.
            long seconds = Math.max(0, (System.currentTimeMillis() - manager.getQueueStartedAt()) / 1000L);
            // Flips every 600 ms, switching between a filled and a hollow dot.
            boolean on = (System.currentTimeMillis() / 600L) % 2 == 0;
            // 125 seconds gives "2:05"; minutes are not capped, so an hour shows "60:00".
            String time = (seconds / 60) + ":" + String.format("%02d", seconds % 60);
            button.setMessage(Component.literal((on ? "\u25cf " : "\u25cb ") + "In Queue " + time)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        } else {
            button.setMessage(Component.literal("PvP Queue"));
        }
    }
}
