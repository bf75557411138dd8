/*
 * Runs the /welmebex settings commands and a few other commands against a started client and
 * checks their chat replies, the saved welmebex.json, the mod's static getters and the messages a
 * local Discord IPC server receives. Each command is followed by tickUntil on its reply, because
 * the state is read only after the reply has been printed.
 */
package net.landavan.welmebex.client;

import net.fabricmc.loader.api.FabricLoader;
import net.landavan.welmebex.backend.DiscordIpcServer;
import net.landavan.welmebex.client.gui.WelmebexConfigScreen;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsCommandTest {
    @Test
    void settingsAreSavedReloadedFromAHandEditAndReset() throws Exception {
        ClientGame game = ClientGame.start();
        // Settings are saved in welmebex.json under Fabric's config directory.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("welmebex.json");
        game.run("/welmebex settings tablist off").tickUntil("Tablist: OFF");
        assertTrue(Files.readString(file).contains("\"tablist_enabled\": false"));
        // The distance argument is capped at 5.0, so 9 is rejected with the parser's error and
        // nothing is saved.
        game.run("/welmebex settings nametag distance 9").tickUntil("Double must not be more than 5.0, found 9.0");
        // A hand edit has no effect until reload reads the file back, after which tablist is on
        // again.
        Files.writeString(file, Files.readString(file).replace("\"tablist_enabled\": false", "\"tablist_enabled\": true"));
        game.run("/welmebex settings reload").tickUntil("Config reloaded.");
        assertTrue(WelmebexClientMod.isTablistEnabled());
        game.run("/welmebex settings source mctiers off").tickUntil("Source mctiers: OFF");
        // Reset restores both mctiers badge flags that the source command had switched off.
        game.run("/welmebex settings reset").tickUntil("Config reset to defaults.");
        assertTrue(WelmebexClientMod.isMctiersTabBadgeEnabled() && WelmebexClientMod.isMctiersNametagBadgeEnabled());
    }

    @Test
    void aMisspelledSourceGetsTheUsageLineInsteadOfAState() throws Exception {
        ClientGame game = ClientGame.start();
        game.run("/welmebex settings source mctier on").tickUntil("Use welmebex, mctiers, pvptiers, subtiers, mcpvp, flowpvp or all.");
        // No line claims the misspelled source was switched on.
        assertFalse(game.printedSince().stream().anyMatch(line -> line.contains("Source mctier: ON")));
    }

    @Test
    void theSettingsScreenOpensFromTheCommand() throws Exception {
        ClientGame.start().run("/welmebex settings gui");
        assertInstanceOf(WelmebexConfigScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void elocategorySetsTheCategoryTheNamesShow() throws Exception {
        ClientGame game = ClientGame.start().run("/elocategory sword");
        // The German confirmation names Sword as the active category.
        game.tickUntil("Kategorie aktiv: ⚔ Sword");
        assertEquals("sword", WelmebexClientMod.getSelectedCategory());
    }

    @Test
    void debugStaysClosedToAnAccountThatIsNotTheDeveloper() throws Exception {
        ClientGame game = ClientGame.start();
        // For this session's account the debug subcommands are not in the command tree, so both
        // get the unknown-command error.
        game.run("/welmebex debug effect hit").tickUntil("Unknown or incomplete command: welmebex debug effect hit");
        game.run("/welmebex debug status").tickUntil("Unknown or incomplete command: welmebex debug status");
    }

    @Test
    void discordPresenceFollowsTheSettings() throws Exception {
        ClientGame game = ClientGame.start();
        Path dir = Files.createTempDirectory("discord");
        // java.io.tmpdir points at the directory where the test's IPC server listens on
        // discord-ipc-0, so the client finds the socket there.
        System.setProperty("java.io.tmpdir", dir.toString());
        DiscordIpcServer discord = DiscordIpcServer.start(dir.resolve("discord-ipc-0"));
        try {
            game.run("/welmebex settings discord refresh").tickUntil("Discord Activity: ON  |  Status: active");
            // The handshake is op 0 with the client_id value the client is configured with.
            game.tickUntil("[discord-ipc] op=0 {\"v\":1,\"client_id\":\"YOUR_DISCORD_APPLICATION_ID\"}");
            game.run("/welmebex settings category axe");
            // Switching the category sends a SET_ACTIVITY naming the axe rankings; discord off
            // then clears the activity with null.
            assertTrue(game.tickUntil("\"state\":\"Viewing Axe rankings\"").contains("SET_ACTIVITY"));
            game.run("/welmebex settings discord off").tickUntil("Status: disabled");
            game.tickUntil("\"activity\":null");
        } finally {
            // The IPC server is stopped even when a wait fails.
            discord.stop();
        }
    }
}
