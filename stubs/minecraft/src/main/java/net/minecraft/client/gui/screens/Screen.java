// Stand-in for the game's Screen: a menu.
package net.minecraft.client.gui.screens;

public class Screen {
}
