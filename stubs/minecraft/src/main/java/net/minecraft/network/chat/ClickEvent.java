// Stand-in for the game's ClickEvent: what clicking a chat text does (run a command, open a link).
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record OpenUrl(java.net.URI uri) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
