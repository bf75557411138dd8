// Stand-in for the game's player Inventory: the slots of a player.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[41];
    /**
     * Never changed here, so the selected slot is always 0.
     */
    private int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return slots[selected];
    }
}
