// Stand-in for the game's ShieldItem: the shield.
package net.minecraft.world.item;

public class ShieldItem extends Item {
}
