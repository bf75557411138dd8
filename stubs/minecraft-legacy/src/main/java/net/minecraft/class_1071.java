// Stand-in for the 1.8.9 item stack (intermediary class_1071): item, count and damage.
package net.minecraft;

public class class_1071 {
    public int field_4376;
    private final class_1069 item;
    private final int damage;

    public class_1071(class_1069 item, int count, int damage) {
        this.item = item;
        this.field_4376 = count;
        this.damage = damage;
    }

    public class_1069 method_3421() {
        return item;
    }

    public int method_3439() {
        return damage;
    }
}
