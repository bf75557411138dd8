/*
 * Replaces the vanilla crosshair through the static draw hook, which returns false so vanilla
 * draws when the module is off or drawing throws, and true otherwise, including in third person
 * and spectator where nothing is drawn. render eases a colour blend toward the target colour while
 * the crosshair is over a matching entity. It then draws the chosen shape in a transform scaled to
 * framebuffer pixels, followed by a fading hit marker and an attack-cooldown bar. The blend amount
 * and the last frame time carry over from one frame to the next.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Draws its own crosshair in place of the vanilla one, with an optional hit
 * marker and attack-cooldown bar.
 */
public final class CustomCrosshair extends net.landavan.welmebex.qol.core.Module {
    /**
     * Set by the constructor and read by the static draw hook; while it is null, draw returns
     * false.
     */
    private static CustomCrosshair instance;

    private final Setting.Mode style = add(new Setting.Mode("style", "Style", 0,
            "Cross", "Dot", "Circle", "T", "Cross+Dot"));
    private final Setting.Slider length = add(new Setting.Slider("length", "Length", 2, 20, 1, 7, " px"));
    private final Setting.Slider gap = add(new Setting.Slider("gap", "Gap", 0, 12, 1, 3, " px"));
    private final Setting.Slider thickness = add(new Setting.Slider("thickness", "Thickness", 1, 5, 1, 2, " px"));
    private final Setting.Bool outline = add(new Setting.Bool("outline", "Outline", true));
    private final Setting.Tint color = add(new Setting.Tint("color", "Color", 1));

    private final Setting.Mode highlight = add(new Setting.Mode("highlight", "Change color on", 1,
            "Off", "Players", "All mobs"));
    private final Setting.Tint targetColor = add(new Setting.Tint("target_color", "Target color", 2));

    private final Setting.Bool hitMarker = add(new Setting.Bool("hit_marker", "Hit marker", true));
    private final Setting.Bool cooldown = add(new Setting.Bool("cooldown", "Attack cooldown bar", true));

    /** 0 = the base colour, 1 = the target colour, eased between them. */
    private float targetT;
    private long lastNanos = System.nanoTime();

    public CustomCrosshair() {
        super("crosshair", "Custom Crosshair",
                "Your own crosshair shape and color. Turns red on a player.",
                Category.VISUAL, "+", false);
        instance = this;
    }

