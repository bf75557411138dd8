package net.landavan.welmebex.client;

import net.landavan.welmebex.backend.DiscordIpcServer;
import net.landavan.welmebex.client.gui.WelmebexConfigScreen;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsCommandTest {
    @Test
    void settingsAreSavedReloadedFromAHandEditAndReset() throws Exception {
        ClientGame game = ClientGame.start();
        Path file = game.configDir.resolve("welmebex.json");
        game.run("/welmebex settings tablist off").await("Tablist: OFF");
        assertTrue(Files.readString(file).contains("\"tablist_enabled\": false"));
        game.run("/welmebex settings nametag distance 9").await("Double must not be more than 5.0, found 9.0");
        Files.writeString(file, Files.readString(file).replace("\"tablist_enabled\": false", "\"tablist_enabled\": true"));
        game.run("/welmebex settings reload").await("Config reloaded.");
        assertTrue(WelmebexClientMod.isTablistEnabled());
        game.run("/welmebex settings source mctiers off").await("Source mctiers: OFF");
        game.run("/welmebex settings reset").await("Config reset to defaults.");
        assertTrue(WelmebexClientMod.isMctiersTabBadgeEnabled() && WelmebexClientMod.isMctiersNametagBadgeEnabled());
    }

    @Test
    void theSettingsScreenOpensFromTheCommandAndFromModMenu() throws Exception {
        ClientGame game = ClientGame.start();
        game.run("modmenu").await("[host] opened WelmeBex Settings");
        game.run("/welmebex settings gui");
        assertInstanceOf(WelmebexConfigScreen.class, Minecraft.getInstance().gui.screen());
    }

    @Test
    void elocategorySetsTheCategoryTheNamesShow() throws Exception {
        ClientGame game = ClientGame.start().run("/elocategory sword");
        game.await("Kategorie aktiv: ⚔ Sword");
        assertEquals("sword", WelmebexClientMod.getSelectedCategory());
    }

    @Test
    void debugStaysClosedToAnAccountThatIsNotTheDeveloper() throws Exception {
        ClientGame game = ClientGame.start();
        game.run("/welmebex debug effect hit").await("Unknown or incomplete command: welmebex debug effect hit");
        game.run("/welmebex debug status").await("Unknown or incomplete command: welmebex debug status");
    }

    @Test
    void discordPresenceFollowsTheSettings() throws Exception {
        ClientGame game = ClientGame.start();
        Path dir = Files.createTempDirectory("discord");
        System.setProperty("java.io.tmpdir", dir.toString());
        DiscordIpcServer discord = DiscordIpcServer.start(dir.resolve("discord-ipc-0"));
        try {
            game.run("/welmebex settings discord refresh").await("Discord Activity: ON  |  Status: active");
            game.await("[discord-ipc] op=0 {\"v\":1,\"client_id\":\"YOUR_DISCORD_APPLICATION_ID\"}");
            game.run("/welmebex settings category axe");
            assertTrue(game.await("SET_ACTIVITY").contains("\"state\":\"Viewing Axe rankings\""));
            game.run("/welmebex settings discord off").await("Status: disabled");
            game.await("\"activity\":null");
        } finally {
            discord.stop();
        }
    }
}
