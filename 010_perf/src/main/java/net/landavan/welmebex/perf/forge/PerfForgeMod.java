package net.landavan.welmebex.perf.forge;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.spongepowered.asm.service.MixinService;

/**
 * 1.8.9 (Forge/MCP) build of WelmeBex Perf: bootstrap Mixin, init the runtime,
 * and register the event listeners (world load/unload, GUI open,
 * texture-stitch, render tick).
 */
@Mod(modid = PerfForgeMod.MODID, name = "WelmeBex Perf", version = "0.1.0",
        acceptedMinecraftVersions = "[1.8.9]", clientSideOnly = true)
public final class PerfForgeMod {

    public static final String MODID = "welmebex_perf";
    private static final Logger LOGGER = Logger.getLogger("WelmeBex Perf");

    /** Set true once the Mixin has taken over the per-frame hook, so the
     *  Forge fallback below fires only while the mixin is not live. */
    public static volatile boolean mixinFrameSeen = false;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Bootstrap Mixin: append our config and boot the Mixin service.
        String existing = System.getProperty("mixin.config", "");
        // Appends to a comma-separated list so configs already set are kept. There is no leading
        // comma when the list was empty.
        System.setProperty("mixin.config", (existing.isEmpty() ? "" : existing + ",")
                + "welmebex-perf.mixins.json");
        try {
            // A boot failure is only logged, and initialization continues without it.
            MixinService.boot();
        } catch (Throwable t) {
            LOGGER.warning("WelmeBex Perf: Mixin bootstrap note: " + t);
        }

        // Despite the name, this is the path of the welmebex-perf.json file inside the mod config
        // directory.
        Path configDir = new File(event.getModConfigurationDirectory(),
                "welmebex-perf.json").toPath();
        // The runtime is initialized before the bus registrations below, so no handler can run
        // before init.
        PerfRuntime.init(configDir, new ForgeBackend());

        // Registered on both buses: world, GUI and texture events come on the Forge bus, tick
        // events on the FML bus.
        MinecraftForge.EVENT_BUS.register(this);
        FMLCommonHandler.instance().bus().register(this);

        LOGGER.info("WelmeBex Perf 1.8.9 (Forge) initialized");
    }

    // ===== Lifecycle =====

    /** Per-frame housekeeping. A no-op when the Mixin already took over
     *  ({@link #mixinFrameSeen}); this Forge event is only a fallback. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the END phase counts, so this fires once per frame rather than twice.
        if (event.phase == TickEvent.Phase.END && !mixinFrameSeen) {
            PerfRuntime.onFrame();
        }
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        // Only the client world; the server world on an integrated server also
        // loads here and must not drive client housekeeping.
        if (event.world != null && event.world.field_72995_K && !mixinFrameSeen) {
            // Deferred work is drained before the join is reported.
            PerfRuntime.drainDeferred();
            Minecraft mc = Minecraft.func_71410_x();
            // Falls back to 8 when options are unavailable, the same default
            // ForgeBackend.renderDistance uses.
            PerfRuntime.onWorldJoin(mc != null && mc.field_71474_y != null
                    ? mc.field_71474_y.field_151451_c : 8);
        }
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        if (event.world != null && event.world.field_72995_K && !mixinFrameSeen) {
            PerfRuntime.onWorldLeave();
        }
    }

    /** A menu opened (not the title screen): drain deferred work. */
    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // A null gui means a screen is closing, and the title screen is excluded; neither drains.
        if (event.gui != null && !(event.gui instanceof GuiMainMenu)) {
            PerfRuntime.drainDeferred();
        }
    }

    /** After an atlas stitches: record its layout
     *  (ForgeBackend reads the private sprite map). */
    @SubscribeEvent
    public void onTextureStitched(TextureStitchEvent.Post event) {
        ForgeBackend.captureFromMap(event.map);
    }
}
