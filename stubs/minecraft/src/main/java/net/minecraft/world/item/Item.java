// Stand-in for the game's Item: a kind of item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {

    public String getDescriptionId() {
        return "item." + BuiltInRegistries.ITEM.getKey(this).toString().replace(':', '.');
    }
}
