// Stand-in for the 1.8.9 key binding (intermediary class_327): name, LWJGL 2 key code, category, held state and a
// count of presses not yet taken.
package net.minecraft;

public class class_327 {
    final String name;
    final int code;
    final String category;
    boolean down;
    int presses;

    public class_327(String name, int code, String category) {
        this.name = name;
        this.code = code;
        this.category = category;
    }

    /** Takes one press, if any is waiting. */
    public boolean method_841() {
        if (presses == 0) {
            return false;
        }
        presses--;
        return true;
    }

    public boolean method_6619() {
        return down;
    }
}
