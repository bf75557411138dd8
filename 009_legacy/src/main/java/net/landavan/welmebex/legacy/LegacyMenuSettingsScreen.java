/*
 * Shows one row per LegacyConfig.Menus flag, each with a toggle, plus a Done button that calls
 * close(). Each row's toggle and the clickable area over the rest of the row share one Runnable,
 * which flips that flag and saves the config at once. LegacyMenuButtons reads these same flags on
 * its next frame.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class LegacyMenuSettingsScreen extends LegacyScreen {

    public LegacyMenuSettingsScreen() {
        this(null);
    }

    public LegacyMenuSettingsScreen(class_388 parent) {
        super(parent);
    }

    @Override
    protected void drawUi(LegacyUi ui) {
        int[] p = ui.panel(440, 320);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        ui.textBold("MENU BUTTONS", px + 18, py + 14, 0xFFF97316);
        ui.closeButton(px, py, pw);

        int x = px + 18, y = py + 40, w = pw - 36;
        final LegacyConfig.Menus m = LegacyConfig.get().menus;
        String[] labels = {"Queue Button", "Friends Button", "Clan Button", "Lookup Button", "Settings Button",
                "Invite Badges", "Compact Menus"};
        // Read fresh on each draw, so a flip shows on the next frame; labels, vals and the
        // branches in run() must stay in the same index order.
        final boolean[] vals = {m.queue, m.friends, m.clan, m.lookup, m.settings, m.badges, m.compact};
        for (int i = 0; i < labels.length; i++) {
            int ry = y + i * 30;
            final int idx = i;
            // Rows are 26 px tall and 30 px apart, each with its own "mn:" + idx animation key.
            ui.card(x, ry, w, 26, ui.anim("mn:" + idx, ui.isHover(x, ry, w, 26)), 0f);
            ui.text(labels[i], x + 10, ry + 9, 0xFFF4F4F5);
            final Runnable r = new Runnable() {
                public void run() {
                    if (idx == 0) m.queue = !m.queue;
                    else if (idx == 1) m.friends = !m.friends;
                    else if (idx == 2) m.clan = !m.clan;
                    else if (idx == 3) m.lookup = !m.lookup;
                    else if (idx == 4) m.settings = !m.settings;
                    else if (idx == 5) m.badges = !m.badges;
                    else if (idx == 6) m.compact = !m.compact;
                    LegacyConfig.get().save();
                }
            };
            ui.toggle("mn:" + idx, x + w - 38, ry + 6, vals[i], r);
            // Covers the row up to the 40 px kept on the right for the toggle, so a click on the
            // label flips the flag too.
            ui.region(x, ry, w - 40, 26, r, null);
        }

        ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done", LegacyUi.Style.PRIMARY, true,
                new Runnable() {
                    public void run() {
                        close();
                    }
                });
    }
}
