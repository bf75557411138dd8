// Stand-in for the 1.8.9 game's ItemRenderer (the held item renderer); the mods only test for its type.
package net.minecraft.client.renderer;

public class ItemRenderer {
}
