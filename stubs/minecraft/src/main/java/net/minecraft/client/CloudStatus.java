// Stand-in for the game's CloudStatus: the cloud option.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FANCY
}
