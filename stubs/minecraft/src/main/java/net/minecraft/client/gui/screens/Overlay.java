// Stand-in for the game's Overlay: something drawn over everything, such as the loading screen.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
