// Stand-in for the game's FirstPersonHandsAndItemsRenderer: the hands and held items in first person.
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
