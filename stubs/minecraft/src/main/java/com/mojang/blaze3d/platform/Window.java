// Stand-in for the game's Window: the GUI size (a fixed 427 x 240 scaled window).
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
