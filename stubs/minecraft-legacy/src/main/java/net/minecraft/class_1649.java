// Stand-in for the 1.8.9 foliage colour map loader (intermediary class_1649); the mods only test for its type.
package net.minecraft;

public class class_1649 {
}
