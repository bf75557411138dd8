/*
 * Adds up to five small square buttons in a row at the top left, each shown only when its
 * LegacyConfig.Menus flag is set, routes their clicks to screens, and paints count badges and a
 * tooltip over them each frame. A button's id is FIRST_ID plus its index into LABELS and TOOLTIPS.
 * Its x position comes from how many visible buttons precede it, so attach and renderTooltip must
 * compute slots the same way. handle maps an id back to an index and opens the matching screen.
 * renderTooltip first polls LegacyMenuStats, then updates the queue label, draws badges and draws
 * the hover tooltip.
 */
package net.landavan.welmebex.legacy;

import java.util.List;

import net.minecraft.class_1600;
import net.minecraft.class_356;
import net.minecraft.class_370;
import net.minecraft.class_372;
import net.minecraft.class_388;

public final class LegacyMenuButtons {

    /**
     * Ids run from 23000 to 23004; handle and tooltip subtract this to recover the index.
     */
    static final int FIRST_ID = 23000;
    /**
     * Each button is SIZE wide and SIZE - 2 tall, with a step of 26 between slots, so the third
     * visible button sits at x = 8 + 2 * 26 = 60.
     */
    private static final int X = 8, Y = 8, SIZE = 22, GAP = 4;

    private static final String[] LABELS =
            {"Q", "F", "C", "L", "S"};
    private static final String[] TOOLTIPS =
            {"PvP Queue", "Friends", "Clan", "Lookup", "Settings"};

    private LegacyMenuButtons() {
    }

    /**
     * Hidden buttons use up no slot, so the visible ones pack to the left while each keeps its own
     * index-based id. For example, with Friends hidden, Clan gets id 23002 at x = 34.
     */
    public static void attach(List<class_356> buttons) {
        if (buttons == null) return;
        int slot = 0;
        LegacyConfig.Menus m = LegacyConfig.get().menus;
        for (int i = 0; i < LABELS.length; i++) {
            if (!visible(i, m)) continue;
            buttons.add(new EloButton(FIRST_ID + i, X + (slot++) * (SIZE + GAP), Y, SIZE, SIZE - 2, LABELS[i]));
        }
    }

    /**
     * A null menus config shows every button; an index outside 0..4 is never visible.
     */
    static boolean visible(int index, LegacyConfig.Menus m) {
        if (m == null) return true;
        switch (index) {
            case 0:
                return m.queue;
            case 1:
                return m.friends;
            case 2:
                return m.clan;
            case 3:
                return m.lookup;
            case 4:
                return m.settings;
            default:
                return false;
        }
    }

