// Stand-in for the 1.8.9 baked model manager (intermediary class_2532); the mods only test for its type.
package net.minecraft;

public class class_2532 {
}
