package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Lets you look around in third person while you keep going the same way. While
 * active the camera switches to third person and the mouse turns a separate
 * yaw and pitch; the previous camera mode is restored afterwards.
 */
public final class Freelook extends net.landavan.welmebex.qol.core.Module {
    /** True while freelook drives the camera. */
    public static boolean active;

    /** The view angles while freelook is on. */
    public static float yaw;
    public static float pitch;

    private final Setting.Mode mode = add(new Setting.Mode("mode", "Key mode", 0, "Hold", "Toggle"));
    private final Setting.Bool invert = add(new Setting.Bool("invert", "Invert up and down", false));

    private static boolean inverted;

    private CameraType previous;

    // In Toggle mode the bind is a latch (on/off) rather than a held drive, so we
    // flip this on each fresh press. In Hold mode it isn't used at all.
    private boolean latched;

    public Freelook() {
        super("freelook", "Freelook",
                "Look around in third person while you keep moving the same way.",
                Category.VISUAL, "FL", true);
        // Makes the module's key act as a held drive rather than a plain on/off toggle.
        holdKey = true;
    }

    /** Turns the free camera by a mouse movement. */
    public static void turn(double dx, double dy) {
        // 0.15 degrees per unit of mouse movement. Yaw is not wrapped.
        yaw += (float) dx * 0.15f;
        // Pitch is clamped to straight up or down.
        pitch = Math.max(-90f, Math.min(90f, pitch + (float) dy * 0.15f * (inverted ? -1f : 1f)));
    }

    @Override
    public void always(Minecraft mc) {
        // Copied to a static because turn is static and has no instance.
        inverted = invert.value;

        // What "freelook is wanted" means depends on the key mode: straight from
        // the held key in Hold, or a latch flipped on each fresh press in
        // Toggle. The latch is dropped when the module can't run so re-enabling
        // it starts fresh.
        boolean want = false;
        if (!isEnabled() || mc.player == null || key == null) {
            latched = false;
        } else if (mode.index == 0) {
            latched = false;
            want = key.isDown();
        } else {
            // Drains every queued press, so two presses within one tick cancel out.
            while (key.consumeClick()) {
                latched = !latched;
            }
            // Only drive while no screen is open.
            want = latched && mc.gui.screen() == null;
        }

        if (want && !active) {
            // Starts from the player's current view so the camera doesn't jump.
            yaw = mc.player.getYRot();
            pitch = mc.player.getXRot();
            // Saved before switching, so restoring returns to the player's own mode.
            previous = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            active = true;
        } else if (!want && active) {
            active = false;
            // A latch closed because a screen opened under it stays closed when
            // you come back.
            if (mode.index == 1 && mc.gui.screen() != null) {
                latched = false;
            }
            // Falls back to first person when no previous mode was saved.
            mc.options.setCameraType(previous == null ? CameraType.FIRST_PERSON : previous);
        }
    }
}
