/*
 * Bridges Forge client events to the shared Qol core and its modules. init hands Qol a
 * ForgeBackend, registers this instance on both event buses and adds a shutdown hook that calls
 * Qol.shutdown. The tick and render-tick handlers drive Qol's per-tick and per-frame callbacks at
 * fixed phases, and they call SelfTest only when SelfTest.ON is set. Overlay, FOV, key, mouse and
 * GUI events go to the matching module, which decides whether the vanilla step is cancelled.
 * onRenderHand can replace vanilla's hand pass; it reaches three EntityRenderer methods by
 * reflection, looks them up once and caches them in static fields.
 */
package net.landavan.welmebex.qol.forge;

import java.lang.reflect.Method;

import net.landavan.welmebex.qol.Qol;
import net.landavan.welmebex.qol.modules.CustomCrosshair;
import net.landavan.welmebex.qol.modules.LowFire;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.landavan.welmebex.qol.modules.SmallShield;
import net.landavan.welmebex.qol.modules.Zoom;
import net.landavan.welmebex.qol.ui.HudRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Items;
import net.minecraft.item.EnumAction;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.glu.Project;

@Mod(modid = "welmebex_qol", name = "WelmeBex Utilities", version = "0.1.0",
        clientSideOnly = true, acceptedMinecraftVersions = "[1.8.9]")
