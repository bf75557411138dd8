/*
 * Bridges the game's screen callbacks to a LegacyUi widget layer and serves as its Host. Each
 * render call measures the seconds since the last call, turns key repeat on while text input is
 * wanted or the UI holds focus, then runs beginFrame, the subclass's drawUi and endFrame. A
 * RuntimeException from that sequence marks the screen failed, prints the trace and returns to the
 * parent. Mouse, scroll and key events go to the same LegacyUi, and the Host methods supply sound,
 * head images, mixed text, the clipboard and the GUI scale.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1895;
import net.minecraft.class_388;
import net.minecraft.class_389;
import net.minecraft.class_472;
import net.minecraft.class_485;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public abstract class LegacyScreen extends class_388 implements LegacyUi.Host {
    protected final class_388 parent;
    protected final LegacyUi ui = new LegacyUi();
    /**
     * Set at construction, so the first frame's dt covers the time since the screen was built.
     */
    private long lastNanos = System.nanoTime();
    private boolean failed;

    protected LegacyScreen(class_388 parent) {
        this.parent = parent;
    }

    protected abstract void drawUi(LegacyUi ui);

    protected boolean wantsTextInput() { return false; }

    public void method_1044() {
        Keyboard.enableRepeatEvents(wantsTextInput() || ui.hasFocus());
    }

    public void method_1030() {
        Keyboard.enableRepeatEvents(false);
    }

    public void method_1025(int mouseX, int mouseY, float partialTicks) {
        long now = System.nanoTime();
        // Nanoseconds become seconds, so a 16,666,667 ns gap gives about 0.0167.
        float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // lastNanos is still advanced above, so a failed screen only skips drawing.
        if (failed) return;
        Keyboard.enableRepeatEvents(wantsTextInput() || ui.hasFocus());
        try {
            ui.beginFrame(this, this.field_1230, this.field_1231, mouseX, mouseY, dt);
            drawUi(ui);
            ui.endFrame();
        } catch (RuntimeException error) {
            // Set before close so every later input handler ignores events.
            failed = true;
            error.printStackTrace();
            close();
        }
    }

    protected void method_1026(int mouseX, int mouseY, int button) {
        // A click goes to LegacyNotifications first, and the UI sees it only when that returns
        // false.
        if (!failed && !LegacyNotifications.click(mouseX, mouseY))
            ui.mouseDown(mouseX, mouseY, button);
    }

    protected void method_1032(int mouseX, int mouseY, int state) {
        if (!failed && state >= 0) ui.mouseUp(mouseX, mouseY, state);
    }

    protected void method_4259(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (!failed) ui.mouseDrag(mouseX, mouseY, button);
    }

    @Override
    public void method_1035() {
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && this.field_1229 != null) {
            // Raw pointer coordinates are scaled by field_1230 over field_3801 (clamped to 1
            // against division by zero), so a raw 200 with 427 and 854 gives 100.
            int x = Mouse.getEventX() * this.field_1230 / Math.max(1, this.field_1229.field_3801);
            // Y is flipped because the raw mouse Y counts from the bottom, so a raw 100 with 240
            // and 480 gives 240 - 50 - 1 = 189.
            int y = this.field_1231 - Mouse.getEventY() * this.field_1231 / Math.max(1, this.field_1229.field_3802) - 1;
            // Only the wheel's sign is passed, so any delta becomes one step of plus or minus 1.
            ui.mouseScroll(x, y, wheel > 0 ? 1.0 : -1.0);
        }
        super.method_1035();
    }

    @Override
    protected void method_1024(char character, int code) {
        boolean ctrlPaste = method_1041() && code == Keyboard.KEY_V;
        // The UI gets the key first, and Escape closes the screen only if the UI did not consume
        // it.
        if (ui.keyDown(code, character, ctrlPaste)) return;
        if (code == Keyboard.KEY_ESCAPE) { playClick(); close(); }
    }

    public boolean method_1037() { return false; }

    @Override
    public boolean inWorld() { return class_1600.method_2965().field_3803 != null; }

    @Override
    public void playClick() {
        try {
            class_1600.method_2965().method_6630().method_7121(
                    class_1895.method_7052(new class_1653("gui.button.press"), 1f));
        } catch (RuntimeException ignored) {
            // A failed click sound is not worth interrupting the screen.
        }
    }

    @Override
    public boolean drawHead(String name, int x, int y, int size) {
        return HeadTextures.draw(name, x, y, size);
    }

    @Override
    public void drawTextMixed(String text, float x, float y, int argb, float scale, boolean bold) {
        EloSkin.mixed(text, x, y, argb, scale, bold, true);
    }

    @Override
    public float measureMixed(String text, float scale, boolean bold) {
        // Uses the same routine at the origin with colour -1 and the final flag false, returning
        // its float result as the width.
        return EloSkin.mixed(text, 0f, 0f, -1, scale, bold, false);
    }

    @Override
    public String clipboard() { return method_1038(); }

    /**
     * Clamped so callers never receive a scale below 1.
     */
    @Override
    public int guiScale() { return Math.max(1, new class_389(class_1600.method_2965()).method_1049()); }

    @Override
    public int windowHeight() { return class_1600.method_2965().field_3802; }

    @Override
    public void close() { class_1600.method_2965().method_2928(parent); }

    protected final void runOnMain(Runnable task) { class_1600.method_2965().method_6635(task); }

    protected final void open(class_388 next) { class_1600.method_2965().method_2928(next); }

    protected final String sessionUser() {
        class_1600 m = class_1600.method_2965();
        // Returns null when there is no method_5568 object.
        return m.method_5568() == null ? null : m.method_5568().method_5583();
    }

    protected final void connect(String title, String address) {
        class_1600 m = class_1600.method_2965();
        m.method_2928(new class_472(this, m, new class_485(title, address, false)));
    }
}
