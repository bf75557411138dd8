// Stand-in for the 1.8.9 text formatting (intermediary class_1442): the one colour the mods name.
package net.minecraft;

public enum class_1442 {
    field_5497
}
