// Stand-in for the 1.8.9 game's FontRenderer (the text renderer); the mods only test for its type.
package net.minecraft.client.gui;

public class FontRenderer {
}
