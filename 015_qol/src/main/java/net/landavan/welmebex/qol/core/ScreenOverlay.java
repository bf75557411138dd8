package net.landavan.welmebex.qol.core;

import net.landavan.welmebex.qol.ui.Draw;

/** Lets the host's full screen interfaces draw inside the container's screen chrome. */
public interface ScreenOverlay {
    /** Draws the screen content at the given size. */
    void drawScreen(Draw d, int width, int height);
}
