// Stand-in for the 1.8.9 game's GuiMainMenu: the title screen.
package net.minecraft.client.gui;

public class GuiMainMenu extends GuiScreen {
}
