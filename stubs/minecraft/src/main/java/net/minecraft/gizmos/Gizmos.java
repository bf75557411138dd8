// Stand-in for the game's Gizmos: debug shapes drawn in the world for one frame; the stand-in draws none and keeps the
// cuboids it is asked for, so that they can be read.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class Gizmos {
    private static final List<Cuboid> EMITTED = new ArrayList<>();

    private Gizmos() {
    }

    public static void cuboid(AABB box, GizmoStyle style) {
        EMITTED.add(new Cuboid(box, style));
    }

    /** The cuboids asked for so far, oldest first. */
    public static List<Cuboid> emitted() {
        return EMITTED;
    }

    public record Cuboid(AABB box, GizmoStyle style) {
    }
}
