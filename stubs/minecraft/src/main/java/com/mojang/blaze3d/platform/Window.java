// Stand-in for the game's Window: the GUI size (a fixed 640 x 360 scaled window: 1920 x 1080 at GUI scale 3).
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }
}
