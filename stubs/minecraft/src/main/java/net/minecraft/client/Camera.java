// Stand-in for the game's Camera: where the world is seen from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position() {
        return new Vec3(0, 0, 0);
    }
}
