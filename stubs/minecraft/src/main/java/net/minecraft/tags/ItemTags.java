// Stand-in for the game's ItemTags: named groups of items.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import java.util.Set;

public final class ItemTags {
    public static final TagKey<Item> ARROWS = new TagKey<>("arrows", Set.of(Items.ARROW));
}
