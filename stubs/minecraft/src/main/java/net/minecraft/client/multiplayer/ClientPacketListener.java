// Stand-in for the game's ClientPacketListener: the connection to a server and its player list; what the client sends is printed.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public void sendChat(String message) {
        System.out.println("[server] chat sent: " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[server] command sent: /" + command);
    }
}
