// Stand-in for the 1.8.9 player inventory (intermediary class_987): 36 main slots and 4 armour slots.
package net.minecraft;

public class class_987 {
    final class_1071[] slots = new class_1071[40];

    public int method_2388() {
        return slots.length;
    }

    public class_1071 method_2381(int slot) {
        return slots[slot];
    }
}
