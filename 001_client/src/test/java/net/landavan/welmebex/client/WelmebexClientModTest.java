/*
 * Starts the client through Fabric's Launcher with a config whose API address is a closed local
 * port, captures System.out as the chat, and checks both entrypoints, the help command, the
 * tierlist lookup's failure reply and that loading rewrote the config file in full.
 */
package net.landavan.welmebex.client;

import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.client.compat.WelmebexModMenuIntegration;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelmebexClientModTest {
    @Test
    void hostStartsTheClientAndItsCommandsAnswer() throws Exception {
        // Nothing listens on a port just freed, so every lookup fails at once.
        int port;
        // Port 0 lets the system pick a free port, and the try block closes the socket before the
        // port is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = Path.of(System.getProperty("fabric.runDir"), "config", "welmebex.json");
        Files.createDirectories(config.getParent());
        // A minimal version 7 config holding only the address; loading fills in every other
        // setting.
        Files.writeString(config, "{\"config_version\": 7, \"api_base_url\": \"http://127.0.0.1:" + port + "\"}");

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Chat lines go to stdout here, so they are captured; autoflush makes each line visible to
        // the polling loop below.
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher launcher = Launcher.start();
            assertInstanceOf(WelmebexClientMod.class, launcher.entrypoints("client").get(0));
            assertInstanceOf(WelmebexModMenuIntegration.class, launcher.entrypoints("modmenu").get(0));
            assertTrue(launcher.handle("/welmebex"));
            assertTrue(launcher.handle("/tierlist Steve"));
            long deadline = System.currentTimeMillis() + 10_000L;
            // Polls every 50 ms for up to ten seconds for the failed lookup's reply.
            while (!printed.toString().contains("Spieler nicht gefunden") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50L);
            }
        } finally {
            // stdout is restored even when the launcher fails.
            System.setOut(out);
        }
        String chat = printed.toString();
        // The load rewrote the file in its full form, with the address kept.
        String saved = Files.readString(config);
        assertTrue(saved.contains("\"nametag_enabled\"") && saved.contains("127.0.0.1:" + port), saved);
        assertTrue(chat.contains("[chat] Welmebex Help"), chat);
        assertTrue(chat.contains("/welmebex lookup <player>"), chat);
        assertTrue(chat.contains("Loading tiers for Steve..."), chat);
        assertTrue(chat.contains("Spieler nicht gefunden oder keine Daten verfügbar."), chat);
    }
}
