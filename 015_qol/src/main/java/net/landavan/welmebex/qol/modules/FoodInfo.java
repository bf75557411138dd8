package net.landavan.welmebex.qol.modules;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/** Small shared helpers for reading what the held food would do. */
final class FoodInfo {
    private FoodInfo() {}

    /**
     * The food properties of the held item, or null when there isn't any or it
     * can't be eaten right now.
     */
    static FoodProperties held(Player player) {
        // The main hand wins; the offhand is only checked when the main hand holds no food.
        FoodProperties food = of(player.getMainHandItem());
        if (food == null) {
            food = of(player.getOffhandItem());
        }
        if (food == null) {
            return null;
        }
        // Only worth showing when eating it would do something.
        return food.canAlwaysEat() || player.getFoodData().needsFood() ? food : null;
    }

    private static FoodProperties of(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
    }

    static float saturationAfter(FoodData data, FoodProperties food) {
        // Hunger is capped at 20.
        int level = Math.min(20, data.getFoodLevel() + food.nutrition());
        // Saturation can't exceed the hunger level after eating. For example, food 18 plus
        // nutrition 4 gives 20, and saturation 5 plus 9.6 gives 14.6.
        return Math.min(level, data.getSaturationLevel() + food.saturation());
    }

    static int foodAfter(FoodData data, FoodProperties food) {
        return Math.min(20, data.getFoodLevel() + food.nutrition());
    }

    /** The health the given saturation is counted as worth. */
    static float regenHealth(float saturation) {
        // 6 saturation counts as 4 health.
        return saturation * 4f / 6f;
    }

    /** A 0..1 pulse that follows the clock. */
    static float pulse() {
        // One full cycle takes 2π * 180 ms, about 1.13 s.
        return 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 180.0);
    }
}
