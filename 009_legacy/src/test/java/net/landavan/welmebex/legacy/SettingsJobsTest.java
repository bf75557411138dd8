/*
 * Drives one game that has joined a world through each way the settings change: settings and clan
 * or glow chat commands, the settings screen's pages, editing and reloading the config file, and
 * Discord activity sent to a local IPC server. The game starts once and is not signed in. After
 * each test, key 1 and a settings reset put every test back on defaults. Tests check the chat
 * reply together with the in-memory LegacyConfig and the JSON file that file() resolves under the
 * game directory.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.backend.DiscordIpcServer;
import net.minecraft.class_1600;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings: by command, on the settings screen, in the file (reload, reset, recovery), Discord. */
class SettingsJobsTest {
    /**
     * Started without signing in, since these settings work without a session.
     */
    private static LegacyGame game;

    @BeforeAll
    static void join() throws IOException {
        game = LegacyGame.start().run("join");
    }

    @AfterEach
    void defaults() {
        // Reset runs after every test, so settings changed by one test never reach the next.
        game.run("key 1", "/welmebex settings reset");
    }

    private static Path file() {
        // The config file the commands save to and reload from.
        return new File(class_1600.method_2965().field_3762, "config/welmebex-legacy.json").toPath();
    }

    private static void says(String command, String reply) {
        // The reply must be exactly one chat line. The command is passed as the failure message to
        // show which one failed.
        assertEquals(List.of("[chat] [WelmeBex] " + reply), game.run(command).chat(), command);
    }

    @Test
    void theDisplayCommandsSetTheBadgesNametagsAndSourcesAndSaveThem() throws IOException {
        // An unrecognised value gets the usage line and changes nothing.
        says("/welmebex settings tablist maybe", "/welmebex settings tablist [on|off|toggle]");
        says("/welmebex settings tablist off", "Tablist: off");
        // 7 is outside -0.5 to 5.0 and is refused. The next line shows 1.5 accepted and echoed
        // with two decimals.
        says("/welmebex settings nametag distance 7", "Nametag distance must be between -0.5 and 5.0.");
        says("/welmebex settings nametag distance 1.5", "Nametag distance set to 1.50");
        says("/welmebex settings nametag background off", "Name background: off");
        says("/welmebex settings fastnames on", "Fast Names: on");
        says("/welmebex settings sources", "/welmebex settings sources <tablist|nametag> <source> <on|off>");
        says("/welmebex settings sources tablist bogus off", "Unknown source.");
        says("/welmebex settings sources nametag mctiers off", "Source setting updated.");
        // The reply and the saved file both use the name pvphq for this source.
        says("/welmebex settings source flowpvp off", "Source pvphq: off");
        String saved = Files.readString(file());
        // The file is checked in its pretty-printed "key": value form.
        assertTrue(saved.contains("\"tablist\": false") && saved.contains("\"nametagDistance\": 1.5")
                && saved.contains("\"fastNames\": true") && saved.contains("\"pvphq\": false"), saved);
        // The nametag source and the name background switched off earlier are both false in
        // memory.
        assertFalse(LegacyConfig.get().nametagSources.mctiers || LegacyConfig.get().nametagBackground);
    }

    @Test
    void theSocialCommandsSetFriendsClanTagsAndGlow() {
        says("/welmebex settings friends maybe", "/welmebex settings friends [on|off|toggle]");
        says("/welmebex settings friends off", "Friends: off");
        says("/welmebex settings clan tags off", "Clan tags: off");
        says("/welmebex settings clan selfcolor clan", "Same-clan color: clan");
        // The summary reflects each change made so far, including the self color set to clan.
        says("/welmebex settings clan", "Clan tags: off | Glow: on | Self: on | Ally: on | Enemy: on | Self color: clan");
        // Switching all clan features on also turns clan tags back on, which is why clanTags is
        // true in the check below.
        says("/welmebex clan toggle all", "Clan features: on");
        // A colour name is refused; only six hex digits are taken, and they are stored with a
        // leading #.
        says("/welmebex glow color enemy orange", "Color must be a six-digit hex RGB value.");
        says("/welmebex glow color enemy ff8800", "Glow settings updated.");
        says("/welmebex glow ally off", "Glow settings updated.");
        LegacyConfig config = LegacyConfig.get();
        assertTrue(!config.friends && config.clanTags && "clan".equals(config.glowSelfMode) && !config.glowAlly);
        assertEquals("#ff8800", config.glowEnemyColor);
        says("/welmebex settings sounds loud", "/welmebex settings sounds <on|off>");
        says("/welmebex settings sounds off", "Notification sounds: off");
        // The debug status command prints nothing here.
        assertEquals(List.of(), game.run("/welmebex debug status").printedSince());
    }

