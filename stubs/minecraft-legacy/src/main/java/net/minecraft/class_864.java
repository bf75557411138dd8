// Stand-in for the 1.8.9 entity (intermediary class_864): id, UUID, position now and last tick, rotation, size
// and the state flags the mods read.
package net.minecraft;

import java.util.UUID;

public class class_864 {
    private static int nextId;

    public double field_3211;
    public double field_3212;
    public double field_3213;
    public double field_3252;
    public double field_3253;
    public double field_3254;
    public float field_3194;
    public float field_3195;
    public float field_3258;
    public float field_3193;
    public float field_3207 = 1.8F;
    public float field_3206 = 0.6F;
    /** Removed from the world. */
    public boolean field_3204;
    public float field_3210;
    public boolean field_3197;
    protected UUID uuid = UUID.randomUUID();
    private final int id = ++nextId;
    boolean invisible;
    boolean sneaking;

    public class_864(class_478 world) {
    }

    public boolean method_4446() {
        return invisible;
    }

    public UUID method_6099() {
        return uuid;
    }

    public int method_8365() {
        return id;
    }

    public double method_2548(class_864 other) {
        double dx = field_3252 - other.field_3252;
        double dy = field_3253 - other.field_3253;
        double dz = field_3254 - other.field_3254;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean method_2513() {
        return sneaking;
    }

    public float method_2544() {
        return field_3207 * 0.85F;
    }

    public boolean method_11249() {
        return false;
    }

    /** On a ladder; the stand-in world has none. */
    public boolean method_2467() {
        return false;
    }
}
