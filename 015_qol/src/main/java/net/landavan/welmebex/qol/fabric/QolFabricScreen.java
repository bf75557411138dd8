/*
 * Forwards the game screen's draw, mouse, wheel and key callbacks to a backend-agnostic QolScreen
 * that holds the menu logic. Each draw first copies the screen size into the logic so its layout
 * follows resizes. Wheel events are converted from raw pointer coordinates before forwarding.
 */
package net.landavan.welmebex.qol.fabric;

import net.landavan.welmebex.qol.ui.QolScreen;
import net.minecraft.class_1600;
import net.minecraft.class_388;

import org.lwjgl.input.Mouse;

/**
 * Adapts a backend-agnostic {@link QolScreen} to Minecraft's {@code class_388}.
 */
public final class QolFabricScreen extends class_388 {

    private final QolScreen logic;

    public QolFabricScreen(QolScreen logic) {
        this.logic = logic;
    }

    @Override
    public void method_1025(int mouseX, int mouseY, float tickDelta) {
        // Copied before every render, so the logic always lays out against the current size.
        logic.width = this.field_1230;
        logic.height = this.field_1231;
        if (logic.wantsBackground()) {
            this.method_1043();
        }
        logic.render(mouseX, mouseY);

        if (SelfTest.ON) {
            SelfTest.renderEnd();
        }
    }

    @Override
    protected void method_1026(int mouseX, int mouseY, int button) {
        logic.mouseDown(mouseX, mouseY, button);
    }

    @Override
    protected void method_1032(int mouseX, int mouseY, int button) {
        if (button >= 0) { // button == -1 means "move with no button held"
            logic.mouseUp(mouseX, mouseY, button);
        }
    }

    @Override
    protected void method_4259(int mouseX, int mouseY, int button, long time) {
        logic.mouseDrag(mouseX, mouseY, button);
    }

    @Override
    public void method_1035() {
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            class_1600 mc = class_1600.method_2965();
            // Scales raw pointer X by screen width over field_3801, e.g. 400 * 427 / 854 = 200.
            int x = Mouse.getEventX() * this.field_1230 / mc.field_3801;
            // Raw Y counts from the bottom, so it is flipped; with height 240, raw 0 gives 239.
            int y = this.field_1231 - Mouse.getEventY() * this.field_1231 / mc.field_3802 - 1;
            // Only the wheel direction is passed on, never its magnitude.
            logic.mouseScroll(x, y, wheel > 0 ? 1.0 : -1.0);
        }
        super.method_1035();
    }

    @Override
    protected void method_1024(char typed, int code) {
        // When the logic consumes a key, Esc never reaches the close below.
        if (logic.keyDown(code, typed)) {
            return;
        }
        if (code == 1) {
            class_1600.method_2965().method_2928(null); // Esc closes the menu itself
        }
    }

    @Override
    public void method_1030() {
        logic.removed();
    }

    @Override
    public boolean method_1037() {
        return false;
    }
}
