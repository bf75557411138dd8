// Stand-in for the game's ServerList: the saved servers, read from <fabric.runDir>/servers.dat, one server a line
// written as NAME=ADDRESS (the game keeps them in a binary file; the stand-in in plain lines).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ServerList {
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() throws IOException {
        servers.clear();
        Path file = Path.of(System.getProperty("fabric.runDir", "run"), "servers.dat");
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                int split = line.lastIndexOf('=');
                if (split > 0) {
                    servers.add(new ServerData(line.substring(0, split).trim(), line.substring(split + 1).trim(), ServerData.Type.OTHER));
                }
            }
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }
}