    /**
     * @return whether the vanilla crosshair should be cancelled
     */
    public static boolean draw(GuiGraphicsExtractor graphics) {
        CustomCrosshair self = instance;
        // Returning false here leaves the vanilla crosshair in place.
        if (self == null || !self.isEnabled()) return false;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Only drawn in first person and outside spectator mode.
            if (!mc.options.getCameraType().isFirstPerson()) return true;
            if (mc.gameMode != null && mc.gameMode.getPlayerMode() == GameType.SPECTATOR) return true;
            self.render(new Draw(graphics, mc.font), mc);
            return true;
        } catch (RuntimeException | LinkageError error) {
            ModuleManager.report(self, error);
            return false;
        }
    }

    private boolean onTarget(Minecraft mc) {
        Entity e = mc.crosshairPickEntity;
        // A null entity fails both instanceof tests, and because Player is a LivingEntity, "All
        // mobs" also covers players.
        return switch (highlight.index) {
            case 1 -> e instanceof Player;
            case 2 -> e instanceof LivingEntity;
            default -> false;
        };
    }

    private void render(Draw d, Minecraft mc) {
        long now = System.nanoTime();
        // The step is capped at 0.1 s; at 60 fps dt is about 0.0167.
        float dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        // Each frame covers min(1, dt*18) of the remaining distance: at 60 fps that is 0.3, so the
        // blend goes 0, 0.3, 0.51, 0.66 while on target.
        targetT += ((onTarget(mc) ? 1f : 0f) - targetT) * Math.min(1f, dt * 18f);

        int argb = Theme.mix(color.argb(), targetColor.argb(), targetT);

        // Work in framebuffer pixels so the lines keep the same pixel size
        // at any Gui Scale.
        float scale = (float) mc.getWindow().getWidth() / d.guiWidth();
        float cx = d.guiWidth() / 2f;
        float cy = d.guiHeight() / 2f;
        // Moves the origin to the screen centre, so all shapes below are drawn around 0,0; the
        // finally block pops it.
        d.push(cx, cy, 1f / scale);
        try {
            int len = (int) length.value;
            int g = (int) gap.value;
            int t = (int) thickness.value;

            long sinceHit = System.currentTimeMillis() - Combat.lastHitAt;
            // The marker fades linearly over 220 ms after the last hit: 110 ms after a hit, hit is
            // 0.5 and spread is round(1.5) = 2.
            float hit = hitMarker.value && sinceHit < 220 ? 1f - sinceHit / 220f : 0f;
            // Spread pushes each arm outward by up to 3 px while the marker shows.
            int spread = Math.round(hit * 3f);

            switch (style.index) {
                // Dot is a square 2t on each side, centred on the origin.
                case 1 -> bar(d, -t, -t, t * 2, t * 2, argb);
                // The circle radius never drops below 3.
                case 2 -> ring(d, Math.max(3, len), t, argb);
                // T draws the left, right and lower arms, with no top arm.
                case 3 -> {
                    bar(d, -len - g - spread, -t / 2, len, t, argb);
                    bar(d, g + spread, -t / 2, len, t, argb);
                    bar(d, -t / 2, g + spread, t, len, argb);
                }
                // Covers Cross (0) and Cross+Dot (4); only index 4 adds the 2 px centre dot.
                default -> {
                    bar(d, -len - g - spread, -t / 2, len, t, argb);
                    bar(d, g + spread, -t / 2, len, t, argb);
                    bar(d, -t / 2, -len - g - spread, t, len, argb);
                    bar(d, -t / 2, g + spread, t, len, argb);
                    if (style.index == 4) {
                        bar(d, -1, -1, 2, 2, argb);
                    }
                }
            }

            if (hit > 0f) {
                int marker = Theme.alpha(0xffffffff, hit);
                // With the default gap 3 and length 7, the ticks start 3 + 3 + 4 = 10 px from the
                // centre.
                int r = g + len / 2 + 4;
                // Four diagonal ticks.
                for (int i = 0; i < 4; i++) {
                    // The rotations are 45, 135, 225 and 315 degrees, and each pop undoes one
                    // push.
                    d.pushRotate(0f, 0f, (float) (Math.PI / 4 + i * Math.PI / 2));
                    d.fill(r, -1, 5, 2, marker);
                    d.pop();
                }
            }

            if (cooldown.value && mc.player != null) {
                // The bar shows only while the attack strength is below 1.
                float strength = mc.player.getAttackStrengthScale(0f);
                if (strength < 1f) {
                    int w = 24;
                    // Places the bar 6 px below the end of the lower arm, at 16 px with the
                    // defaults.
                    int y = g + len + 6;
                    d.fill(-w / 2 - 1, y - 1, w + 2, 4, 0xa0000000);
                    // The fill is round(24*strength) wide, so a strength of 0.5 gives 12 px over
                    // the dark backing, which is 1 px larger on each side.
                    d.fill(-w / 2, y, Math.round(w * strength), 2, argb);
                }
            }
        } finally {
            // Popping in finally keeps the transform stack balanced even when drawing throws.
            d.pop();
        }
    }

    private void bar(Draw d, int x, int y, int w, int h, int argb) {
        // Outline first, so the colour is drawn over it.
        if (outline.value) {
            // Adds a 1 px dark border on every side.
            d.fill(x - 1, y - 1, w + 2, h + 2, 0xc0000000);
        }
        d.fill(x, y, w, h, argb);
    }

    private void ring(Draw d, int radius, int t, int argb) {
        if (outline.value) {
            d.ring(radius, t, true, 0xc0000000);
        }
        d.ring(radius, t, false, argb);
    }
}
