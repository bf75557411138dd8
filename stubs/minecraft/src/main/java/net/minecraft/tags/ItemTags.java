// Stand-in for the game's ItemTags: named groups of items.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> ARROWS = new TagKey<>("arrows");

    private ItemTags() {
    }
}
