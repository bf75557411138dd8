// Stand-in for the game's ClipContext: a ray cast between two points.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.to = to;
    }

    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        COLLIDER,
        VISUAL
    }

    public enum Fluid {
        NONE
    }
}
