// Stand-in for the 1.8.9 game's GuiScreen (a screen); the mods only test for its type.
package net.minecraft.client.gui;

public class GuiScreen {
}