public final class QolForgeMod {
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Qol.init runs before either bus registration, so Qol is set up before any handler below
        // can be called.
        Qol.init(new ForgeBackend());
        MinecraftForge.EVENT_BUS.register(this);
        // The same instance is registered on the FML bus too, so each @SubscribeEvent method
        // receives its event whichever of the two buses posts it.
        FMLCommonHandler.instance().bus().register(this);
        // The hook runs on its own named thread when the JVM exits, so Qol.shutdown also runs when
        // the game closes without a normal teardown path.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() { Qol.shutdown(); }
        }, "welmebex-qol-save"));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so Qol.tick runs once per client tick, after vanilla's own
        // tick work for that tick.
        if (event.phase == TickEvent.Phase.END) {
            Qol.tick();
            if (SelfTest.ON) SelfTest.tick();
        }
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        // START calls Qol.frameStart and every other phase calls Qol.frameEnd, followed by
        // SelfTest.renderEnd, so a screenshot captures the finished frame.
        if (event.phase == TickEvent.Phase.START) Qol.frameStart();
        else {
            Qol.frameEnd();
            if (SelfTest.ON) SelfTest.renderEnd();
        }
    }

    @SubscribeEvent
    public void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // MotionBlur runs in the ALL pre-pass, before any HUD element is drawn, and receives the
        // two values read from event.resolution.
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            MotionBlur.apply(event.resolution.func_78326_a(), event.resolution.func_78328_b());
        }
        // Cancelling the crosshair pre-event hides the vanilla crosshair only while
        // CustomCrosshair reports that it replaces it.
        if (event.type == RenderGameOverlayEvent.ElementType.CROSSHAIRS
                && CustomCrosshair.replacesVanilla()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBlockOverlay(RenderBlockOverlayEvent event) {
        // The offset is read on every call, but the vanilla overlay is cancelled and redrawn by
        // FireOverlay only for FIRE overlays with a positive offset; zero or a negative offset
        // leaves vanilla's overlay in place.
        float offset = LowFire.offset();
        if (event.overlayType == RenderBlockOverlayEvent.OverlayType.FIRE && offset > 0) {
            event.setCanceled(true);
            FireOverlay.draw(offset);
        }
    }

    @SubscribeEvent
    public void onFov(FOVUpdateEvent event) {
        // ticks stays 0 unless both checks on event.entity pass, in which case it takes
        // func_71057_bx; NoFovEffects receives that count with the fov computed so far.
        int ticks = 0;
        if (event.entity.func_71039_bw()
                && event.entity.func_71011_bu().func_77973_b() == Items.field_151031_f) {
            ticks = event.entity.func_71057_bx();
        }
        event.newfov = NoFovEffects.apply(event.newfov, ticks);
    }

    @SubscribeEvent
    public void onWorldLast(RenderWorldLastEvent event) {
        Qol.drawWorld(event.partialTicks);
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        // The key code and its pressed state come from LWJGL's current keyboard event.
        Qol.onKey(Keyboard.getEventKey(), Keyboard.getEventKeyState());
    }

    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent event) {
        int button = Mouse.getEventButton();
        // Mouse.getEventButton returns -1 for events without a button, such as movement or the
        // wheel, and those events are not forwarded.
        if (button >= 0) Qol.onMouse(button, Mouse.getEventButtonState());
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // The FOOD and HEALTH post-passes each draw one part of the status overlay, chosen by the
        // two booleans, right after the matching vanilla element.
        if (event.type == RenderGameOverlayEvent.ElementType.FOOD) {
            Qol.drawStatus(event.resolution.func_78326_a(), event.resolution.func_78328_b(),
                    true, false);
        } else if (event.type == RenderGameOverlayEvent.ElementType.HEALTH) {
            Qol.drawStatus(event.resolution.func_78326_a(), event.resolution.func_78328_b(),
                    false, true);
        }
        // The module HUD draws once per frame after the whole overlay, and it is skipped while
        // field_74319_N is set.
        if (event.type == RenderGameOverlayEvent.ElementType.ALL
                && !Minecraft.func_71410_x().field_71474_y.field_74319_N) {
            HudRenderer.drawIngame();
        }
    }

    // EntityRenderer methods reached by reflection, looked up under their MCP or SRG name
    private static Method erGetFov;
    private static Method erHurtCam;
    private static Method erViewBob;
    /**
     * erLooked makes the lookup below run at most once; a method that is not found then stays null
     * for the rest of the session.
     */
    private static boolean erLooked;

    /**
     * Tries the mcp name first and then the srg name, against EntityRenderer's own declared
     * methods with these exact parameter types. The first match is made accessible and returned;
     * if neither name exists, the result is null.
     */
    private static Method findEr(String mcp, String srg, Class<?>... params) {
        for (String name : new String[] { mcp, srg }) {
            try {
                Method m = EntityRenderer.class.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ex) {
                // try the next name
            }
        }
        return null;
    }

    // the pause menu "Servers" button, shown when the server switcher is offered
    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        // Id 9402 is the value onActionPerformed matches; the 80-by-20 button is placed 88 in from
        // field_146294_l, at y 8.
        if (event.gui instanceof GuiIngameMenu && ServerSwitcher.offered()) {
            event.buttonList.add(new GuiButton(9402, event.gui.field_146294_l - 88, 8,
                    80, 20, "Servers"));
        }
    }

    @SubscribeEvent
    public void onActionPerformed(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        // offered() is checked again at click time, so the button does nothing once the switcher
        // is no longer offered; cancelling the Pre event keeps vanilla from handling the click.
        if (event.gui instanceof GuiIngameMenu && event.button != null
                && event.button.field_146127_k == 9402 && ServerSwitcher.offered()) {
            event.setCanceled(true);
            ServerSwitcher.open(true);
        }
    }

    // the small shield draws the held item itself in first person (bobbing included)
    // so vanilla's own item pass is replaced whole; outside that we fall through to vanilla
    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns before cancelling anything, so vanilla draws the hand whenever there is no
        // player or either option check fails.
        if (mc.field_71439_g == null || mc.field_71474_y.field_74320_O != 0
                || mc.field_71474_y.field_74319_N) return;
        ItemStack held = mc.field_71439_g.func_70694_bm();
        boolean hasItem = held != null;
        boolean sword = hasItem && held.func_77973_b() instanceof ItemSword;
        boolean blocking = hasItem && mc.field_71439_g.func_71039_bw()
                && held.func_77975_n() == EnumAction.BLOCK;
        float scale = SmallShield.scaleFor(hasItem, sword, blocking);
        float lower = SmallShield.lower();
        // With a scale of 1 or more and no lowering there is nothing to change, so the vanilla
        // pass is kept.
        if (scale >= 1f && lower == 0f) return;
        // leave the hand to vanilla while the view entity is sleeping
        if (mc.func_175606_aa() instanceof EntityLivingBase
                && ((EntityLivingBase) mc.func_175606_aa()).func_70608_bn()) return;
        // spectator mode draws no hand
        if (mc.field_71442_b != null && mc.field_71442_b.func_78747_a()) return;

        if (!erLooked) {
            erLooked = true;
            // missing methods stay null and their steps are skipped below
            erGetFov = findEr("getFOVModifier", "func_78481_a", float.class, boolean.class);
            erHurtCam = findEr("hurtCameraEffect", "func_78482_e", float.class);
            erViewBob = findEr("setupViewBobbing", "func_78475_f", float.class);
        }
        // From here on the vanilla hand pass is cancelled, so this method must rebuild the
        // projection, the camera effects and the item drawing itself.
        event.setCanceled(true);

        GlStateManager.func_179086_m(256);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179096_D();
        // The configured fov value is the fallback when getFOVModifier was not found or its call
        // throws.
        float fov = mc.field_71474_y.field_74334_X;
        if (erGetFov != null) {
            try {
                fov = (Float) erGetFov.invoke(mc.field_71460_t, event.partialTicks, Boolean.FALSE);
            } catch (Throwable ignored) {
                // keep the configured fov
            }
        }
        // The far plane is field_151451_c times 32 with a minimum of 32: for example, 8 gives 256
        // and 0 gives 32. The aspect ratio divides by at least 1, so a zero height cannot cause a
        // division by zero.
        float farPlane = mc.field_71474_y.field_151451_c * 16.0f * 2.0f;
        Project.gluPerspective(fov, (float) mc.field_71443_c / Math.max(1, mc.field_71440_d),
                0.05f, Math.max(32.0f, farPlane));
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179096_D();
        // This push and the one after func_180436_i pair with the two pops in the finally block,
        // which keeps the matrix stack balanced when item drawing throws.
        GlStateManager.func_179094_E();
        try {
            // If the hurt step throws, the bobbing step is skipped as well, and the hand is drawn
            // without them.
            if (erHurtCam != null) erHurtCam.invoke(mc.field_71460_t, event.partialTicks);
            if (mc.field_71474_y.field_74336_f && erViewBob != null)
                erViewBob.invoke(mc.field_71460_t, event.partialTicks);
        } catch (Throwable ignored) {
            // best effort
        }
        // func_180436_i is undone by func_175072_h in the finally block, between the two pops,
        // which mirrors the order of setup.
        mc.field_71460_t.func_180436_i();
        GlStateManager.func_179094_E();
        // shift the whole pose (bob included) down by the configured amount, then scale it
        GlStateManager.func_179109_b(0.0f, -lower, 0.0f);
        GlStateManager.func_179152_a(scale, scale, scale);
        try {
            // The finally block restores state even when this draw throws, but the exception still
            // propagates and func_78447_b below is then skipped.
            mc.func_175597_ag().func_78440_a(event.partialTicks);
        } finally {
            GlStateManager.func_179121_F();
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179121_F();
        }
        mc.func_175597_ag().func_78447_b(event.partialTicks);
    }

    // zoom adjusts the final field of view
    @SubscribeEvent
    public void onFov(EntityViewRenderEvent.FOVModifier event) {
        // Zoom.apply takes the final fov from this event, and its result replaces it.
        event.setFOV(Zoom.apply(event.getFOV()));
    }
}
