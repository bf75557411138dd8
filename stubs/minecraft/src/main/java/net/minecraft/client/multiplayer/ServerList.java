// Stand-in for the game's ServerList: the saved servers (the stand-in game has none saved).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

import java.util.ArrayList;
import java.util.List;

public class ServerList {
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() {
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }
}
