package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Armor and held-item glint, or a brighter armor, without touching other players or mobs: the
 * two hooks ({@link #heldGlint} via the item's owner, {@link #beginArmor} via the render state's
 * id) check for the local player first and fall through untouched on anyone else.
 */
public final class Shine extends net.landavan.welmebex.qol.core.Module {

    private static Shine instance;
    /**
     * Written by beginArmor for each entity and read by armorGlint and armorLight, so those must
     * run after beginArmor for the same entity.
     */
    private static boolean localArmor; // the current entity state is the local player's

    private final Setting.Bool armor = add(new Setting.Bool("armor", "Glint on your armor", true));
    private final Setting.Bool held = add(new Setting.Bool("held", "Glint on your held items", true));
    private final Setting.Bool gloss = add(new Setting.Bool("gloss", "Gloss: brighter armor", false));
    private final Setting.Slider glossStrength = add(new Setting.Slider(
            "gloss_strength", "Gloss strength", 0.1, 1.0, 0.1, 0.4, ""));

    public Shine() {
        super("shine", "Shine",
                "Gives your own armor and held items the enchantment glint, and optionally a slightly "
                        + "brighter armor. Only you see it and only on your own gear: other players "
                        + "and mobs stay vanilla.",
                Category.VISUAL, "SH", false);
        instance = this;
    }

    private static boolean on() {
        Shine self = instance;
        return self != null && self.isEnabled();
    }

    /** Marks whether the armor about to render belongs to the local player. */
    public static void beginArmor(Object renderState) {
        if (on() && renderState instanceof AvatarRenderState avatar) {
            LocalPlayer player = Minecraft.getInstance().player;
            // Matched by entity id. Any other state, or the module being off, clears the flag, so
            // a previous entity's value never carries over.
            localArmor = player != null && avatar.id == player.getId();
        } else {
            localArmor = false;
        }
    }

    /** Glint shell on the armor layer currently rendering. */
    public static boolean armorGlint() {
        // instance is non-null here because on() checked it.
        return localArmor && on() && instance.armor.value;
    }

    /**
     * The "gloss": armor lit with a higher block light, so it reads a touch brighter. A no-op for
     * anyone but the local player.
     */
    public static int armorLight(int packed) {
        if (!localArmor || !on() || !instance.gloss.value) {
            return packed;
        }
        // The low 16 bits hold block light (level * 16, full at 240). The upper half, sky light,
        // is kept as is.
        int block = packed & 0xFFFF;
        // Adds up to 128 (eight light levels) at full strength, capped at full block light.
        int boosted = Math.min(240, block + (int) Math.round(instance.glossStrength.value * 128.0));
        return (packed & ~0xFFFF) | boosted;
    }

    /** True for the held-item display contexts of OUR player's item. */
    public static boolean heldGlint(ItemDisplayContext context, ItemOwner owner) {
        if (!on() || !instance.held.value || owner == null) {
            return false;
        }
        // Hand contexts only. GUI, ground, head and fixed displays get no glint.
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // Compared by identity, so another player's item never matches.
        return player != null && owner == player;
    }
}
