// Stand-in for the game's DebugScreenEntryList: which entries of the debug overlay are switched on.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

import java.util.HashSet;
import java.util.Set;

public class DebugScreenEntryList {
    private final Set<Identifier> enabled = new HashSet<>();

    public boolean isCurrentlyEnabled(Identifier entry) {
        return enabled.contains(entry);
    }

    /** Switches the entry; true when it is on afterwards. */
    public boolean toggleStatus(Identifier entry) {
        if (!enabled.remove(entry)) {
            enabled.add(entry);
            return true;
        }
        return false;
    }
}
