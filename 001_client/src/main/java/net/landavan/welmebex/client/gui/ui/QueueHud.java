/*
 * Registers a HUD element that draws a top-left panel each frame with the elapsed queue time and
 * the kit and mode text. It draws only while a matchmaking manager exists and reports queuing, a
 * player is present and the matchmaking screen is not open.
 */
package net.landavan.welmebex.client.gui.ui;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.MatchmakingManager;
import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** HUD indicator shown while the player is queuing. */
public final class QueueHud {

    private static final int ORANGE = 0xFFFB923C;

    private QueueHud() {}

    public static void init() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("welmebex", "queue_hud"),
                (graphics, tickCounter) -> draw(graphics));
    }

    private static void draw(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        if (manager == null || !manager.isQueuing() || mc.player == null) {
            return;
        }
        // The full screen already shows this; avoid double-render clutter.
        if (mc.gui.screen() instanceof MatchmakingScreen) {
            return;
        }
        Gfx g = new Gfx(graphics, mc.font);
        // Elapsed time is clamped at zero; 65 seconds gives "1:05".
        long seconds = Math.max(0L, (System.currentTimeMillis() - manager.getQueueStartedAt()) / 1000L);
        String top = "IN QUEUE  " + (seconds / 60) + ":" + String.format("%02d", seconds % 60);
        String line = manager.getQueueKitText() + "  |  " + manager.getQueueModeText();
        int max = 150;
        // Removes two characters at a time while the line is wider than 150 px and longer than 8
        // characters. It appends "..." once the shortened text plus the ellipsis fits, and stops
        // without an ellipsis at 8 characters or fewer.
        while (line.length() > 8 && g.width(line) > max) {
            line = line.substring(0, line.length() - 2);
            if (g.width(line + "...") <= max) {
                line += "...";
                break;
            }
        }

        // Width is the wider of the title (indented 16 for the dot) and the detail line, plus 14
        // px of padding.
        int w = Math.max(g.width(top) + 16, g.width(line)) + 14;
        int x = 6;
        int y = 6;
        int h = g.lineHeight() * 2 + 10;
        g.fill(x, y, x + w, y + h, 0x90000000);
        g.fill(x, y, x + 2, y + h, ORANGE);
        // Pulsing live dot
        int pulse = 120 + (int) (135 * (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 350.0)));
        g.fill(x + 8, y + 5, x + 12, y + 9, (pulse << 24) | 0xFB923C);
        g.text(top, x + 16, y + 4, ORANGE);
        g.text(line, x + 8, y + 6 + g.lineHeight(), 0xFFCFCFD6);
    }
}
