// Stand-in for the game's InterpolationHandler: smooths an entity's moves on the client.
package net.minecraft.world.entity;

public class InterpolationHandler {
}
