// Stand-in for the game's ItemCooldowns: items that cannot be used again yet (the stand-in's server sets none).
package net.minecraft.world.item;

public class ItemCooldowns {
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        return 0.0F;
    }
}
