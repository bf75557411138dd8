// Stand-in for the game's ShieldSpecialRenderer: draws a shield item.
package net.minecraft.client.renderer.special;

public class ShieldSpecialRenderer {
}
