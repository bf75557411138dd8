// Stand-in for the 1.8.9 multiplayer screen (intermediary class_376): no servers or buttons of its own, so only the
// mods' mixins add to its init, drawing and button clicks; Escape returns to its parent.
package net.minecraft;

public class class_376 extends class_388 {
    private final class_388 parent;

    public class_376(class_388 parent) {
        this.parent = parent;
    }

    @Override
    public void method_1044() {
        MixinCalls.menuOpened(this);
    }

    @Override
    public void method_1025(int mouseX, int mouseY, float delta) {
        super.method_1025(mouseX, mouseY, delta);
        MixinCalls.menuRendered(this, mouseX, mouseY);
    }

    @Override
    protected void method_1027(class_356 button) {
        MixinCalls.menuButton(this, button);
    }

    @Override
    protected void method_1024(char character, int keyCode) {
        if (keyCode == 1) {
            field_1229.method_2928(parent);
        }
    }
}
