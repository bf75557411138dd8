// Stand-in for the 1.8.9 item (intermediary class_1069); items are made on demand by id in the registry.
package net.minecraft;

public class class_1069 {
    public static final ItemRegistry field_6973 = new ItemRegistry();
}
