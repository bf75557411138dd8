// Stand-in for the game's DebugScreenDisplayer: what an F3 entry writes its lines to.
package net.minecraft.client.gui.components.debug;

import java.util.Collection;
import java.util.function.Consumer;

public interface DebugScreenDisplayer {
    void addPriorityLine(String line);

    void addToGroup(DebugGroup group, Collection<String> lines);

    void addToGroup(DebugGroup group, String line);

    void addFactToGroup(DebugGroup group, String name, Consumer<DebugFact> filler);

    void addToGroup(DebugGroup group, DebugCustomRenderer renderer);
}
