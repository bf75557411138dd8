// Stand-in for the 1.8.9 living entity (intermediary class_1699): hurt time and whether it is alive.
package net.minecraft;

public class class_1699 extends class_864 {
    public int field_6773;
    float health = 20.0F;

    public class_1699(class_478 world) {
        super(world);
    }

    public boolean method_2476() {
        return !field_3204 && health > 0.0F;
    }
}
