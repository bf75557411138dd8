// Stand-in for the game's ClientClockManager: the client's world clock.
package net.minecraft.client;

public class ClientClockManager {
    public long getTotalTicks() {
        return 0L;
    }
}
