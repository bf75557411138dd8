// Stand-in for the game's DebugScreenEntries: the ids of the debug overlay's entries.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");
}
