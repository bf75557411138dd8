// Stand-in for the 1.8.9 grass colour map loader (intermediary class_1650); the mods only test for its type.
package net.minecraft;

public class class_1650 {
}
