// Stand-in for the 1.8.9 block render manager (intermediary class_2430); the mods only test for its type.
package net.minecraft;

public class class_2430 {
}
