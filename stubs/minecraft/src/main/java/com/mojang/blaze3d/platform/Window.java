// Stand-in for the game's Window: the GUI size (a fixed 640 x 360 scaled window: 1920 x 1080 at GUI scale 3).
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }

    public double getGuiScale() {
        return 3.0;
    }

    public int getWidth() {
        return 1920;
    }

    public int getHeight() {
        return 1080;
    }

    /** The native window handle (the stand-in has no window). */
    public long handle() {
        return 0L;
    }
}
