// Stand-in host for Forge/FML: creates each @Mod class named on the command line and sends it its pre-init event
// (config folder: <forge.runDir>/config, default run/config), then reads stdin lines that drive the stand-in game:
// "frames N [MS]" runs N game-loop passes MS ms apart (default 16), "join" / "leave" enters or leaves a world,
// "gui title|menu" opens the title screen or another screen, "quit" ends.
package net.minecraftforge.fml.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public final class ForgeHost {
    private ForgeHost() {
    }

    /** Creates the mods and sends each its pre-init event; returns the mod objects. */
    public static List<Object> start(File runDir, String... modClasses) throws ReflectiveOperationException {
        List<Object> mods = new ArrayList<>();
        FMLPreInitializationEvent preInit = new FMLPreInitializationEvent(new File(runDir, "config"));
        for (String name : modClasses) {
            Class<?> type = Class.forName(name);
            if (!type.isAnnotationPresent(Mod.class)) {
                throw new IllegalArgumentException(name + " has no @Mod");
            }
            Object mod = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(preInit)) {
                    m.invoke(mod, preInit);
                }
            }
            mods.add(mod);
        }
        return mods;
    }

    /** Runs one console line against the stand-in game; false when it is not understood. */
    public static boolean handle(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        Minecraft mc = Minecraft.func_71410_x();
        switch (words[0]) {
            case "frames":
                int frames = Integer.parseInt(words[1]);
                long ms = words.length > 2 ? Long.parseLong(words[2]) : 16;
                for (int i = 0; i < frames; i++) {
                    mc.runGameLoop();
                    Thread.sleep(ms);
                }
                return true;
            case "join":
                mc.loadWorld(new WorldClient(), "join");
                return true;
            case "leave":
                mc.loadWorld(null, "leave");
                return true;
            case "gui":
                mc.func_147108_a(words.length > 1 && words[1].equals("title") ? new GuiMainMenu() : new GuiScreen());
                return true;
            default:
                return false;
        }
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException, InterruptedException {
        start(new File(System.getProperty("forge.runDir", "run")), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            if (!handle(line)) {
                System.out.println("[host] not understood: " + line);
            }
        }
        System.exit(0);
    }
}
