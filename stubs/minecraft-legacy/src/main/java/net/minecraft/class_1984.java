// Stand-in for the 1.8.9 chat hover event (intermediary class_1984): an action and the text shown.
package net.minecraft;

public class class_1984 {
    public class_1984(class_1985 action, class_1982 value) {
    }

    /** Hover actions: show text. */
    public enum class_1985 {
        field_8488
    }
}
