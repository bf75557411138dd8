/*
 * Draws a row of small icon tiles in the top-left corner of a menu screen and opens a screen or
 * action when one is clicked. attach() adds one invisible vanilla Button per visible tile and
 * registers draw() to run after the screen's own drawing each frame. The buttons only handle
 * clicks and focus, while draw() paints every tile, badge and hint itself. Both methods skip
 * hidden tiles and count visible ones into packed slots, so the painted tiles line up with the
 * buttons only while MenuStats.buttonVisible gives the same answers it gave at attach time. Tile
 * index i is shared by the action array, ICONS, TITLES and the MenuStats lookups.
 */
package net.landavan.welmebex.client.gui.ui;

import java.util.ArrayList;
import java.util.List;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.MatchmakingManager;
import net.landavan.welmebex.client.MenuStats;
import net.landavan.welmebex.client.gui.ClanScreen;
import net.landavan.welmebex.client.gui.WelmebexConfigScreen;
import net.landavan.welmebex.client.gui.LookupScreen;
import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.landavan.welmebex.client.gui.SocialScreen;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The quick-action bar on menu screens: PvP Queue, Friends, Clan, Lookup and
 * Settings as small icon tiles. The queue tile blinks and shows a timer while
 * matchmaking runs; the other tiles show counts and unread-alert badges.
 */
public final class MenuButtons {

    /**
     * Tile geometry in GUI pixels: slot s starts at X + s * (SIZE + GAP), so slot 2 starts at 8 +
     * 2 * 26 = 60. attach() and draw() both use it, which keeps buttons and painted tiles on the
     * same spots.
     */
    private static final int SIZE = 22;
    private static final int GAP = 4;
    private static final int X = 8;
    private static final int Y = 8;

    private static final int ORANGE = 0xFFF97316;
    private static final int GOLD = 0xFFFBBF24;
    private static final int GREEN = 0xFF22C55E;
    private static final int GREY = 0xFF6B6B78;

    /**
     * Indexed by tile index 0..4 in the same order as the actions in attach(). Each icon name is
     * passed to Gfx.item with an "icon:" prefix.
     */
    private static final String[] ICONS = {
            "netherite_sword", "totem_of_undying", "goat_horn", "spyglass", "comparator"
    };
    private static final String[] TITLES = {"PvP Queue", "Friends", "Clan", "Lookup", "Settings"};

    /**
     * Captured by the draw callback so it can read each button's focus state.
     */
    private static final class Overlay {
        // One entry per tile index; null entries stand for hidden buttons.
        List<Button> buttons = new ArrayList<>();
    }

    private MenuButtons() {}

