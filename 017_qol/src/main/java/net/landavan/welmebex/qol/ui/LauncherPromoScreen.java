/*
 * Modal confirmation screen for the launcher install, fading in over about 0.18 s. Each frame it
 * draws a dimmed backdrop, the window, word-wrapped explanatory paragraphs and two buttons.
 * Install calls LauncherPromo.install() and then returns to the parent; Cancel only returns.
 */
package net.landavan.welmebex.qol.ui;

import java.util.ArrayList;
import java.util.List;

import net.landavan.welmebex.qol.launcher.LauncherPromo;
import net.minecraft.client.gui.screens.Screen;

/** Explains the launcher and starts its install when confirmed. */
public final class LauncherPromoScreen extends QolScreen {
    /**
     * Open progress from 0 to 1, advanced by dt and eased before use as the fade factor.
     */
    private float openT;

    public LauncherPromoScreen(Screen parent) {
        super("Get the WelmeBex Launcher", parent);
    }

    /**
     * Greedy wrap: words are added while the line still fits, and a single word wider than the
     * limit gets its own line unbroken. Empty text yields no lines. Consecutive spaces produce
     * empty words that add extra spaces.
     */
    private static List<String> wrap(Draw d, String text, float width, float scale) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && d.width(next, scale, false) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    @Override
    protected void draw(Draw d, float dt) {
        openT = Math.min(1.0F, openT + dt / 0.18F);
        float e = Theme.ease(openT);
        boolean blur = blurOn();
        // The backdrop is lighter when blur is on, and its alpha grows with the eased open factor.
        d.fill(0, 0, width, height, Theme.alpha(blur ? 0x4006060A : 0x8006060A, e));
        int[] size = windowCanvas(d, 330, 182, e);
        int pw = size[0], ph = size[1];
        // All later drawing fades with the window; the finally block restores full alpha.
        d.alpha = e;
        try {
            Ui.window(d, 0, 0, pw, ph, blur);
            d.labelMid("Get the WelmeBex Launcher", 14.0F, 18.0F, 0xFFECEEF2, 1.1F, true);
            d.labelMid("Profiles, mods and updates in one place", 14.0F, 30.0F, 0xFFA3A7B2, 0.64F, false);
            d.hairline(14, 40, pw - 28, 0x0DFFFFFF);

            // Text starts 12 below the hairline at 40.
            int y = 52;
            String[] paragraphs = {
                "Install: downloads the official installer script from downloads.example (downloads.example/assets/launcher), compares it with the published SHA-256 checksum and runs it in the background. If the checksum does not match, nothing is run.",
                "It installs for your user only, no administrator rights, and keeps your worlds and settings. Progress shows in the button and in notices.",
                "When it opens, the launcher offers to import this profile (" + LauncherPromo.profileSummary()
                    + "). Your game folder is only copied, never changed, and nothing is imported without your confirmation there.",
            };
            for (String p : paragraphs) {
                // Wrapping runs every frame; each line takes 10 and each paragraph adds 5, so
                // three two-line paragraphs end at 52 + 75 = 127.
                for (String line : wrap(d, p, pw - 28, 0.68F)) {
                    d.labelMid(line, 14.0F, y, 0xFFC0C3CC, 0.68F, false);
                    y += 10;
                }
                y += 5;
            }

            int by = ph - 30;
            int bh = 20;
            int cw = 60;
            int iw = 84;
            // The buttons are right-aligned: with pw 330, Install spans 232 to 316 and Cancel
            // spans 164 to 224, 8 to its left.
            int ix = pw - 14 - iw;
            int cx = ix - 8 - cw;
            float hc = anim("cancel", hover(cx, by, cw, bh));
            Ui.button(d, cx, by, cw, bh, "Cancel", hc, false, false, 0.72F);
            region(cx, by, cw, bh, this::back, null);
            float hi = anim("install", hover(ix, by, iw, bh));
            Ui.button(d, ix, by, iw, bh, "Install", hi, true, false, 0.72F);
            // install() runs before back(), so the request is made before this screen closes.
            region(ix, by, iw, bh, () -> {
                LauncherPromo.install();
                back();
            }, null);
        } finally {
            // Restored in finally, so an exception while drawing cannot leave the canvas faded or
            // open.
            d.alpha = 1.0F;
            endCanvas(d);
        }
    }
}
