// Stand-in for the 1.8.9 game's Minecraft (MCP class name, SRG member names): one instance; its game loop, world
// load and screen open post the Forge events the real client posts there. runGameLoop and loadWorld are the names
// the mods' mixins target.
package net.minecraft.client;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.settings.GameSettings;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The client world, null on the menus. */
    public WorldClient field_71441_e;
    /** The options. */
    public GameSettings field_71474_y = new GameSettings();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    /** One frame: the render tick's START and END. */
    public void runGameLoop() {
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    /** Enters a world, or leaves the current one when {@code world} is null. */
    public void loadWorld(WorldClient world, String message) {
        if (field_71441_e != null) {
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(field_71441_e));
        }
        field_71441_e = world;
        if (world != null) {
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        }
    }

    /** Opens a screen. */
    public void func_147108_a(GuiScreen screen) {
        MinecraftForge.EVENT_BUS.post(new GuiOpenEvent(screen));
    }
}
