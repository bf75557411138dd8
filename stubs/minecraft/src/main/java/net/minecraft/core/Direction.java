// Stand-in for the game's Direction: the six block faces; the horizontal one an entity faces follows its yaw.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    private static final Direction[] BY_YAW = {SOUTH, WEST, NORTH, EAST};

    /** Yaw 0 looks south (+Z), 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yRot) {
        return BY_YAW[Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)];
    }
}
