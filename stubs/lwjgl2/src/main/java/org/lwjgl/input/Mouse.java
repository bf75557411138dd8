// Stand-in for LWJGL 2's Mouse: there is no mouse, so no event moves it or turns its wheel (the host hands clicks
// straight to the screen).
package org.lwjgl.input;

public final class Mouse {
    private Mouse() {
    }

    public static int getEventDWheel() {
        return 0;
    }

    public static int getEventX() {
        return 0;
    }

    public static int getEventY() {
        return 0;
    }
}
