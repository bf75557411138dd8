// Stand-in for the game's BlocksAttacks: how an item blocks (a shield).
package net.minecraft.world.item.component;

public record BlocksAttacks(float disableCooldownScale) {
}
