// Stand-in for the game's DeltaTracker: how far the frame is between two ticks (always on a tick here).
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
        return 0.0F;
    }
}
