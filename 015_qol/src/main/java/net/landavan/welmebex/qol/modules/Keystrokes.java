/*
 * Draws a HUD panel of W, A, S and D key caps, an optional row of LMB and RMB caps with click
 * rates, and an optional space bar, each tinted by how far it is pressed. On every draw call the
 * frame time is measured first, then each cap eases its own slot in the press array toward 1 or 0,
 * and both cap and text colours blend between idle and pressed by that amount. The movement key
 * labels are read from the current bindings at most once every half second.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class Keystrokes extends HudModule {

    private static final int KEY = 20;
    private static final int GAP = 2;
    /**
     * Three 20-pixel caps plus two 2-pixel gaps: 20 * 3 + 2 * 2 = 64.
     */
    private static final int WIDTH = KEY * 3 + GAP * 2;

    private final Setting.Bool mouse = add(new Setting.Bool("mouse", "Mouse buttons", true));
    private final Setting.Bool cps = add(new Setting.Bool("cps", "CPS on mouse buttons", true));
    private final Setting.Bool space = add(new Setting.Bool("space", "Space bar", true));

    /**
     * One eased press amount per cap, from 0 to 1: slots 0 to 3 are the movement keys, 4 and 5 the
     * mouse buttons and 6 the space bar.
     */
    private final float[] press = new float[7];
    private long lastNanos = System.nanoTime();
    /**
     * Seconds since the previous draw, capped at 0.1 so that after a long pause a cap does not
     * jump straight to its end state.
     */
    private float dt;

    private final String[] labels = new String[4];
    /**
     * Zero means the labels have never been read, which forces a read on the first draw.
     */
    private long labelsAt;

    public Keystrokes() {
        super("keystrokes", "Keystrokes", "Shows your movement keys and mouse buttons as you press them.",
                Category.PVP, "WA", true, 0.012F, 0.5F);
    }

    @Override
    public int width(Draw d, boolean preview) {
        return WIDTH;
    }

    @Override
    public int height(Draw d, boolean preview) {
        // Two key rows take 20 + 2 + 20 = 42 pixels, the mouse row adds 22 and the space bar 12,
        // so 76 with everything shown.
        return KEY * 2 + GAP + (mouse.value ? KEY + GAP : 0) + (space.value ? 12 : 0);
    }

    @Override
    public void draw(Draw d, boolean preview) {
        long now = System.nanoTime();
        dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        Minecraft mc = Minecraft.getInstance();
        // Rebound keys show up within half a second without querying key names every frame.
        if (now - labelsAt > 500_000_000L || labelsAt == 0L) {
            labelsAt = now;
            labels[0] = label(mc.options.keyUp, "W");
            labels[1] = label(mc.options.keyLeft, "A");
            labels[2] = label(mc.options.keyDown, "S");
            labels[3] = label(mc.options.keyRight, "D");
        }

        int row = KEY + GAP;
        key(d, 0, labels[0], KEY + GAP, 0, KEY, KEY, mc.options.keyUp.isDown(), null);
        key(d, 1, labels[1], 0, row, KEY, KEY, mc.options.keyLeft.isDown(), null);
        key(d, 2, labels[2], KEY + GAP, row, KEY, KEY, mc.options.keyDown.isDown(), null);
        key(d, 3, labels[3], (KEY + GAP) * 2, row, KEY, KEY, mc.options.keyRight.isDown(), null);

        // y = 44, the top of the third row.
        int y = row * 2;
        if (mouse.value) {
            // half = (64 - 2) / 2 = 31, and the right button gets 64 - 31 - 2 = 31 as well.
            int half = (WIDTH - GAP) / 2;
            key(d, 4, "LMB", 0, y, half, KEY, mc.options.keyAttack.isDown(), cps.value ? Clicks.left() + " CPS" : null);
            key(d, 5, "RMB", half + GAP, y, WIDTH - half - GAP, KEY, mc.options.keyUse.isDown(), cps.value ? Clicks.right() + " CPS" : null);
            y += row;
        }
        if (space.value) {
            float t = step(6, mc.options.keyJump.isDown());
            cap(d, 0, y, WIDTH, 10, t);
            // A 28 by 2 bar centred inside the 10-pixel space cap, its colour following the same
            // press blend as the key text.
            d.rrect((WIDTH - 28) / 2, y + 4, 28, 2, 1, Theme.mix(0xFFF2F3F5, 0xFF1A1206, t));
        }
    }

    private static String label(KeyMapping km, String fallback) {
        String text = km.getTranslatedKeyMessage().getString();
        // Only single-character key names are used, upper-cased; any longer name shows the given
        // letter instead.
        return text.length() == 1 ? text.toUpperCase(Locale.ROOT) : fallback;
    }

    private float step(int index, boolean down) {
        float target = down ? 1f : 0f;
        // Each frame closes a share of the gap, dt * 40 while pressed and dt * 12 while released,
        // capped at 1 so it never overshoots. At 60 fps a press covers about two thirds of the gap
        // per frame and a release about a fifth.
        press[index] += (target - press[index]) * Math.min(1f, dt * (down ? 40f : 12f));
        return press[index];
    }

    private void cap(Draw d, int x, int y, int w, int h, float t) {
        // Plate style 1 draws a glass cap over an optional dark backing; any other style draws one
        // rounded rectangle coloured by plate.
        if (plateStyle.index == 1) {
            if (background.value) {
                d.rrect(x, y, w, h, 4, 0x6E0A0C12);
            }
            int accentColor = accent.argb();
            d.glass(x, y, w, h, 4, Theme.mix(0x40FFFFFF, Theme.alpha(accentColor, 0.9f), t),
                    Theme.mix(0x66FFFFFF, accentColor, t));
        } else {
            d.rrect(x, y, w, h, 4, plate(t));
        }
    }

    private int plate(float t) {
        // The idle colour is darker with the background setting on and faint otherwise; t blends
        // it toward the accent colour.
        int idle = background.value ? 0x8C0B0C10 : 0x33000000;
        return Theme.mix(idle, Theme.alpha(accent.argb(), 0.95f), t);
    }

    private void key(Draw d, int index, String label, int x, int y, int w, int h, boolean down, String sub) {
        float t = step(index, down);
        cap(d, x, y, w, h, t);
        int color = Theme.mix(0xFFF2F3F5, 0xFF1A1206, t);
        int lx = x + (w - d.width(label)) / 2;
        if (sub == null) {
            // Without a sub-line the 7-pixel text is centred vertically: (20 - 7) / 2 = 6.
            textFor(d, label, lx, y + (h - 7) / 2, color, t);
        } else {
            textFor(d, label, lx, y + 3, color, t);
            // The sub-line is drawn at 0.6 scale, so its width is scaled by 0.6 before centring;
            // it sits at y + 13, below the label at y + 3.
            d.textScaled(sub, x + (w - d.width(sub) * 0.6f) / 2f, y + 13, Theme.mix(0xFFB4B9C6, 0xFF1A1206, t), 0.6f);
        }
    }

    private static void textFor(Draw d, String label, int x, int y, int color, float t) {
        // Past halfway the text has blended toward the dark pressed colour and is drawn without a
        // shadow.
        if (t < 0.5f) {
            d.textShadow(label, x, y, color);
        } else {
            d.text(label, x, y, color);
        }
    }
}
