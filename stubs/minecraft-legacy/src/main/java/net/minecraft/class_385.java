// Stand-in for the 1.8.9 pause menu (intermediary class_385): no buttons of its own, so only the mods' mixins add to
// its init, drawing and button clicks.
package net.minecraft;

public class class_385 extends class_388 {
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
}
