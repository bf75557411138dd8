// Stand-in for the game's MouseHandler: mouse moves and wheel turns.
package net.minecraft.client;

public class MouseHandler {
    public void onScroll(long window, double xOffset, double yOffset) {
    }
}
