// Stand-in for the 1.8.9 multiplayer screen (intermediary class_376); Escape returns to its parent.
package net.minecraft;

public class class_376 extends class_388 {
    private final class_388 parent;

    public class_376(class_388 parent) {
        this.parent = parent;
    }

    @Override
    protected void method_1024(char character, int keyCode) {
        if (keyCode == 1) {
            field_1229.method_2928(parent);
        }
    }
}
