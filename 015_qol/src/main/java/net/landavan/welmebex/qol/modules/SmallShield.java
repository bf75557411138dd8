/*
 * A PvP module whose settings are read through static accessors: scaleFor gives the render scale
 * for a held stack and lower gives a downward offset. The constructor stores itself in a static
 * field, so before construction both return neutral values.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

public final class SmallShield extends Module {

    private static SmallShield instance;

    private final Setting.Slider size = add(new Setting.Slider("size", "Size", 0.4, 1.0, 0.05, 0.7, "x"));
    private final Setting.Slider lower = add(new Setting.Slider("lower", "Lower by", 0.0, 0.4, 0.05, 0.05, ""));
    private final Setting.Bool allItems = add(new Setting.Bool("all_items", "Apply to all held items", false));

    public SmallShield() {
        super("small_shield", "Small Shield",
                "Makes the shield in your hand smaller so it blocks less of your view.",
                Category.PVP, "SS", false);
        instance = this;
    }

    // Scale to apply to the held item's render, or 1 to leave it alone.
    public static float scaleFor(ItemStack stack) {
        SmallShield self = instance;
        // A missing instance, a disabled module, or a null or empty stack leaves the render at
        // scale 1.
        if (self == null || !self.isEnabled() || stack == null || stack.isEmpty()) return 1f;
        // Without all_items only shields shrink; a sword then returns 1 while a shield returns the
        // size slider value.
        if (!self.allItems.value && !(stack.getItem() instanceof ShieldItem)) return 1f;
        return (float) self.size.value;
    }

    // How far down to move the held item.
    public static float lower() {
        SmallShield self = instance;
        // Before construction this gives 0, so the item is not moved.
        return self == null ? 0f : (float) self.lower.value;
    }
}
