// Stand-in for the game's ItemModelResolver: fills an item's render state, here for an item an entity holds.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
