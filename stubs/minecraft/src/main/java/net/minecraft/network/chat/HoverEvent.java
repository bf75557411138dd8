// Stand-in for the game's HoverEvent: the tooltip over a chat text.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
