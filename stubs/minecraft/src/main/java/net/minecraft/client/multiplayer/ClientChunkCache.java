// Stand-in for the game's ClientChunkCache: the chunks the client holds around the player, within the view radius.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private int viewRadius = 2;

    public void updateViewRadius(int radius) {
        viewRadius = Math.max(2, radius);
    }

    /** The stand-in holds every chunk of its view square. */
    public int getLoadedChunksCount() {
        return (2 * viewRadius + 1) * (2 * viewRadius + 1);
    }
}
