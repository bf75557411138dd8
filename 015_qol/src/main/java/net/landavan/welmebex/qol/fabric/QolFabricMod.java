package net.landavan.welmebex.qol.fabric;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.ui.HudRenderer;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1600;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Fabric entrypoint: wires the backend into the shared core. */
public final class QolFabricMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Qol.init(new FabricBackend());
        // Saves on JVM exit through Qol.shutdown(). This runs on its own named thread, not the
        // client thread.
        Runtime.getRuntime().addShutdownHook(
            new Thread(new Runnable() { @Override public void run() { Qol.shutdown(); } }, "welmebex-qol-save"));
    }

    // --- input polling ----------------------------------------------------
    // Only the codes that can matter are read: the menu bind and every
    // module's bind. Codes nobody is bound to are reset to released.

    private static final boolean[] KEYS = new boolean[256];
    private static final boolean[] BUTTONS = new boolean[2];
    private static final boolean[] PRESSED = new boolean[256];

    private static boolean down(int code) {
        // Codes outside 1..255 never read as down, which keeps them inside the 256-entry arrays.
        return code > 0 && code < 256 && Keyboard.isCreated() && Keyboard.isKeyDown(code);
    }

    private static void pollKeys() {
        if (!Keyboard.isCreated()) {
            return;
        }
        // This array is rebuilt every poll. Only codes bound this round are read.
        boolean[] seen = new boolean[256];
        poll(Qol.menuKey, seen);
        for (Module module : ModuleManager.all()) {
            poll(module.keyCode, seen);
        }
        // A code that is no longer bound is forced to released, so it cannot stay stuck down after
        // its bind changes.
        for (int i = 0; i < 256; i++) {
            if (!seen[i]) {
                KEYS[i] = false;
            }
        }
    }

    private static void poll(int code, boolean[] seen) {
        if (code <= 0 || code >= 256) {
            return;
        }
        seen[code] = true;
        KEYS[code] = down(code);
    }

    /** Called each frame to refresh the polled keys. */
    public static void frame() {
        pollKeys();
    }

    /** Called each client tick: key polling, the core tick, and the self-test steps. */
    public static void tick() {
        pollKeys();
        Qol.tick();
        if (SelfTest.ON) {
            SelfTest.tick();
        }
    }

    /** Called while drawing the HUD: edge-triggered mouse binds, then the overlay draw. */
    public static void renderHud() {
        class_1600 mc = class_1600.method_2965();

        // Mouse binds fire only while no screen is open, and only on the press edge. Holding a
        // button fires once. BUTTONS is not updated while a screen is open.
        if (mc.field_3816 == null && Mouse.isCreated()) {
            for (int b = 0; b < 2; b++) {
                boolean now = Mouse.isButtonDown(b);
                if (now && !BUTTONS[b]) {
                    Qol.onMouse(b, true);
                }
                BUTTONS[b] = now;
            }
        }

        if (!mc.field_3823.field_948) {
            HudRenderer.drawIngame();
        }

        if (SelfTest.ON) {
            SelfTest.renderEnd();
        }
    }
}
