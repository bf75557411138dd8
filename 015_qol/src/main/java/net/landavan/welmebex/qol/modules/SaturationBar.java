/*
 * Draws saturation over the hunger bar as outlines traced from a 9×9 mask, two points per icon,
 * counting icons from the right edge. The static draw is the entry point: it is called with the
 * bar's row and right edge and hands off to render. When preview is on and food is held, render
 * first draws pulsing faded hunger icons and pale outlines for what the food would add. It then
 * draws the current gold outlines on top, so the part already held shows in gold. The mask's
 * border cells are found once into EDGE, and outline lights only the share of them a given amount
 * fills.
 */
package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;

/**
 * Draws the saturation you have at the hunger bar as a gold outline, rebuilt from a one-pixel mask, each icon
 * filling its own outline in quarter steps.
 *
 * <p>Preview asks {@link FoodInfo} what the food in hand would give and shows it pulsing over the bar.
 */
public final class SaturationBar extends net.landavan.welmebex.qol.core.Module {

    private static final Identifier FOOD_FULL = Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier FOOD_HALF = Identifier.withDefaultNamespace("hud/food_half");
    private static final int GOLD = 0xFFFFCC1A;
    private static final int GOLD_PREVIEW = 0xFFFFE680;

    private static SaturationBar instance;

    private final Setting.Bool preview;
    private final Setting.Bool numbers;

    public SaturationBar() {
        super("saturation_bar", "Saturation Bar",
                "Shows your saturation above the hunger bar and what the food in your hand would give you.",
                Category.VISUAL, "SB", false);
        preview = add(new Setting.Bool("preview", "Preview held food", true));
        numbers = add(new Setting.Bool("numbers", "Show saturation number", false));
        instance = this;
    }

    /** {@code y} is the row of the hunger bar, {@code right} its right hand edge. */
    public static void draw(GuiGraphicsExtractor graphics, Player player, int y, int right) {
        SaturationBar self = instance;
        // instance is set by the constructor, so nothing draws until the module exists and is
        // enabled.
        if (self == null || !self.isEnabled()) return;
        try {
            self.render(new Draw(graphics, Minecraft.getInstance().font), player, y, right);
        } catch (RuntimeException | LinkageError error) {
            // Errors are reported against the module, not thrown into the HUD render.
            ModuleManager.report(self, error);
        }
    }

    private static int iconX(int right, int i) {
        // Icons step 8 px leftward from the right edge: i = 0 sits at right - 9, i = 9 at right -
        // 81.
        return right - i * 8 - 9;
    }

    private void render(Draw d, Player player, int y, int right) {
        FoodData data = player.getFoodData();
        int level = data.getFoodLevel();
        // Capping at the food level means outlines never run past the hunger points held.
        float saturation = Math.min(level, data.getSaturationLevel());
        FoodProperties food = preview.value ? FoodInfo.held(player) : null;
        float pulse = FoodInfo.pulse();

        if (food != null) {
            int after = FoodInfo.foodAfter(data, food);
            for (int i = 0; i < 10; i++) {
                int x = iconX(right, i);
                int from = level - i * 2;
                int to = after - i * 2;
                // from and to are the hunger points inside icon i now and after eating; icons
                // empty after eating or already full now are skipped. Example: level 7, after 12
                // draws icons 3 to 5.
                if (to <= 0 || from >= 2) continue;
                // A half icon appears only when exactly one new point lands in this icon.
                boolean half = to == 1;
                // With pulse between 0 and 1, alpha runs from 80 to 210.
                int alpha = (int) (80 + 130 * pulse);
                d.sprite(half ? FOOD_HALF : FOOD_FULL, x, y, 9, 9, (alpha << 24) | 0xFFFFFF);
            }
            // Capped at 20, the ten icons' worth.
            float satAfter = Math.min(20f, FoodInfo.saturationAfter(data, food));
            int alpha = (int) (90 + 120 * pulse);
            for (int i = 0; i < 10; i++) {
                float now = saturation - i * 2f;
                float then = satAfter - i * 2f;
                // Only icons where saturation after eating goes past the current amount; the max
                // with 0 covers icons now empty.
                if (then <= Math.max(0f, now)) continue;
                outline(d, iconX(right, i), y, Math.min(2f, then), (alpha << 24) | 0xFFE680);
            }
        }

        for (int i = 0; i < 10; i++) {
            float here = saturation - i * 2f;
            // Later icons hold even less, so the loop can stop at the first empty one.
            if (here <= 0) break;
            outline(d, iconX(right, i), y, Math.min(2f, here), GOLD);
        }

        if (numbers.value && (saturation > 0 || food != null)) {
            String text = String.format(Locale.ROOT, "%.1f", saturation);
            // The added amount shown is never negative.
            if (food != null) text += String.format(Locale.ROOT, " +%.1f",
                    Math.max(0f, FoodInfo.saturationAfter(data, food) - saturation));
            d.textShadow(text, right + 4, y + 1, GOLD);
        }
    }

    private static final String[] SHAPE = {
            "..##.....",
            ".####....",
            "######...",
            "#######..",
            ".######..",
            "..#####..",
            "...######",
            "......###",
            "......##."
    };
    /** Border cells of {@link #SHAPE}, precomputed once: {x, y} pairs. */
    private static final int[][] EDGE = edge();

    /**
     * A filled cell is on the border if any of its four neighbours is empty; filled is false
     * outside the mask, so cells on its edge count too.
     */
    private static int[][] edge() {
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                if (filled(x, y)
                        && (!filled(x - 1, y) || !filled(x + 1, y) || !filled(x, y - 1) || !filled(x, y + 1)))
                    out.add(new int[] { x, y });
        return out.toArray(int[][]::new);
    }

    private static boolean filled(int x, int y) {
        return x >= 0 && y >= 0 && x < 9 && y < 9 && SHAPE[y].charAt(x) == '#';
    }

    /** Draws the share of the outline that {@code points} of saturation fill, out of 2 per icon, starting
     *  from its right end. */
    private static void outline(Draw d, int x, int y, float points, int argb) {
        float part = Math.max(0f, Math.min(1f, points / 2f));
        if (part <= 0) return;
        // Round up to whole quarter steps.
        part = (float) Math.ceil(part * 4) / 4f;
        // Only border cells in columns from this one rightward are lit, so filling grows from the
        // right. Example: 0.6 points gives part 0.3, rounded up to 0.5, so from = 5 and columns 5
        // to 8 are lit.
        int from = Math.round(9 * (1f - part));
        for (int[] p : EDGE) {
            if (p[0] < from) continue;
            d.fill(x + p[0], y + p[1], 1, 1, argb);
        }
    }
}
