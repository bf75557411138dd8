// Stand-in for the game's MultiPlayerGameMode: the local player's game mode on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public GameType getPlayerMode() {
        return GameType.SURVIVAL;
    }
}