    /** Adds the bar's buttons and its overlay to the given screen. */
    public static void attach(Screen screen) {
        // The order here fixes the tile indexes 0..4 used by ICONS, TITLES and MenuStats. Every
        // action except Lookup builds its screen with the current menu screen passed in.
        Runnable[] actions = {
                () -> open(new MatchmakingScreen(screen)),
                () -> open(new SocialScreen(screen, false)),
                () -> open(new ClanScreen(screen)),
                () -> LookupScreen.open(null),
                () -> open(new WelmebexConfigScreen(screen))
        };
        List<Button> buttons = new ArrayList<>();
        // Counts only visible tiles. With tile 1 hidden, tile 2 takes slot 1 at x = 34.
        int slot = 0;
        for (int i = 0; i < actions.length; i++) {
            // Hidden buttons are skipped so the others close the gap.
            if (!MenuStats.buttonVisible(i)) {
                // The null placeholder keeps the list position equal to the tile index, so draw()
                // can call overlay.buttons.get(i).
                buttons.add(null);
                continue;
            }
            // Copied into locals so the click lambda and bounds capture this tile's values, not
            // the loop variables.
            int s = slot++;
            Runnable action = actions[i];
            Button button = Button.builder(Component.literal(TITLES[i]), b -> action.run())
                    .bounds(X + s * (SIZE + GAP), Y, SIZE, SIZE)
                    .build();
            // Zero alpha keeps the vanilla button clickable and focusable but unseen; the visible
            // tile comes from draw().
            button.setAlpha(0.0F); // overlay button, drawn by draw() below
            Screens.getWidgets(screen).add(button);
            buttons.add(button);
        }

        Overlay overlay = new Overlay();
        overlay.buttons = buttons;
        ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> draw(overlay, g, mx, my));
    }

    private static void open(Screen next) {
        Minecraft.getInstance().setScreenAndShow(next);
    }

    private static void draw(Overlay overlay, GuiGraphicsExtractor graphics, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        Gfx g = new Gfx(graphics, mc.font);
        try {
            MenuStats.setOwnName(Minecraft.getInstance().getUser().getName());
        } catch (RuntimeException ignored) {
            // Best effort; the stats still poll without it.
        }
        // Polled every frame, right after the own name is set, so the counts below are current.
        MenuStats.poll();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        // A null manager counts as not queued. The timer code below dereferences manager only when
        // queued is true.
        boolean queued = manager != null && manager.isQueuing();
        long now = System.currentTimeMillis();

        String tip = null;
        int tipX = 0;

        // Same slot counting as attach(), so each painted tile sits under its button.
        int slot = 0;
        for (int i = 0; i < TITLES.length; i++) {
            // Hidden buttons do not exist on screen.
            if (!MenuStats.buttonVisible(i)) {
                continue;
            }
            int x = X + slot++ * (SIZE + GAP);
            // Half-open range: for the tile at x = 8, mouse x 8 through 29 counts as hover.
            boolean hover = mx >= x && mx < x + SIZE && my >= Y && my < Y + SIZE;
            boolean focus = i < overlay.buttons.size() && overlay.buttons.get(i) != null
                    && overlay.buttons.get(i).isFocused();

            // Queue tile border blinks between gold and orange while queued.
            int border = 0xFF3A3A46;
            int fill = 0xFF17171F;
            boolean active = i == 0 && queued;
            if (active) {
                // now / 500 flips parity every 500 ms, giving one gold-to-orange cycle per second.
                border = (now / 500) % 2 == 0 ? GOLD : ORANGE;
                fill = 0xFF2A2110;
            } else if (hover || focus) {
                border = ORANGE;
                fill = 0xFF24242E;
            }
            box(g, x, Y, SIZE, SIZE, border, fill);
            g.item("icon:" + ICONS[i], x + 3, Y + 3, 1f);

            // Corner count badge: queue timer or volume, friends online, or clan online.
            String count = null;
            int color = GREY;
            if (i == 0 && queued) {
                // Clamped at zero if the start time is ahead of the clock. For example, 125
                // seconds gives "2:05".
                long seconds = Math.max(0L, (now - manager.getQueueStartedAt()) / 1000L);
                count = (seconds / 60) + ":" + String.format("%02d", seconds % 60);
                color = GOLD;
            } else {
                // Lookup and Settings are forced to -1. Any negative value, theirs or one returned
                // by MenuStats, means no count badge.
                int value = i == 0 ? MenuStats.queueTotal()
                        : i == 1 ? MenuStats.friendsOnline()
                        : i == 2 ? MenuStats.clanOnline() : -1;
                if (value >= 0) {
                    count = String.valueOf(value);
                    // Highlighted when non-zero, grey when empty.
                    color = value > 0 ? (i == 0 ? ORANGE : GREEN) : GREY;
                }
            }
            if (count != null) {
                // Three-quarter-scale digits so longer counts still fit the corner.
                int tw = Math.round(g.width(count) * 0.75F);
                // The pill is the scaled text width plus 5 and ends 3 px past the tile's right
                // edge. It starts 7 px above the tile's bottom and, at 9 px tall, hangs 2 px below
                // it.
                int pw = tw + 5;
                int px = x + SIZE - pw + 3;
                int py = Y + SIZE - 7;
                // A dark outline, then the count color inset by 1 px, then dark digits on top.
                g.fill(px, py, px + pw, py + 9, 0xFF0B0B10);
                g.fill(px + 1, py + 1, px + pw - 1, py + 8, color);
                g.scaledText(count, px + 3, py + 2, 0xFF0B0B10, 0.75F);
            }
            // Unread-alert badge on the top corner.
            int alerts = MenuStats.badgeCount(i);
            if (alerts > 0) {
                // Capped at "9+". The minimum width of 9 keeps a one-digit badge at least square,
                // and the label is centered with (bw - lw) / 2.
                String label = alerts > 9 ? "9+" : String.valueOf(alerts);
                int lw = Math.round(g.width(label) * 0.75F);
                int bw = Math.max(9, lw + 5);
                int bx = x + SIZE - bw + 3;
                // Raised 3 px above the tile so this badge sits on the top corner, clear of the
                // count pill.
                int by = Y - 3;
                g.fill(bx, by, bx + bw, by + 9, 0xFF0B0B10);
                g.fill(bx + 1, by + 1, bx + bw - 1, by + 8, 0xFFEF4444);
                g.scaledText(label, bx + (bw - lw) / 2, by + 2, 0xFFFFFFFF, 0.75F);
            }

            if (hover) {
                tipX = x;
                // While queued, count already holds the timer text built above. Counts are added
                // to hints only when non-negative.
                tip = switch (i) {
                    case 0 -> queued
                            ? "In queue " + count + "  (open)"
                            : TITLES[0] + (MenuStats.queueTotal() >= 0
                            ? "  " + MenuStats.queueTotal() + " queuing" : "");
                    case 1 -> TITLES[1] + (MenuStats.friendsOnline() >= 0
                            ? "  " + MenuStats.friendsOnline() + " online" : "");
                    case 2 -> TITLES[2] + (MenuStats.clanOnline() >= 0
                            ? "  " + MenuStats.clanOnline() + " online" : "");
                    case 3 -> "Look up a player";
                    default -> "Settings (hotkey in Controls)";
                };
            }
        }

        // Hovered tile's hint label under the bar.
        if (tip != null) {
            // Drawn after the loop so the hint lies over every tile. It is left-aligned to the
            // hovered tile at y = Y + SIZE + 4 = 34.
            int w = g.width(tip) + 10;
            int h = g.lineHeight() + 6;
            int ty = Y + SIZE + 4;
            box(g, tipX, ty, w, h, 0xFF3A3A46, 0xF0101016);
            g.text(tip, tipX + 5, ty + 3, 0xFFF4F4F5);
        }
    }

    /** Box with cut corners, a border, a fill and a soft top highlight. */
    private static void box(Gfx g, int x, int y, int w, int h, int border, int fill) {
        // Two overlapping border rectangles leave a 1 px cut at each corner. Two fill rectangles
        // inset inside them do the same, and the white gradient fades out over the upper half.
        g.fill(x + 1, y, x + w - 1, y + h, border);
        g.fill(x, y + 1, x + w, y + h - 1, border);
        g.fill(x + 2, y + 1, x + w - 2, y + h - 1, fill);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, fill);
        g.gradient(x + 2, y + 1, x + w - 2, y + h / 2, 0x16FFFFFF, 0x00FFFFFF);
    }
}
