// Stand-in for the game's PlayerInfo: one row of the server's player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** Round trip to the server in ms; the stand-in's connection is local. */
    public int getLatency() {
        return 0;
    }
}
