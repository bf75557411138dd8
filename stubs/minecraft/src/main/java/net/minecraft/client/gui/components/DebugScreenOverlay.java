// Stand-in for the game's DebugScreenOverlay: the F3 screen; each frame every entry writes its lines.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;

public class DebugScreenOverlay {
    private final List<DebugScreenEntry> entries;

    public DebugScreenOverlay(List<DebugScreenEntry> entries) {
        this.entries = entries;
    }

    public void extractRenderState(DebugScreenDisplayer out) {
        for (DebugScreenEntry entry : entries) {
            entry.display(out, Minecraft.getInstance().level, null, null);
        }
    }
}
