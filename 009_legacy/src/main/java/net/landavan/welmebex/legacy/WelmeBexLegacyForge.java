/*
 * Registers the client-only legacy mod: it adds its mixin config to the mixin.config property,
 * boots the Mixin service, and registers hotkeys, this object's event handlers and, optionally, a
 * self-test handler. Attacks by the local player and the world and HUD render passes are forwarded
 * to LegacyFxBridge, and left clicks on screens other than LegacyScreen are offered to
 * LegacyNotifications.
 */
package net.landavan.welmebex.legacy;

import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Mouse;
import org.spongepowered.asm.service.MixinService;

@Mod(modid = WelmeBexLegacyForge.MODID, name = "WelmeBex Legacy", version = "0.1.0", acceptedMinecraftVersions = "[1.8.9]", clientSideOnly = true)
public class WelmeBexLegacyForge {

    public static final String MODID = "welmebex";
    private static final Logger LOGGER = Logger.getLogger("WelmeBex Legacy");

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent e) {
        String existing = System.getProperty("mixin.config", "");
        // Any existing comma-separated value is kept: "a.json" becomes
        // "a.json,welmebex-legacy.mixins.json", while an empty value gives just ours.
        System.setProperty("mixin.config",
                (existing.isEmpty() ? "" : existing + ",") + "welmebex-legacy.mixins.json");
        try {
            // Bootstrap the Mixin service so the registered mixin config is picked up.
            MixinService.boot();
        } catch (Throwable t) {
            // A bootstrap failure is only logged, so hotkeys and event handlers still get
            // registered.
            LOGGER.warning("WelmeBex Legacy: Mixin bootstrap failed: " + t);
        }
        LegacyHotkeys.register();
        MinecraftForge.EVENT_BUS.register(this);
        if (LegacySelfTest.ON) FMLCommonHandler.instance().bus().register(new LegacySelfTest());
        LOGGER.info("WelmeBex Legacy 1.8.9 (Forge) initialized");
    }

    // Only act for the local player's attacks.
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (event.entityPlayer != Minecraft.func_71410_x().field_71439_g || event.target == null) return;
        LegacyFxBridge.onAttack(event.target);
    }

    // Render world-space effects.
    @SubscribeEvent
    public void onWorldLast(RenderWorldLastEvent event) {
        LegacyFxBridge.renderWorld(event.partialTicks);
    }

    // Draw the HUD only when no screen is open.
    @SubscribeEvent
    public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // Post fires once per overlay element, so filtering to ALL draws the HUD once per frame.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        if (Minecraft.func_71410_x().field_71462_r != null) return;
        LegacyFxBridge.renderHud();
    }

    @SubscribeEvent
    public void onGuiMousePre(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (event.gui instanceof LegacyScreen) return; // our glass screens handle their own clicks
        // Only left-button presses are handled; releases and other buttons pass through untouched.
        if (Mouse.getEventButtonState() && Mouse.getEventButton() == 0) {
            Minecraft mc = Minecraft.func_71410_x();
            // Converts display pixels to GUI coordinates, with Math.max guarding against a zero
            // size; mouse Y counts from the bottom and is flipped, so eventY 540 on a 1080-pixel
            // display with GUI height 270 gives 270 - 135 - 1 = 134.
            int gx = Mouse.getEventX() * event.gui.field_146294_l / Math.max(1, mc.field_71443_c);
            int gy = event.gui.field_146295_m - Mouse.getEventY() * event.gui.field_146295_m / Math.max(1, mc.field_71440_d) - 1;
            if (LegacyNotifications.click(gx, gy)) event.setCanceled(true);
        }
    }
}
