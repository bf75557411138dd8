// Stand-in for the game's IntegratedServer: the server of a single-player world; Open to LAN publishes it on a port.
package net.minecraft.client.server;

public class IntegratedServer {
    private int port = -1;

    public boolean isPublished() {
        return port > 0;
    }

    /** Open to LAN: the world takes players on this port. */
    public void publishServer(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
