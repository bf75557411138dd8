/*
 * Tests the pause menu's added buttons by building the menu as the game would and then clicking
 * through the test game. The menu is opened through an anonymous subclass of the mixin whose init
 * calls the mixin's handler directly. The launcher test rests on a loopback HTTP server started
 * once for the class. That server serves an install script, plus a checksum read from a static
 * field when each request arrives, so a test can make verification fail by changing the field. The
 * script's only effect is to write "installed" into a marker file, which shows whether it ran.
 */
package net.landavan.welmebex.qol.mixin;

import com.sun.net.httpserver.HttpServer;
import dev.homeroot.mod.HomeRootMod;
import net.fabricmc.loader.api.FabricLoader;
import net.landavan.welmebex.qol.QolGame;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.launcher.LauncherPromo;
import net.landavan.welmebex.qol.ui.LauncherPromoScreen;
import net.landavan.welmebex.qol.ui.ServerSwitchScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import static net.landavan.welmebex.qol.QolGame.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pause menu's buttons (PauseScreenMixin, run below the mixin): Servers and the server switcher, the world
 * address Copy button with HomeRoot's stand-in, and the launcher offer against a local download server.
 */
class PauseMenuTest {
    /**
     * Shared by all tests in the class: started before any test and stopped after all of them.
     */
    private static HttpServer downloads;
    /**
     * Read on every request for the ".sha256" file, so assigning it between clicks changes what
     * the installer receives.
     */
    private static String checksum = "0";
    private static Path marker;

