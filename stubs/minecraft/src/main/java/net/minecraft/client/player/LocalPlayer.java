// Stand-in for the game's LocalPlayer: the player this client plays, with its connection to the server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }
}
