package net.landavan.welmebex.qol.modules;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.core.TextHud;
import net.landavan.welmebex.qol.ui.Compat;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Toggles a movement key without holding it: tap the binding once to force it
 * down, tap again to release. Works by pressing the real vanilla KeyMapping.
 *
 * When the player also enabled vanilla's own "Toggle Sprint" or "Toggle Crouch"
 * option, this stays out of the way instead of fighting the game.
 */
public final class ToggleKey extends TextHud {

    /**
     * Sprint starts switched on and sneak starts off; the constructor and onEnable() both reset
     * toggled to this value.
     */
    private final boolean sprint;
    private final Setting.Bool status = add(new Setting.Bool("status", "Show status on HUD", true));

    private boolean toggled = true;
    private boolean wasDown;
    /** True while we are holding the key down on the player's behalf. */
    private boolean forced;
    private boolean activeNow;

    public ToggleKey(boolean sprint) {
        super(sprint ? "toggle_sprint" : "toggle_sneak",
                sprint ? "Toggle Sprint" : "Toggle Sneak",
                sprint ? "Keeps you sprinting. Tap the sprint key to pause and resume."
                       : "Keeps you sneaking after one tap of the sneak key.",
                Category.MOVEMENT, sprint ? "TS" : "SN", false,
                0.004f, sprint ? 0.90f : 0.95f);
        this.sprint = sprint;
        // Sprint is on from the start, so enabling it keeps you sprinting at once, while sneak
        // waits for the first tap.
        this.toggled = sprint;
    }

    private KeyMapping mapping(Minecraft mc) {
        return sprint ? mc.options.keySprint : mc.options.keyShift;
    }

    @Override
    protected void onEnable() {
        toggled = sprint;
        // With wasDown cleared, a key already held when the module is enabled counts as a fresh
        // press on the next tick.
        wasDown = false;
    }

    @Override
    protected void onDisable() {
        // Release the key we forced, or the character stays sprinting/sneaking.
        Minecraft mc = Minecraft.getInstance();
        if (forced && mc.options != null) mapping(mc).setDown(false);
        forced = false;
        activeNow = false;
    }

    @Override
    public void tick(Minecraft mc) {
        if (mc.player == null) { activeNow = false; return; }

        KeyMapping key = mapping(mc);

        // Vanilla already toggles this with its own option: do not second-guess it.
        boolean vanillaToggle = sprint ? mc.options.toggleSprint().get() : mc.options.toggleCrouch().get();
        if (vanillaToggle) {
            // In this mode the HUD only mirrors vanilla's key state, and nothing here presses or
            // releases the key.
            activeNow = key.isDown();
            return;
        }

        // Only react to presses of the bound key while no screen is open.
        boolean inGame = mc.gui.screen() == null;
        // Reads the physical binding, not key.isDown(): while forced, isDown() stays true because
        // of setDown(true) and could never show a tap.
        InputConstants.Key bound = InputConstants.getKey(key.saveString());
        boolean down = inGame && Compat.keyDown(bound);

        // Edge detection: holding the key flips the toggle once, not once per tick.
        if (down && !wasDown) toggled = !toggled;
        wasDown = down;

        if (toggled && inGame) {
            // Keep it pressed so the player keeps sprinting / stays crouched.
            key.setDown(true);
            forced = true;
        } else if (forced && !down) {
            // Toggled off: give the key back to the player, but only once they let go
            // of it, or we would erase a press of their own.
            key.setDown(false);
            forced = false;
        }
        // The HUD follows the toggle even while a screen is open and the key is not being forced.
        activeNow = toggled;
    }

    @Override
    protected List<String[]> lines(Minecraft mc, boolean preview) {
        if (!status.value || !(activeNow || preview)) return List.of();
        return List.<String[]>of(new String[]{"", sprint ? "[Sprinting (Toggled)]" : "[Sneaking (Toggled)]"});
    }
}
