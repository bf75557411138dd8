/*
 * Draws the nametag settings panel: two on/off rows and a vertical-offset slider that write
 * straight into the shared LegacyConfig and save it after every change, plus a Done button that
 * closes the screen. Each time drawUi runs, the layout is recomputed from the panel rectangle, so
 * there is no widget state held on the screen itself.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Nametag Settings: the legacy "Nametag Settings" panel. */
public final class NametagSettingsScreen extends LegacyScreen {

    public NametagSettingsScreen(class_388 parent) {
        super(parent);
    }

    @Override
    protected void drawUi(LegacyUi ui) {
        // The array is read as x, y, width and height, and every control below is an offset from
        // it, so changing the panel size moves them all.
        int[] p = ui.panel(440, 320);
        int px = p[0];
        int py = p[1];
        int pw = p[2];
        int ph = p[3];
        ui.textBold("NAMETAG SETTINGS", px + 18, py + 14, LegacyUi.ORANGE);
        ui.closeButton(px, py, pw);

        int x = px + 18;
        int y = py + 40;
        int w = pw - 36;
        LegacyConfig cfg = LegacyConfig.get();

        // Rows are 28 pixels tall and start 34 apart, leaving a 6-pixel gap; the slider card at y
        // + 68 follows the same step.
        rowToggle(ui, x, y, w, "Fast Names", cfg.fastNames, new Runnable() {
            public void run() {
                cfg.fastNames = !cfg.fastNames;
                cfg.save();
            }
        });
        rowToggle(ui, x, y + 34, w, "Name Background", cfg.nametagBackground, new Runnable() {
            public void run() {
                cfg.nametagBackground = !cfg.nametagBackground;
                cfg.save();
            }
        });
        ui.card(x, y + 68, w, 34, 0, 0);
        ui.text("Vertical Offset: " + String.format(Locale.ROOT, "%.1f", cfg.nametagDistance),
                x + 10, y + 79, LegacyUi.TEXT);
        // The slider covers -0.5 to 5.0 and the stored value is rounded to one decimal, e.g. 1.26
        // becomes Math.round(12.6) = 13, then 1.3, matching the label's %.1f text with a dot
        // separator from Locale.ROOT.
        ui.slider("ntd", x + w - 150, y + 79, 138, -0.5, 5.0, cfg.nametagDistance, new LegacyUi.DoubleConsumer() {
            @Override public void accept(double v) {
                cfg.nametagDistance = Math.round(v * 10.0) / 10.0;
                cfg.save();
            }
        });

        ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done", LegacyUi.Style.PRIMARY, true,
                new Runnable() { public void run() { close(); } });
    }

    /**
     * The key "nt:" + label is shared by the hover animation and the toggle, so labels must
     * differ. The click region stops 40 pixels short of the right edge, leaving the toggle's own
     * area outside it.
     */
    private void rowToggle(LegacyUi ui, int x, int y, int w, String label, boolean val, Runnable r) {
        ui.card(x, y, w, 28, ui.anim("nt:" + label, ui.isHover(x, y, w, 28)), 0);
        ui.text(label, x + 10, y + 10, LegacyUi.TEXT);
        ui.toggle("nt:" + label, x + w - 38, y + 7, val, r);
        ui.region(x, y, w - 40, 28, r, null);
    }
}