    @BeforeAll
    static void downloadsServer() throws Exception {
        marker = Files.createTempDirectory("launcher").resolve("installed");
        // Running the script writes "installed" into the marker path; the marker exists only if
        // the script actually ran.
        byte[] script = ("printf installed > '" + marker + "'\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the real port is read back for the launcher URL
        // property.
        downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        downloads.createContext("/launcher/install.sh", exchange -> {
            // The context matches by path prefix, so "/launcher/install.sh.sha256" reaches this
            // handler too and gets the checksum line instead of the script.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".sha256")
                    ? (checksum + "  install.sh\n").getBytes(StandardCharsets.UTF_8) : script;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        downloads.start();
        System.setProperty("welmebex.qol.launcher.url", "http://127.0.0.1:" + downloads.getAddress().getPort() + "/launcher/");
        // Set to the script's real SHA-256 hex digest, replacing the initial "0", so by default
        // the download verifies.
        checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(script));
    }

    @AfterAll
    static void stop() {
        downloads.stop(0);
    }

    /** Opens the pause menu as the game builds it: each init ends createPauseMenu with the mixin's handler. */
    private static void pauseMenu() {
        PauseScreenMixin pause = new PauseScreenMixin(Component.literal("Game Menu")) {
            @Override
            protected void init() {
                // Calls the handler the mixin adds to createPauseMenu, which is where the Servers,
                // Copy and launcher buttons come from.
                QolGame.handler(this, "welmebexQol$servers", new CallbackInfo("createPauseMenu", false));
            }
        };
        QolGame.onGameThread(() -> Minecraft.getInstance().setScreenAndShow(pause));
    }

    @Test
    void onAServerTheSwitcherListsAndPingsTheSavedServersAndJoinsOne() throws Exception {
        QolGame game = QolGame.start();
        // A listening loopback socket gives the saved servers a reachable port, so the switcher's
        // ping gets an answer.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String address = "127.0.0.1:" + server.getLocalPort();
            Files.createDirectories(FabricLoader.getInstance().getGameDir());
            // Home and Arena point at the listening port, while Gone points at port 1, where
            // nothing listens, so it shows as offline.
            Files.writeString(FabricLoader.getInstance().getGameDir().resolve("servers.dat"),
                    "Home=" + address + "\nArena=localhost:" + server.getLocalPort() + "\nGone=127.0.0.1:1\n");
            // Marking Home as the server being connected to before "leave" and "join" makes the
            // switcher show Home as "Connected".
            QolGame.onGameThread(() -> Minecraft.getInstance().connectingTo(new ServerData("Home", address, ServerData.Type.OTHER)));
            game.run("leave", "join");
            QolGame.module("server_switcher", true);
            pauseMenu();
            game.click("Servers");
            assertInstanceOf(ServerSwitchScreen.class, Minecraft.getInstance().gui.screen());
            // Waits up to 300 ticks for any line ending in " ms", the sign that at least one ping
            // has returned.
            assertTrue(game.tickUntil(300, () -> game.screen().stream().anyMatch(line -> line.endsWith(" ms"))));
            List<String> screen = game.screen();
            assertTrue(has(screen, "3 saved servers") && has(screen, "Connected") && has(screen, "offline"), screen.toString());
            game.click("Arena");
            assertTrue(game.printedSince().contains("[game] connecting to localhost:" + server.getLocalPort() + " (Arena)"));
            assertEquals("Arena", Minecraft.getInstance().getCurrentServer().name);
        }
    }

    @Test
    void aWorldOpenToLanWithHomeRootGetsItsAddressInChatTheCopyButtonAndTheStateFile() throws Exception {
        QolGame game = QolGame.start();
        // Clearing the current server makes the next join a local world, which is the only case
        // that can be opened to LAN.
        QolGame.onGameThread(() -> Minecraft.getInstance().connectingTo(null));
        game.run("leave", "join", "tick 20");
        // A world not open to LAN has no address.
        assertFalse(game.printedSince().stream().anyMatch(line -> line.contains("Join address")));
        game.run("lan");
        assertTrue(game.tickUntil(30, () -> game.printedSince().contains(
                "[chat] [WelmeBex] Join address: player.share.example  (click to copy, also in the pause menu)")));
        Path state = FabricLoader.getInstance().getConfigDir().resolve("welmebex/world-share.json");
        assertTrue(game.tickUntil(20, () -> read(state).contains("\"online\":true,\"address\":\"player.share.example\"")));

        pauseMenu();
        game.click("Copy player.share.example");
        assertEquals("player.share.example", Minecraft.getInstance().keyboardHandler.getClipboard());
        assertTrue(has(game.screen(), "Copied: player.share.example"));

        // Switching the module off takes the world offline.
        QolGame.module("world_share", false);
        assertTrue(game.tickUntil(20, () -> read(state).contains("\"online\":false")));
        assertFalse(HomeRootMod.isOnline());
        QolGame.module("world_share", true);
    }

    @Test
    void theLauncherButtonOpensTheOfferAndInstallRunsTheScriptOnlyWhenItsChecksumMatches() throws Exception {
        QolGame game = QolGame.start();
        pauseMenu();
        game.click("Get the WelmeBex Launcher");
        assertInstanceOf(LauncherPromoScreen.class, Minecraft.getInstance().gui.screen());
        String good = checksum;
        // Sixty-four zeros cannot match the script's digest, so the install must end in FAILED and
        // the marker must stay absent.
        checksum = "0".repeat(64);
        game.click("Install");
        assertTrue(game.tickUntil(300, () -> LauncherPromo.state() == LauncherPromo.State.FAILED));
        assertTrue(has(game.screen(), "Install failed, try again"));
        assertFalse(Files.exists(marker));

        checksum = good;
        // The retry button puts the offer back so that Install can be clicked again, this time
        // with the correct checksum served.
        game.click("Install failed, try again").click("Install");
        assertTrue(game.tickUntil(300, () -> LauncherPromo.state() == LauncherPromo.State.DONE));
        assertEquals("installed", Files.readString(marker));
        assertFalse(has(game.screen(), "Get the WelmeBex Launcher"));
        assertTrue(ModuleManager.all().size() > 0);
    }

    /**
     * Returns an empty string while the state file cannot be read, so tickUntil keeps polling
     * until the file has been written.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
