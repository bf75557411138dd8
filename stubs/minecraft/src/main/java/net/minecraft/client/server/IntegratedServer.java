// Stand-in for the game's IntegratedServer: the server of a single-player world.
package net.minecraft.client.server;

public class IntegratedServer {
    public boolean isPublished() {
        return false;
    }
}
