package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.ServerSwitchScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Adds a "Servers" button to the pause menu that opens an overlay listing your saved servers;
 * picking one connects directly.
 */
public final class ServerSwitcher extends net.landavan.welmebex.qol.core.Module {
    private static ServerSwitcher instance;

    /** Whether the overlay shows live player counts and ping for each saved server. */
    public final Setting.Bool live = add(new Setting.Bool("live", "Show players and ping", true));

    public ServerSwitcher() {
        super("server_switcher", "Server Switcher",
                "Adds a Servers button to the pause menu: your server list as an overlay, join another server directly.",
                Category.HUD, "SW", true);
        instance = this;
    }

    /** True while this module is enabled and the game is connected to a multiplayer server,
     *  or when the dev flag is set. */
    public static boolean offered() {
        try {
            ServerSwitcher self = instance;
            Minecraft mc = Minecraft.getInstance();
            if (self == null || !self.isEnabled()) return false;
            // The dev property skips the connection check but not the enabled check.
            return Boolean.getBoolean("welmebex.qol.dev.switcher")
                    || (mc.getCurrentServer() != null && !mc.hasSingleplayerServer());
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /** Opens the overlay on top of {@code parent}. */
    public static void open(Screen parent) {
        ServerSwitcher self = instance;
        // Does nothing before the module has been constructed.
        if (self == null) return;
        try {
            Minecraft.getInstance().setScreenAndShow(new ServerSwitchScreen(parent, self.live.value));
        } catch (Exception | LinkageError e) {
            System.err.println("[WelmeBex Utilities] Could not open the server list: " + e);
        }
    }
}
