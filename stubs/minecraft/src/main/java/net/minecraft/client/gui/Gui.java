// Stand-in for the game's Gui: the in-game overlay, the screen open over it and an overlay such as the loading screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;
    private Overlay overlay;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }
}
