// Stand-in for the 1.8.9 game's WorldClient: the world on the client.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {
    public WorldClient() {
        super(true);
    }
}
