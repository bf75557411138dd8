/*
 * Runs a scripted client self-test timed by tick counters: while no world is loaded it opens
 * settings screens on the menu and then creates a creative world, and once a world and player
 * exist it opens in-game screens and finally prints that the selftest finished. Tick handlers only
 * set a pending label, and the next finished render frame takes a screenshot and renames it after
 * that label, so each capture shows a fully drawn screen.
 */
package net.landavan.welmebex.legacy;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class LegacySelfTest {
    /**
     * Depends only on whether the variable exists, not on its value.
     */
    static final boolean ON = System.getenv("WELMEBEX_LEGACY_SELFTEST") != null;
    /**
     * ticks counts every client tick, while worldTicks counts only ticks with a world and player
     * present, so in-game steps are timed from when the world appears.
     */
    private int ticks, worldTicks;
    private String pending;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each tick advances the counters once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        ticks++;
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            worldTicks++;
            if (worldTicks == 5) {
                mc.field_71474_y.field_82881_y = false;
                mc.func_147108_a(new LegacySettingsScreen());
            }
            if (worldTicks == 60) {
                pending = "world";
            }
            if (worldTicks == 70) {
                mc.func_147108_a(new NametagSettingsScreen(null));
            }
            if (worldTicks == 110) {
                pending = "world2";
            }
            if (worldTicks == 130) {
                System.out.println("[WelmeBex Legacy] selftest finished");
                mc.func_71400_g();
            }
            // Returning here stops the menu schedule while a world is loaded, even though ticks
            // keeps rising.
            return;
        }
        if (ticks == 150) {
            mc.func_147108_a(new LegacySettingsScreen());
        }
        if (ticks == 190) {
            pending = "menu";
        }
        if (ticks == 200) {
            mc.func_147108_a(new LegacyMenuSettingsScreen(null));
        }
        if (ticks == 240) {
            pending = "menu2";
        }
        if (ticks == 250) {
            mc.func_147108_a(null);
            mc.func_71371_a("legacytest", "legacytest", new WorldSettings(1L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c));
        }
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        // A null label means no capture was requested this frame.
        if (event.phase != TickEvent.Phase.END || pending == null) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        java.io.File dir = new java.io.File(mc.field_71412_D, "screenshots");
        ScreenShotHelper.func_148260_a(mc.field_71412_D, mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        // The screenshot gets a timestamped name; rename the newest file to a fixed one.
        File[] files = dir.listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified()) {
                    newest = f;
                }
            }
        }
        if (newest != null) {
            File target = new File(dir, "legacy-" + pending + ".png");
            // The old target is deleted first because renameTo may not overwrite it, but not when
            // newest is the target itself.
            if (!newest.equals(target)) target.delete();
            newest.renameTo(target);
        }
        // Cleared even when no file was found, so each request gets one attempt.
        pending = null;
    }

}
