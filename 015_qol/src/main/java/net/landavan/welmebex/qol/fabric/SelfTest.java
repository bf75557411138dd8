package net.landavan.welmebex.qol.fabric;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;
import net.minecraft.class_1156;
import net.minecraft.class_1160;
import net.minecraft.class_1600;
import net.minecraft.class_236;
import net.minecraft.class_352;
import net.minecraft.class_982;

/**
 * End-to-end exercise of the renderer.
 *
 * <p>Drives the real panel against a real world and writes screenshots.
 * Inert unless {@code WELMEBEX_QOL_SELFTEST} is set.
 */
final class SelfTest {

    /**
     * Read once, when the class loads. Changing the variable later has no effect.
     */
    static final boolean ON = System.getenv("WELMEBEX_QOL_SELFTEST") != null;

    private static int ticks;
    private static String pending;
    private static int worldTicks;

    private SelfTest() {
    }

    static void tick() {
        class_1600 mc = class_1600.method_2965();
        ticks++;

        // Start the test world.
        if (ticks == 150) {
            mc.method_6636("qoltest", "qoltest",
                new class_1156(0L, class_1156.class_1157.field_4574, false, false, class_1160.field_4581));
        }

        // Every later step waits for both fields to be set. worldTicks counts only ticks where
        // they are.
        if (mc.field_10310 == null || mc.field_3803 == null) {
            return;
        }
        worldTicks++;

        // Close any open screen, then check the sprint FOV.
        if (worldTicks == 10) {
            // Any open screen is closed before the sprint check runs.
            mc.method_2928(null);
            checkSprintFov(mc);
        }
        if (worldTicks == 100) {
            spawnTestZombie(mc, new class_982(mc.field_3803));
            ModuleManager.byId("combat_hitboxes").setEnabled(true);
        }
        if (worldTicks == 110) {
            // The hitbox shot comes 10 ticks after the spawn so the zombie has time to render. The
            // capture happens in renderEnd(), after a frame has been drawn.
            pending = "hitboxes";
        }

        // Open the panel over the world.
        if (worldTicks == 130) {
            Qol.game().openScreen(new ClickGuiScreen(null));
        }
        if (worldTicks == 150) {
            pending = "menu";
        }

        if (worldTicks == 170) {
            // Logs which screen, if any, is still open at the end.
            System.out.println("[WelmeBex Utilities] selftest finished, screen="
                + (mc.field_3816 == null ? "none" : mc.field_3816.getClass().getSimpleName()));
            mc.method_2949();
        }
    }

    /**
     * Toggles No FOV Effects while sprinting: the FOV must change with the
     * module off and stay at 1 with it on.
     */
    private static void checkSprintFov(class_1600 mc) {
        // Sprint is set for the check and reset to false afterwards, even though the module is
        // left enabled.
        mc.field_10310.method_2529(true);

        ModuleManager.byId("no_fov").setEnabled(false);
        float vanilla = mc.field_10310.method_9717();

        ModuleManager.byId("no_fov").setEnabled(true);
        float fixed = mc.field_10310.method_9717();

        mc.field_10310.method_2529(false);
        // The check fails if the FOV did not move from 1 with the module off, since then nothing
        // was tested. It also fails if the FOV is not exactly 1 with the module on.
        if (Math.abs(vanilla - 1.0F) < 0.01F || fixed != 1.0F) {
            throw new AssertionError("No FOV Effects failed: " + vanilla + " -> " + fixed);
        }
        System.out.println("[WelmeBex Utilities] sprint FOV " + vanilla + " -> " + fixed);
    }

    private static void spawnTestZombie(class_1600 mc, class_982 zombie) {
        // Stand right in front of the player so the hitbox is on screen and
        // larger than a pixel in the final shot.
        class_236 look = mc.field_10310.method_6146(1.0F);
        // Places the zombie 4 blocks ahead along the horizontal look direction, at the player's
        // own height.
        zombie.method_2522(
            mc.field_10310.field_3252 + look.field_605 * 4.0,
            mc.field_10310.field_3253,
            mc.field_10310.field_3254 + look.field_607 * 4.0);
        mc.field_3803.method_3686(zombie);
    }

    /** Saves a screenshot if one is pending. */
    static void renderEnd() {
        if (pending == null) {
            return;
        }
        // pending is cleared before saving, so each request produces exactly one screenshot.
        String screenshot = pending;
        pending = null;
        class_1600 mc = class_1600.method_2965();
        class_352.method_6666(mc.field_3762, "qol-" + screenshot + ".png", mc.field_3801, mc.field_3802, mc.method_6633());
    }

}
