// Stand-in for the 1.8.9 language manager (intermediary class_1666); the mods only test for its type.
package net.minecraft;

public class class_1666 {
}
