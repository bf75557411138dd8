// Stand-in for the game's DataComponentMap: the components of an item.
package net.minecraft.core.component;

public interface DataComponentMap {
}
