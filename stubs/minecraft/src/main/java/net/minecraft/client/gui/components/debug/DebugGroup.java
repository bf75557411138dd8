// Stand-in for the game's DebugGroup: a titled block of lines on the F3 screen.
package net.minecraft.client.gui.components.debug;

public record DebugGroup(String title) {
}
