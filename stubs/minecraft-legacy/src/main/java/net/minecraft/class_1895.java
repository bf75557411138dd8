// Stand-in for the 1.8.9 positioned sound (intermediary class_1895): a sound id and pitch.
package net.minecraft;

public class class_1895 {
    /** A user-interface sound, heard at the listener. */
    public static class_1895 method_7052(class_1653 id, float pitch) {
        return new class_1895();
    }
}
