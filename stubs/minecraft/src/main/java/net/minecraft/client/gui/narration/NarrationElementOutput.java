// Stand-in for the game's NarrationElementOutput: collects what the narrator reads for a widget.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
