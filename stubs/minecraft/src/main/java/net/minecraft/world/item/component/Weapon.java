// Stand-in for the game's Weapon: what a weapon does to a blocking shield.
package net.minecraft.world.item.component;

public record Weapon(float disableBlockingForSeconds) {
}
