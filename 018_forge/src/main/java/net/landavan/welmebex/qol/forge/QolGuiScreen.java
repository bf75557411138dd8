/*
 * Adapts a platform-neutral QolScreen to Minecraft's GuiScreen. Each override forwards rendering,
 * mouse, wheel and key input to the logic object, which holds all of the screen's state. Before
 * each render the logic receives the current field_146294_l and field_146295_m, so its layout
 * follows any resize.
 */
package net.landavan.welmebex.qol.forge;

import java.io.IOException;

import net.landavan.welmebex.qol.ui.QolScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class QolGuiScreen extends GuiScreen {
    private final QolScreen logic;

    public QolGuiScreen(QolScreen logic) {
        this.logic = logic;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        logic.width = field_146294_l;
        logic.height = field_146295_m;
        if (logic.wantsBackground()) func_146276_q_();
        logic.render(mouseX, mouseY);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        logic.mouseDown(mouseX, mouseY, button);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Only non-negative state values reach mouseUp; negative ones are dropped.
        if (state >= 0) logic.mouseUp(mouseX, mouseY, state);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        logic.mouseDrag(mouseX, mouseY, button);
    }

    @Override
    public void func_146274_d() throws IOException {
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            Minecraft mc = Minecraft.func_71410_x();
            // Maps LWJGL window pixels, whose y axis grows upward, into the screen's coordinates
            // with y flipped; for example, a width of 427 over an 854-pixel window maps event x
            // 400 to 200. The wheel delta is reduced to its sign, giving one step per event.
            int x = Mouse.getEventX() * field_146294_l / mc.field_71443_c;
            int y = field_146295_m - Mouse.getEventY() * field_146295_m / mc.field_71440_d - 1;
            logic.mouseScroll(x, y, wheel > 0 ? 1.0 : -1.0);
        }
        // The superclass handler still runs after the scroll, so vanilla's own mouse handling is
        // kept.
        super.func_146274_d();
    }

    @Override
    protected void func_73869_a(char typed, int code) throws IOException {
        // Escape closes the screen only when logic.keyDown returns false, which lets the logic
        // consume Escape itself.
        if (!logic.keyDown(code, typed) && code == Keyboard.KEY_ESCAPE) {
            Minecraft.func_71410_x().func_147108_a(null);
        }
    }

    @Override
    public void func_146281_b() {
        logic.removed();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
