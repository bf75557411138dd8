// Stand-in for the 1.8.9 game's EntityRenderer (the game renderer); the mods only test for its type.
package net.minecraft.client.renderer;

public class EntityRenderer {
}
