// Stand-in for the 1.8.9 game's World; field_72995_K is true for a client world.
package net.minecraft.world;

public class World {
    public final boolean field_72995_K;

    public World(boolean remote) {
        this.field_72995_K = remote;
    }
}
