// Stand-in for the game's DebugScreenEntry: one source of F3 screen lines.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public interface DebugScreenEntry {
    void display(DebugScreenDisplayer out, Level level, LevelChunk clientChunk, LevelChunk serverChunk);
}
