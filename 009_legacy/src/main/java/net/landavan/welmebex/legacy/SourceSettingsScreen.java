/*
 * Draws a settings panel with one row per ranking source, each row 26 pixels high and stacked 30
 * pixels apart. Clicking a row's switch or its left area flips that source's nametag flag in the
 * shared config and saves it right away. The Done button closes the screen.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** A toggle per registry whose rank shows as a "(Nametags)" row under each
 *  player name. Both the switch and the row body flip the setting. */
public final class SourceSettingsScreen extends LegacyScreen {

    public SourceSettingsScreen(class_388 parent) { super(parent); }

    @Override protected void drawUi(LegacyUi ui) {
        int[] p = ui.panel(440, 320);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        ui.textBold("DISPLAY SOURCES", px + 18, py + 14, 0xFFF97316);
        ui.closeButton(px, py, pw);

        int x = px + 18, y = py + 40, w = pw - 36;
        final LegacyConfig cfg = LegacyConfig.get();
        final LegacyConfig.Sources sources = cfg.nametagSources;
        // keys and names are parallel arrays matched by index, so a new source needs an entry in
        // both at the same position.
        final String[] keys = {"welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        String[] names = {"WelmeBex", "MCTiers", "PvPTiers", "SubTiers", "MCPVP", "PvPHQ"};

        for (int i = 0; i < keys.length; i++) {
            final String k = keys[i];
            int ry = y + i * 30;
            ui.card(x, ry, w, 26, ui.anim("src:" + k, ui.isHover(x, ry, w, 26)), 0f);
            ui.text(names[i] + " (Nametags)", x + 10, ry + 9, 0xFFF4F4F5);
            Runnable tog = new Runnable() { @Override public void run() {
                // The flag is read when the click happens, so each click inverts whatever value is
                // stored at that moment.
                sources.set(k, !sources.enabled(k));
                cfg.save();
            } };
            ui.toggle("src:" + k, x + w - 38, ry + 6, sources.enabled(k), tog);
            // The clickable region stops 40 pixels short of the row's right edge, and the switch
            // starts at 38, so the two areas do not overlap.
            ui.region(x, ry, w - 40, 26, tog, null);
        }

        ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done",
            LegacyUi.Style.PRIMARY, true, new Runnable() { @Override public void run() { close(); } });
    }
}