    /**
     * Returns false for ids outside this block so the caller can treat the button as its own; it
     * rechecks visibility so a hidden button's id opens nothing. Each handled click passes parent
     * to the new screen.
     */
    public static boolean handle(class_388 parent, class_356 button) {
        int index = button.field_1054 - FIRST_ID;
        if (index < 0 || index >= LABELS.length) return false;
        if (!visible(index, LegacyConfig.get().menus)) return false;
        class_1600 client = class_1600.method_2965();
        switch (index) {
            case 0:
                client.method_2928(new QueueScreen(parent));
                return true;
            case 1:
                client.method_2928(new SocialScreen(parent, false));
                return true;
            case 2:
                client.method_2928(new SocialScreen(parent, true));
                return true;
            case 3:
                client.method_2928(new LookupScreen(parent, ""));
                return true;
            case 4:
                client.method_2928(new LegacySettingsScreen(parent));
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives the static label for an id, ignoring visibility and queue state; it gives null for an
     * id outside the block.
     */
    static String tooltip(int id) {
        int index = id - FIRST_ID;
        return (index >= 0 && index < TOOLTIPS.length) ? TOOLTIPS[index] : null;
    }

    public static void renderTooltip(List<class_356> buttons, int screenWidth, int mouseX, int mouseY) {
        // Polls before reading any count so the badges and tooltip use current values.
        LegacyMenuStats.poll();
        boolean queuing = QueueManager.isQueuing();

        if (buttons != null) {
            for (class_356 button : buttons) {
                if (button.field_1054 == FIRST_ID) {
                    // Rewritten every frame so the label follows the queue state in both
                    // directions.
                    button.field_1053 = queuing ? "§6Q" : "Q";
                }
            }
        }

        LegacyConfig.Menus m = LegacyConfig.get().menus;
        int slot = 0;
        int hoveredIndex = -1;
        int hoveredX = 0;
        for (int i = 0; i < LABELS.length; i++) {
            if (!visible(i, m)) continue;
            // Mirrors the slot math in attach so the hit test lines up with where the buttons were
            // placed.
            int buttonX = X + (slot++) * (SIZE + GAP);
            // Right and bottom edges are exclusive, and the height is SIZE - 2 to match the
            // button.
            boolean hovered = mouseX >= buttonX && mouseX < buttonX + SIZE && mouseY >= Y && mouseY < Y + SIZE - 2;
            if (hovered) {
                hoveredIndex = i;
                hoveredX = buttonX;
            }

            // The lower badge shows elapsed queue time while queuing, otherwise a count; a
            // negative count from LegacyMenuStats means no badge. A zero count keeps the default
            // fill, and a positive count uses one fill for the queue and another for friends and
            // clan.
            String small = null;
            int smallColor = 0xFF6B6B78;
            if (i == 0 && queuing) {
                small = LegacyQueueHud.elapsed(QueueManager.queueStartedAt(),
                        System.currentTimeMillis());
                smallColor = 0xFFFBBF24;
            } else {
                int n = -1;
                if (i == 0) n = LegacyMenuStats.queueTotal();
                else if (i == 1) n = LegacyMenuStats.friendsOnline();
                else if (i == 2) n = LegacyMenuStats.clanOnline();
                if (n >= 0) {
                    small = compactCount(n);
                    smallColor = n > 0 ? (i == 0 ? 0xFFFB923C : 0xFF22C55E) : 0xFF6B6B78;
                }
            }
            if (small != null) {
                // Anchored at the lower right corner: right edge at buttonX + 20, top at Y + 17.
                drawBadge(small, buttonX + SIZE - 2, Y + (SIZE - 2) - 3, smallColor, false);
            }

            // The upper badge sits at Y - 3 and is drawn only when badgeCount is positive.
            int invites = LegacyMenuStats.badgeCount(i);
            if (invites > 0) {
                drawBadge(compactCount(invites), buttonX + SIZE - 2, Y - 3, 0xFFEF4444, true);
            }
        }
        if (hoveredIndex < 0) return;

        class_370 font = class_1600.method_2965().field_3814;
        String tip;
        if (hoveredIndex == 0 && queuing) {
            tip = "In queue " + LegacyQueueHud.elapsed(QueueManager.queueStartedAt(), System.currentTimeMillis()) + "  (open)";
        } else {
            tip = TOOLTIPS[hoveredIndex];
        }
        // Appends a live count when one is known, e.g. "Friends  3 online".
        if (hoveredIndex == 0 && !queuing && LegacyMenuStats.queueTotal() >= 0) {
            tip += "  " + LegacyMenuStats.queueTotal() + " queuing";
        } else if (hoveredIndex == 1 && LegacyMenuStats.friendsOnline() >= 0) {
            tip += "  " + LegacyMenuStats.friendsOnline() + " online";
        } else if (hoveredIndex == 2 && LegacyMenuStats.clanOnline() >= 0) {
            tip += "  " + LegacyMenuStats.clanOnline() + " online";
        }

        // The width adds 10 px of padding, and x is clamped so the box stays 4 px from both edges.
        // For example, screenWidth 100 and tipWidth 80 give maxX 16, so a hoveredX of 60 becomes
        // 16; when the screen is too narrow, the left bound of 4 wins.
        int tipWidth = font.method_954(tip) + 10;
        int maxX = screenWidth - tipWidth - 4;
        int tooltipX = Math.max(4, Math.min(hoveredX, maxX));
        int tooltipY = Y + (SIZE - 2) + 4;
        // The outer rectangle is one pixel larger than the fill and forms a border; the fill and
        // text are drawn over it.
        class_372.method_988(tooltipX - 1, tooltipY - 1, tooltipX + tipWidth + 1, tooltipY + 12, 0xFF393941);
        class_372.method_988(tooltipX, tooltipY, tooltipX + tipWidth, tooltipY + 11, 0xEE101016);
        font.method_956(tip, tooltipX + 5, tooltipY + 2, 0xFFF4F4F5);
    }

    private static String compactCount(int n) {
        // Caps the display at three characters, e.g. 150 shows as "99+".
        return n > 99 ? "99+" : String.valueOf(n);
    }

    /**
     * Right-aligns a badge at the given right edge. The width is text width + 4 and left = right -
     * width + 2, so a 6 px label spans right - 8 to right. A one-pixel frame is drawn behind it,
     * and the text color depends on the invite flag.
     */
    private static void drawBadge(String label, int right, int top, int fill, boolean invite) {
        class_370 font = class_1600.method_2965().field_3814;
        int width = font.method_954(label) + 4;
        int height = 9;
        int left = right - width + 2;
        int bottom = top + height - 1;
        class_372.method_988(left - 1, top - 1, right + 1, bottom + 1, 0xFF0B0B10);
        class_372.method_988(left, top, right, bottom, fill);
        font.method_956(label, left + 2, top + 1, invite ? 0xFFFFFFFF : 0xFF0B0B10);
    }
}
