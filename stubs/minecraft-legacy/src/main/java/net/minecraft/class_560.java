// Stand-in for the 1.8.9 held item renderer (intermediary class_560); the mods only test for its type.
package net.minecraft;

public class class_560 {
}
