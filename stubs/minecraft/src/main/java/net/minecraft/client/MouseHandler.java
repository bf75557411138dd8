// Stand-in for the game's MouseHandler: mouse moves and wheel turns; on macOS the game reads ctrlClickEmulatesRightClick
// when a left click comes with Ctrl held (the host's clicks carry no modifier keys).
package net.minecraft.client;

public class MouseHandler {
    public boolean ctrlClickEmulatesRightClick = true;

    public void onScroll(long window, double xOffset, double yOffset) {
    }
}
