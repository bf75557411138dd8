/*
 * tick runs a fixed script from two counters. ticks counts every client tick and, before a world
 * exists, creates one at tick 120 if a screen is open; worldTicks counts only ticks that have a
 * player and a world, and each stage fires at a set value. A stage that needs a capture stores its
 * name in pending. renderEnd, called at the end of the next frame, saves a screenshot, renames the
 * newest file to qol-<name>.png and clears pending. QolForgeMod calls both methods only when ON is
 * true.
 */
package net.landavan.welmebex.qol.forge;

import java.io.File;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;
import net.landavan.welmebex.qol.ui.HudEditorScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.ForgeHooksClient;

// runs when WELMEBEX_QOL_SELFTEST is set: joins a creative world, runs a scenario, screenshots
// every stage to the instance screenshots folder and closes the game
final class SelfTest {
    /**
     * Read once when the class loads; the variable only has to exist, and its value is never read.
     */
    static final boolean ON = System.getenv("WELMEBEX_QOL_SELFTEST") != null;
    private static int ticks;
    private static int worldTicks;
    private static String pending;

    private SelfTest() {
    }

    static void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        ticks++;
        if (mc.field_71439_g == null || mc.field_71441_e == null) {
            // Because the check uses ==, world creation is tried at most once, and only if a
            // screen happens to be open at exactly tick 120.
            if (ticks == 120 && mc.field_71462_r != null) {
                WorldSettings settings = new WorldSettings(1L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c);
                mc.func_71371_a("qoltest", "qoltest", settings);
            }
            return;
        }
        worldTicks++;
        // On the first world tick, the listed modules are enabled by id, skipping any id not
        // found; four PotionEffects and three damaged ItemStacks in slots 3, 2 and 0 of
        // field_70460_b are then set up.
        if (worldTicks == 1) {
            String[] hud = { "ping", "coordinates", "armor", "speed", "toggle_sprint",
                    "effects", "item_slots", "pearl_cooldown", "opponent_info", "crosshair",
                    "reach" };
            for (String id : hud) {
                Module m = ModuleManager.byId(id);
                if (m != null) m.setEnabled(true);
            }
            mc.field_71439_g.func_70690_d(new PotionEffect(
                    Potion.field_76424_c.field_76415_H, 1800, 1));
            mc.field_71439_g.func_70690_d(new PotionEffect(
                    Potion.field_76426_n.field_76415_H, 9000, 0));
            mc.field_71439_g.func_70690_d(new PotionEffect(
                    Potion.field_76420_g.field_76415_H, 600, 2));
            mc.field_71439_g.func_70690_d(new PotionEffect(
                    Potion.field_76428_l.field_76415_H, 150, 0));
            mc.field_71439_g.field_71071_by.field_70460_b[3]
                    = new ItemStack(Items.field_151161_ac, 1, 120);
            mc.field_71439_g.field_71071_by.field_70460_b[2]
                    = new ItemStack(Items.field_151030_Z, 1, 150);
            mc.field_71439_g.field_71071_by.field_70460_b[0]
                    = new ItemStack(Items.field_151175_af, 1, 340);
        }
        // Closes any open screen and sets motion_blur's first setting, which the cast requires to
        // be a Slider, to 9.0.
        if (worldTicks == 1) {
            mc.field_71474_y.field_82881_y = false;
            mc.func_147108_a(null);
            Module mb = ModuleManager.byId("motion_blur");
            mb.setEnabled(true);
            ((Setting.Slider) mb.settings.get(0)).value = 9.0D;
        }
        // Ticks 106 through 132 make 27 steps of 18, 486 in all, and each tick sets field_70126_B
        // one step behind the new field_70177_z.
        if (worldTicks > 105 && worldTicks < 133) {
            // turn the camera so motion blur has something to smear
            mc.field_71439_g.field_70177_z += 18.0f;
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z - 18.0f;
        }
        // Only ticks 20, 40, 60 and 80 pass this gate, and each one repeats the call with 10.
        if (worldTicks > 1 && worldTicks < 95 && worldTicks % 20 == 0) {
            // keep the player burning for the fire screenshots
            mc.field_71439_g.func_70015_d(10);
        }
        if (worldTicks == 3) mc.field_71439_g.func_71165_d("/gamemode 0");
        // Ticks 9 through 139 reapply these values every tick, so any change the game makes
        // between ticks is overwritten before the next frame.
        if (worldTicks > 8 && worldTicks < 140) {
            // hold hunger, saturation and health at fixed values for the status bars
            mc.field_71442_b.func_78746_a(WorldSettings.GameType.SURVIVAL);
            mc.field_71439_g.func_71024_bL().func_75114_a(13);
            mc.field_71439_g.func_71024_bL().func_75119_b(6.5f);
            mc.field_71439_g.func_70606_j(13.0f);
            // food in the first hotbar slot, selected
            mc.field_71439_g.field_71071_by.func_70299_a(0,
                    new ItemStack(Items.field_151083_be, 3));
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            ModuleManager.byId("saturation_bar").setEnabled(true);
            ModuleManager.byId("saturation_hearts").setEnabled(true);
        }
        // Stages leave time between a toggle and its capture; for example, low_fire turns on at 70
        // and its screenshot is queued at 90.
        if (worldTicks == 60) pending = "fire-vanilla";
        if (worldTicks == 70) ModuleManager.byId("low_fire").setEnabled(true);
        if (worldTicks == 90) pending = "fire-low";
        // Both key bindings, looked up through their key codes, are held from tick 100 until they
        // are released at tick 150.
        if (worldTicks == 100) {
            KeyBinding.func_74510_a(
                    mc.field_71474_y.field_74351_w.func_151463_i(), true);
            KeyBinding.func_74510_a(
                    mc.field_71474_y.field_74314_A.func_151463_i(), true);
        }
        if (worldTicks == 130) pending = "hud";
        // Ticks 108 and 128 come before and after the no_fov toggle at 112, so the two log lines
        // compare the values without and with it.
        if (worldTicks == 108 || worldTicks == 128) {
            // log the fov multiplier before and after the forge fov event
            System.out.println("[WelmeBex Utilities] fov multiplier vanilla "
                    + mc.field_71439_g.func_175156_o() + " after the event "
                    + ForgeHooksClient.getOffsetFOV(mc.field_71439_g, mc.field_71439_g.func_175156_o())
                    + " no_fov " + ModuleManager.byId("no_fov").isEnabled());
        }
        if (worldTicks == 112) ModuleManager.byId("no_fov").setEnabled(true);
        // The zombie is placed 5 look-lengths out on two axes, keeping the player's current value
        // on the third.
        if (worldTicks == 134) {
            ModuleManager.byId("combat_hitboxes").setEnabled(true);
            Vec3 look = mc.field_71439_g.func_70040_Z();
            EntityZombie zombie = new EntityZombie(mc.field_71441_e);
            zombie.func_70107_b(mc.field_71439_g.field_70165_t + look.field_72450_a * 5,
                    mc.field_71439_g.field_70163_u,
                    mc.field_71439_g.field_70161_v + look.field_72449_c * 5);
            mc.field_71441_e.func_72838_d(zombie);
        }
        if (worldTicks == 134) {
            // xp orbs at increasing distances in front of the player
            ModuleManager.byId("glowing_orbs").setEnabled(true);
            Vec3 look = mc.field_71439_g.func_70040_Z();
            // For i = 0..3 the orbs sit at look distances 2.5, 3.3, 4.1 and 4.9, with an extra 0.3
            // per index on one axis and raised by 0.30.
            for (int i = 0; i < 4; i++) {
                EntityXPOrb orb = new EntityXPOrb(mc.field_71441_e,
                        mc.field_71439_g.field_70165_t + look.field_72450_a * (2.5 + i * 0.8) + i * 0.3,
                        mc.field_71439_g.field_70163_u + 0.30,
                        mc.field_71439_g.field_70161_v + look.field_72449_c * (2.5 + i * 0.8),
                        3);
                mc.field_71441_e.func_72838_d(orb);
            }
        }
        if (worldTicks == 146) pending = "orbs";
        // The held keys are released before ClickGuiScreen opens through Qol.game(), so the player
        // stops moving while the menus are captured.
        if (worldTicks == 150) {
            KeyBinding.func_74510_a(
                    mc.field_71474_y.field_74351_w.func_151463_i(), false);
            KeyBinding.func_74510_a(
                    mc.field_71474_y.field_74314_A.func_151463_i(), false);
            Qol.game().openScreen(new ClickGuiScreen(null));
        }
        if (worldTicks == 190) pending = "menu";
        if (worldTicks == 200) {
            Qol.game().openScreen(new ClickGuiScreen(null, ModuleManager.byId("armor")));
        }
        if (worldTicks == 240) pending = "settings";
        if (worldTicks == 250) Qol.game().openScreen(new HudEditorScreen(null));
        if (worldTicks == 290) pending = "editor";
        // Tick 310 is the last stage, 20 ticks after the editor capture was queued at 290.
        if (worldTicks == 310) {
            System.out.println("[WelmeBex Utilities] selftest finished");
            mc.func_71400_g();
        }
    }

    static void renderEnd() {
        // With no stage pending, nothing is captured, so this returns early on nearly every frame.
        if (pending == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        File dir = new File(mc.field_71412_D, "screenshots");
        // ScreenShotHelper picks its own file name under the screenshots folder of
        // mc.field_71412_D, so the file modified most recently there is taken to be this capture.
        ScreenShotHelper.func_148260_a(mc.field_71412_D,
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        File[] files = dir.listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
            }
        }
        if (newest != null) {
            File target = new File(dir, "qol-" + pending + ".png");
            // A target left by an earlier run is deleted first, unless it is the newest file
            // itself, so the rename can take its place; the result of renameTo is not checked.
            if (!newest.equals(target)) target.delete();
            newest.renameTo(target);
        }
        // pending is cleared even when no file was found, so each stage is captured at most once.
        pending = null;
    }
}
