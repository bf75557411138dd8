// Stand-in for HomeRoot, the optional mod that puts a single-player world opened to LAN online under a public tunnel
// address. No tunnel service here: with sharing on, a published world goes online as <player name>.share.example and
// the mod says so in chat; a world no longer published goes offline.
package dev.homeroot.mod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import java.util.Locale;

public final class HomeRootMod implements ClientModInitializer {
    private static boolean shareOnLan = true;
    private static String address = "";

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (shareOnLan && lanPort() > 0 && !isOnline()) {
                start();
            } else if (lanPort() <= 0 && isOnline()) {
                stop();
            }
        });
    }

    public static boolean isOnline() {
        return !address.isEmpty();
    }

    public static String address() {
        return address;
    }

    public static void setShareOnLan(boolean on) {
        shareOnLan = on;
    }

    /** The port the world is open to LAN on, 0 while it is not. */
    public static int lanPort() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.isPublished() ? server.getPort() : 0;
    }

    public static void start() {
        address = Minecraft.getInstance().getUser().getName().toLowerCase(Locale.ROOT) + ".share.example";
        say("[HomeRoot] Your world is online: " + address);
    }

    public static void stop() {
        if (isOnline()) {
            address = "";
            say("[HomeRoot] Your world is offline.");
        }
    }

    private static void say(String line) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(line));
        }
    }
}
