// Stand-in for the game's Potion: a kind of potion.
package net.minecraft.world.item.alchemy;

public record Potion(String name) {
}
