// Stand-in for the game's DebugEntryFps: the F3 line with the frame rate.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class DebugEntryFps implements DebugScreenEntry {
    @Override
    public void display(DebugScreenDisplayer out, Level level, LevelChunk clientChunk, LevelChunk serverChunk) {
        out.addPriorityLine("fps");
    }
}
