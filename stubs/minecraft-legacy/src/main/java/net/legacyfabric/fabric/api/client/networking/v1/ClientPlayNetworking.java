// Stand-in for the Legacy Fabric API client networking: custom payloads to the connected server, which the
// stand-in server prints as "[server] payload <channel>: <n> bytes".
package net.legacyfabric.fabric.api.client.networking.v1;

import net.minecraft.class_1600;
import net.minecraft.class_1967;

public final class ClientPlayNetworking {
    /** True while connected to a server. */
    public static boolean canSend(String channel) {
        return class_1600.method_2965().method_2960() != null;
    }

    public static void send(String channel, class_1967 buffer) {
        if (!canSend(channel)) {
            throw new IllegalStateException("not connected: cannot send on " + channel);
        }
        System.out.println("[server] payload " + channel + ": " + buffer.array().length + " bytes");
    }
}
