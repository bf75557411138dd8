// Stand-in for the game's ItemContainerContents: the items inside a container item.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public record ItemContainerContents(List<ItemStack> items) {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    public Iterable<ItemStack> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).toList();
    }

    /**
     * Puts the held stacks themselves into slots; the game copies each.
     */
    public void copyInto(List<ItemStack> slots) {
        for (int i = 0; i < slots.size(); i++) {
            slots.set(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
        }
    }
}
