// Stand-in for the game's ServerData: a server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    public int protocol;
    public Players players;
    /** Round trip of the last status ping, in ms; -1 before one came back. */
    public long ping = -1L;
    private State state = State.INITIAL;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public void setResourcePackStatus(ServerPackStatus status) {
    }

    public enum Type {
        OTHER
    }

    public enum ServerPackStatus {
        ENABLED
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public record Players(int max, int online) {
    }

    public enum State {
        INITIAL,
        PINGING,
        UNREACHABLE,
        INCOMPATIBLE,
        SUCCESSFUL
    }
}
