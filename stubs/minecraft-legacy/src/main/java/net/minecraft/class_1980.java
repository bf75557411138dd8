// Stand-in for the 1.8.9 chat click event (intermediary class_1980): an action and its value.
package net.minecraft;

public class class_1980 {
    final class_1981 action;
    final String value;

    public class_1980(class_1981 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** Click actions: open a URL, run a command. */
    public enum class_1981 {
        field_8476,
        field_8478
    }
}
