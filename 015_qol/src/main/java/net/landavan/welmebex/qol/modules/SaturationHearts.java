/*
 * Converts the player's saturation, capped at the food level, into the health it would regenerate
 * and draws it as a row of golden hearts. The row has faded containers behind it and sits above
 * the game's own heart and armour rows. When previewing held food, pulsing hearts mark the slots
 * the food would raise. The row's height comes from the player's total heart rows and armour, and
 * at most ten hearts are drawn.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;

/** Shows the health your saturation is worth as golden hearts, and what the food in your hand would add. */
public final class SaturationHearts extends net.landavan.welmebex.qol.core.Module {

    private static final Identifier FULL = Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    private static final Identifier HALF = Identifier.withDefaultNamespace("hud/heart/absorbing_half");
    private static final Identifier CONTAINER = Identifier.withDefaultNamespace("hud/heart/container");

    private static SaturationHearts instance;

    private final Setting.Bool preview;
    private final Setting.Bool numbers;
    private final Setting.Bool hideEmpty;

    public SaturationHearts() {
        super("saturation_hearts", "Saturation Hearts",
                "Turns your saturation into extra golden hearts: the health it is worth while you regenerate.",
                Category.VISUAL, "SH", false);
        preview = add(new Setting.Bool("preview", "Preview held food", true));
        numbers = add(new Setting.Bool("numbers", "Show health number", false));
        hideEmpty = add(new Setting.Bool("hide_empty", "Hide when saturation is 0", true));
        instance = this;
    }

    /** Draws the hearts for the local player, skipped in creative and spectator. */
    public static void draw(GuiGraphicsExtractor graphics) {
        SaturationHearts self = instance;
        if (self == null || !self.isEnabled()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Nothing is drawn without a player or in creative or spectator mode.
            if (mc.player == null || mc.player.isCreative() || mc.player.isSpectator()) return;
            self.render(new Draw(graphics, mc.font), mc, mc.player);
        } catch (RuntimeException | LinkageError error) {
            ModuleManager.report(self, error);
        }
    }

    private void render(Draw d, Minecraft mc, Player player) {
        // What you have, and what the food in your hand would give on top of it.
        float hp = FoodInfo.regenHealth(Math.min(player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel()));
        FoodProperties food = preview.value ? FoodInfo.held(player) : null;
        float hpAfter = food == null ? hp
                : FoodInfo.regenHealth(FoodInfo.saturationAfter(player.getFoodData(), food));
        // Without food, hpAfter equals hp, so this hides the row when saturation is worth nothing.
        if (hideEmpty.value && hpAfter <= 0) return;

        int width = d.guiWidth();
        int height = d.guiHeight();
        // Stacked up like the engine stacks its own heart rows, so this row sits above them.
        int rows = Math.max(1, (int) Math.ceil((player.getMaxHealth() + player.getAbsorptionAmount()) / 20.0));
        // Rows squeeze closer as they grow: 2 rows step 10 px, 4 step 8, and never below 3.
        int rowStep = Math.max(10 - (rows - 2), 3);
        // Example: GUI height 240, one row, no armour gives 240 - 39 - 10 = 191.
        int top = height - 39 - (rows - 1) * rowStep - (player.getArmorValue() > 0 ? 10 : 0) - 10;
        int left = width / 2 - 91;

        // Enough hearts for the larger of now and after eating. Example: hp 5.5, after 9 gives 5.
        int hearts = (int) Math.ceil(Math.max(hp, hpAfter) / 2f);
        float pulse = FoodInfo.pulse();
        for (int i = 0; i < Math.min(hearts, 10); i++) {
            int x = left + i * 8;
            // Faded heart container behind each golden heart.
            d.sprite(CONTAINER, x, top, 9, 9, 0x66FFFFFF);
            // A full heart needs 2 points and a half heart 0.5; less draws nothing.
            heart(d, x, top, hp - i * 2f, 0xFF);
            if (food != null) {
                float gain = hpAfter - i * 2f;
                // Pulsing hearts appear only in slots where eating would add health.
                if (gain > Math.max(0f, hp - i * 2f))
                    heart(d, x, top, gain, (int) (70 + 120 * pulse));
            }
        }
        if (numbers.value) {
            // The number sits 4 px right of the last drawn heart.
            d.textShadow(String.format(Locale.ROOT, "%.1f HP", hp), left + Math.min(hearts, 10) * 8 + 4,
                    top + 1, 0xFFFFC21A);
        }
    }

    private static void heart(Draw d, int x, int y, float value, int alpha) {
        if (value >= 2f) d.sprite(FULL, x, y, 9, 9, (alpha << 24) | 0xFFFFFF);
        else if (value >= 0.5f) d.sprite(HALF, x, y, 9, 9, (alpha << 24) | 0xFFFFFF);
    }
}
