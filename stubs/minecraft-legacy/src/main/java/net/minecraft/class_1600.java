// Stand-in for the 1.8.9 client singleton (intermediary class_1600): one instance, its player, world, screen,
// font, window size, options, session, managers and resources; tasks handed to it from other threads run on its
// next tick; its game loop pass, world change and resource reload are the names the mods' mixins target.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.fabricmc.loader.api.FabricLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_1600 {
    private static class_1600 instance;

    /** The local player; null outside a world. */
    public class_518 field_10310;
    /** The world; null outside a world. */
    public class_478 field_3803;
    /** The open screen, or null. */
    public class_388 field_3816;
    public class_370 field_3814 = new class_370();
    /** The run folder. */
    public File field_3762;
    /** Window width and height in pixels. */
    public int field_3801 = 854;
    public int field_3802 = 480;
    /** The entity under the crosshair. */
    public class_864 field_7630;
    public GameOptions field_3823 = new GameOptions();

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    private final class_355 session;
    private final class_1532 textures = new class_1532();
    private final class_1909 sounds = new class_1909();
    private final class_1660 resources = new class_1660(new ArrayList<class_286>());
    private final MinecraftSessionService sessionService = new SessionService();
    class_1845 network;
    class_485 server;
    final class_357 chat = new class_357();
    final class_524 gameRenderer = new class_524();
    final class_477 interactionManager = new class_477();

    private class_1600() {
        field_3762 = FabricLoader.getInstance().getGameDir().toFile();
        // The account the launcher names (minecraft.username, minecraft.uuid, minecraft.accessToken), else an offline
        // session, as the game makes one without a login: name-based UUID, token "0".
        String name = System.getProperty("minecraft.username", "Player");
        String uuid = System.getProperty("minecraft.uuid");
        UUID id = uuid != null ? UUID.fromString(uuid)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        session = new class_355(new GameProfile(id, name), System.getProperty("minecraft.accessToken", "0"));
    }

    public static synchronized class_1600 method_2965() {
        if (instance == null) {
            instance = new class_1600();
        }
        return instance;
    }

    /** Opens a screen (null closes it): the old one is removed, the new one sized and initialised. */
    public void method_2928(class_388 screen) {
        if (field_3816 != null) {
            field_3816.method_1030();
        }
        field_3816 = screen;
        if (screen != null) {
            class_389 scaled = new class_389(this);
            screen.field_1229 = this;
            screen.field_1230 = (int) scaled.method_1047();
            screen.field_1231 = (int) scaled.method_1048();
            screen.field_1232.clear();
            screen.method_1044();
        }
    }

    /** Runs the task now on the client thread, else on the next tick. */
    public void method_6635(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One pass of the game loop: a tick; the stand-in draws nothing. */
    public void method_2916() {
        method_2954();
    }

    /** Enters a world, or leaves the current one when {@code world} is null. */
    public void method_2930(class_478 world, String message) {
        field_3803 = world;
    }

    /** Reloads the resources with the packs in use. */
    public void method_5576() {
        resources.method_5886(resources.packs);
    }

    /** One client tick: runs the tasks handed in from other threads, counts down hurt times, then what the mods' mixins add. */
    public void method_2954() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (class_864 entity : field_3803 == null ? new ArrayList<class_864>() : field_3803.entities) {
            if (entity instanceof class_1699 && ((class_1699) entity).field_6773 > 0) {
                ((class_1699) entity).field_6773--;
            }
        }
        MixinCalls.clientTick();
    }

    /** Joins a server, as a finished connection does: a new world, player and network handler; no screen. */
    void connect(class_485 entry) {
        method_2930(new class_478(), "Loading world");
        field_10310 = new class_518(field_3803, session.method_6669());
        field_3803.field_4544.add(field_10310);
        field_3803.entities.add(field_10310);
        network = new class_1845();
        network.players.add(new class_2346(session.method_6669()));
        server = entry;
        method_2928(null);
    }

    /** Leaves the world, as a disconnect does. */
    void disconnect() {
        method_2930(null, "Leaving world");
        field_10310 = null;
        network = null;
        server = null;
        method_2928(null);
    }

    public class_355 method_5568() {
        return session;
    }

    public class_1845 method_2960() {
        return network;
    }

    public class_485 method_6625() {
        return server;
    }

    /** True while a singleplayer world runs; the stand-in has none. */
    public boolean method_2908() {
        return false;
    }

    public class_1909 method_6630() {
        return sounds;
    }

    public class_1532 method_5570() {
        return textures;
    }

    public MinecraftSessionService method_6641() {
        return sessionService;
    }

    /** The entity the camera follows: the player. */
    public class_864 method_9388() {
        return field_10310;
    }

    /** True while the game is paused; the stand-in never pauses. */
    public boolean method_6629() {
        return false;
    }
}
