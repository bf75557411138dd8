package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.ServerSwitchScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The Servers option in the pause menu: your server list as an overlay, join another server
 * directly.
 */
public final class ServerSwitcher extends net.landavan.welmebex.qol.core.Module {

    /**
     * Set by the constructor. The static methods do nothing while it is null.
     */
    private static ServerSwitcher instance;

    public final Setting.Bool live = add(new Setting.Bool("live", "Show players and ping", true));

    public ServerSwitcher() {
        super("server_switcher", "Server Switcher",
                "Adds a Servers button to the pause menu: your server list as an overlay, "
                        + "join another server directly.",
                Category.HUD, "SW", true);
        instance = this;
    }

    /** Offered only while on a remote server, or when the dev property is set. */
    public static boolean offered() {
        ServerSwitcher self = instance; Minecraft mc = Minecraft.getInstance();
        // The dev property offers it anywhere. Otherwise it needs a current server entry and no
        // integrated server, so singleplayer and a hosted LAN world are excluded.
        return self != null && self.isEnabled()
                && (Boolean.getBoolean("welmebex.qol.dev.switcher")
                || mc.getCurrentServer() != null && !mc.hasSingleplayerServer());
    }

    /**
     * Checks neither isEnabled() nor offered(), so callers gate on offered(). A no-op before the
     * module exists.
     */
    public static void open(Screen parent) {
        ServerSwitcher self = instance;
        if (self != null) {
            Minecraft.getInstance().setScreenAndShow(new ServerSwitchScreen(parent, self.live.value));
        }
    }
}
