// Stand-in for the game's InteractionResult: whether a use or attack was handled.
package net.minecraft.world;

public enum InteractionResult {
    PASS
}
