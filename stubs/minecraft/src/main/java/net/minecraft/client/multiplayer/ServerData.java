// Stand-in for the game's ServerData: a server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public void setResourcePackStatus(ServerPackStatus status) {
        this.packStatus = status;
    }

    public enum Type {
        OTHER
    }

    public enum ServerPackStatus {
        ENABLED,
        PROMPT
    }
}
