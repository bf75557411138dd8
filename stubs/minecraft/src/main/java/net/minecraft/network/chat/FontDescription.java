// Stand-in for the game's FontDescription: which font a chat text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
