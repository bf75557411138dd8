// Stand-in for the game's DebugCustomRenderer: an F3 group part that draws itself.
package net.minecraft.client.gui.components.debug;

public interface DebugCustomRenderer {
}
