// Stand-in for the game's Gizmos: debug shapes drawn in the world for one frame (the stand-in draws none).
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;

public final class Gizmos {
    private Gizmos() {
    }

    public static void cuboid(AABB box, GizmoStyle style) {
    }
}
