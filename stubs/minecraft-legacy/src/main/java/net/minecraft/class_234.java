// Stand-in for the 1.8.9 ray-trace hit (intermediary class_234): where it hit.
package net.minecraft;

public class class_234 {
    public class_236 field_600;
}
