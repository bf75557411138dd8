// Stand-in for the 1.8.9 client player (intermediary class_518): chat shown to the user goes to the chat HUD, chat
// sent to the server to stdout as "[server] chat: ...".
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_518 extends class_988 {
    public class_518(class_478 world, GameProfile profile) {
        super(world, profile);
    }

    /** Shows a line in the chat. */
    public void method_8428(class_1982 text) {
        class_1600.method_2965().chat.method_6691(text);
    }

    /** Sends a chat line or command to the server, unless a mod's command hook takes it. */
    public void method_9720(String message) {
        if (MixinCalls.chatCommand(message)) {
            return;
        }
        System.out.println("[server] chat: " + message);
    }
}
