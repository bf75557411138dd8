// Stand-in for the game's Camera: where the world is seen from.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    public Vec3 position() {
        return new Vec3(0, 0, 0);
    }

    /** The stand-in's camera looks along +Z, level, with a 70 degree field of view. */
    public float yRot() {
        return 0.0F;
    }

    public float xRot() {
        return 0.0F;
    }

    public float getFov() {
        return 70.0F;
    }

    public Vector3f forwardVector() {
        return new Vector3f(0.0F, 0.0F, 1.0F);
    }

    public Vector3f upVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F);
    }

    public Vector3f leftVector() {
        return new Vector3f(1.0F, 0.0F, 0.0F);
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
