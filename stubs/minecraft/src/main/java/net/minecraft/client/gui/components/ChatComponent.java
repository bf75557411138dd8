// Stand-in for the game's chat box: a message added to it is a chat line on stdout.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
