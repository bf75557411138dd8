// Stand-in for the game's DebugFact: one named fact of an F3 group; its filler sets its text.
package net.minecraft.client.gui.components.debug;

import net.minecraft.network.chat.Component;

public class DebugFact {
    private Component text;

    public void text(Component text) {
        this.text = text;
    }

    public Component result() {
        return text;
    }
}
