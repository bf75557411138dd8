// Stand-in for the 1.8.9 chunk render dispatcher of the world renderer (intermediary class_2427); the mods only test for its type.
package net.minecraft;

public class class_2427 {
}
