/*
 * Draws a panel of four glow toggles and a Done button. Each toggle flips its LegacyConfig flag,
 * saves it, and calls SocialManager.socialSettingsChanged. The rows stack downward by the 35-pixel
 * step that gRow returns.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Toggles for clan, same-clan, ally and enemy glow. */
public final class LegacyGlowSettingsScreen extends LegacyScreen {
    public LegacyGlowSettingsScreen(class_388 parent) { super(parent); }

    @Override
    protected void drawUi(LegacyUi ui) {
        int[] p = ui.panel(440, 320);
        int px = p[0];
        int py = p[1];
        int pw = p[2];
        int ph = p[3];
        ui.textBold("CLAN GLOW", px + 18, py + 14, 0xFFF97316);
        ui.closeButton(px, py, pw);

        int x = px + 18;
        int y = py + 40;
        int w = pw - 36;
        final LegacyConfig cfg = LegacyConfig.get();
        int ry = y;
        ry += gRow(ui, x, ry, w, "Clan Glow", cfg.glow, new Runnable() {
            public void run() { cfg.glow = !cfg.glow; cfg.save(); SocialManager.socialSettingsChanged(); }
        });
        ry += gRow(ui, x, ry, w, "Same-Clan Glow", cfg.glowSelf, new Runnable() {
            public void run() { cfg.glowSelf = !cfg.glowSelf; cfg.save(); SocialManager.socialSettingsChanged(); }
        });
        ry += gRow(ui, x, ry, w, "Ally Glow", cfg.glowAlly, new Runnable() {
            public void run() { cfg.glowAlly = !cfg.glowAlly; cfg.save(); SocialManager.socialSettingsChanged(); }
        });
        gRow(ui, x, ry, w, "Enemy Glow", cfg.glowEnemy, new Runnable() {
            public void run() { cfg.glowEnemy = !cfg.glowEnemy; cfg.save(); SocialManager.socialSettingsChanged(); }
        });

        ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done",
                LegacyUi.Style.PRIMARY, true, new Runnable() { public void run() { close(); } });
    }

    /**
     * The card animation and the toggle share the "gl:"+label key. The click region stops 40
     * pixels short of the right edge, so it ends before the toggle at w-38 and the two areas do
     * not overlap. The returned 35 is the 30-pixel row plus a 5-pixel gap.
     */
    private int gRow(LegacyUi ui, int x, int y, int w, String label, boolean on, Runnable action) {
        ui.card(x, y, w, 30, ui.anim("gl:" + label, ui.isHover(x, y, w, 30)), 0.0F);
        ui.text(label, x + 10, y + 11, 0xFFF4F4F5);
        ui.toggle("gl:" + label, x + w - 38, y + 8, on, action);
        ui.region(x, y, w - 40, 30, action, null);
        return 35;
    }
}
