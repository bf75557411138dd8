// Stand-in for the 1.8.9 GL extensions holder (intermediary class_629): the main and lightmap texture units.
package net.minecraft;

public class class_629 {
    public static int field_2300 = 0x84C0;
    public static int field_2301 = 0x84C1;
}
