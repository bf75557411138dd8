// Stand-in for the game's InteractionHand: which hand acts.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