    @Test
    void theSettingsScreensPagesChangeTheSettingsAndResetRestoresThem() {
        // The UHC category page lists SWORD.
        game.run("/welmebex settings", "tick").click("UHC");
        assertTrue(game.shows("SWORD"), game.printedSince().toString());
        game.click("Social").click("Clan Tags");
        assertFalse(LegacyConfig.get().clanTags);
        // On the Alerts page, clicking toast changes the presence style to chat.
        game.click("Alerts").click("toast");
        assertEquals("chat", LegacyConfig.get().notificationPresenceStyle);
        game.click("RESET");
        // Reset restores clan tags and the uhc category, which is the default that status reports
        // after a reset.
        assertTrue(LegacyConfig.get().clanTags && "uhc".equals(LegacyConfig.get().effectiveCategory()));
        game.click("DONE");
        // DONE closes the screen.
        assertEquals("[screen] none", game.screen().get(0));
    }

    @Test
    void aSliderBelowTheVisiblePartOfTheListTakesNoClick() {
        // The click at 300,237 lands on a slider outside the list's visible part, so the nametag
        // distance keeps its default of 0.0.
        game.run("/welmebex settings", "tick").click("Nametag").run("click 300 237");
        assertEquals(0.0, LegacyConfig.get().nametagDistance);
    }

    @Test
    void aBrokenFileIsSetAsideAndAValidOneIsLoadedInItsCleanForm() throws IOException {
        // Only status, reload and reset are taken; an extra word gets the usage line.
        says("/welmebex settings status now", "/welmebex settings status|reload|reset");
        // A truncated object, so reloading fails to parse it.
        Files.writeString(file(), "{\"nametag\": ", StandardCharsets.UTF_8);
        String recovered = game.run("/welmebex settings reload").chat().get(0);
        // The broken file is kept under a name with an eight-digit date and a six-digit time, and
        // defaults are loaded.
        assertTrue(recovered.matches("\\[chat] \\[WelmeBex] Invalid config; defaults loaded\\. Backup: welmebex-legacy\\.json\\.broken\\.\\d{8}-\\d{6}\\."),
                recovered);
        // The backup name is cut from the reply, without its final period, and must exist next to
        // the config file.
        assertTrue(Files.exists(file().resolveSibling(recovered.substring(recovered.indexOf("welmebex-legacy.json.broken"), recovered.length() - 1))));
        // The category is misspelt, the distance is above the 5.0 limit, and auto-kit is off.
        Files.writeString(file(), "{\"selectedCategory\": \"nethop\", \"nametagDistance\": 9, \"autoKit\": false}", StandardCharsets.UTF_8);
        says("/welmebex settings reload", "Config reloaded.");
        // The category is read as nethpot, and auto-kit stays off.
        says("/welmebex settings status", "Config loaded | Category: nethpot | Tablist: on | Nametag: on | Auto-Kit: off");
        // The loaded values are written back, so 9 is stored clamped to 5.0.
        assertTrue(Files.readString(file()).contains("\"nametagDistance\": 5.0"));
        says("/welmebex settings reset", "Config reset to defaults.");
        says("/welmebex settings status", "Config loaded | Category: uhc | Tablist: on | Nametag: on | Auto-Kit: on");
    }

    @Test
    void discordPresenceIsSentToTheDiscordClientAndClearedWhenSwitchedOff() throws IOException {
        // Without an application id, activity is on but cannot start.
        says("/welmebex settings discord status", "Discord activity: on | Status: missing Discord application id");
        Path folder = Files.createDirectories(file().resolveSibling("ipc"));
        // The temp directory is pointed at the new folder, where the IPC server listens on
        // discord-ipc-0.
        System.setProperty("java.io.tmpdir", folder.toString());
        DiscordIpcServer discord = DiscordIpcServer.start(folder.resolve("discord-ipc-0"));
        try {
            // Adds the application id so the client can connect once the file is reloaded.
            Files.writeString(file(), "{\"discordApplicationId\": \"123456789012345678\"}", StandardCharsets.UTF_8);
            game.run("/welmebex settings reload");
            says("/welmebex settings discord maybe", "/welmebex settings discord <on|off|toggle|status|refresh>");
            says("/welmebex settings discord refresh", "Discord activity refresh requested.");
            // The handshake and the first activity frame are both needed before checking.
            game.tickUntil(() -> discord.received().size() >= 2);
            // The first frame is the opcode 0 handshake carrying the application id.
            assertEquals("op=0 {\"v\":1,\"client_id\":\"123456789012345678\"}", discord.received().get(0));
            assertTrue(discord.received().get(1).contains("\"cmd\":\"SET_ACTIVITY\"")
                    && discord.received().get(1).contains("\"details\":\"Playing on localhost\",\"state\":\"Viewing Uhc rankings\""),
                    discord.received().toString());
            says("/welmebex settings discord status", "Discord activity: on | Status: active");
            says("/welmebex settings discord off", "Discord activity: off");
            // Switching off sends an activity of null, clearing it in Discord instead of just
            // stopping updates.
            game.tickUntil(() -> discord.received().stream().anyMatch(frame -> frame.contains("\"activity\":null")));
        } finally {
            // The IPC server is always stopped, even when an assertion fails.
            discord.stop();
        }
    }
}
