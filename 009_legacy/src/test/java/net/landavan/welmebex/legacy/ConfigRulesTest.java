/*
 * Covers LegacyConfig.sanitize, and LegacyConfigStore.load on a missing path and on a path that is
 * a folder. It also covers the setting helpers in LegacyCommands and GlowSettings, and the alert
 * and glow-colour rules in LegacyNotifications and LegacyGlow. Every test makes its own
 * LegacyConfig and drives no running game. The store test works only inside a JUnit temporary
 * folder.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the settings file may hold, how the store treats a missing or unreadable file, and the setting rules. */
class ConfigRulesTest {
    @Test
    void sanitizingKeepsEveryValueInItsDomain() {
        LegacyConfig config = new LegacyConfig();
        config.mode = "NETHOP";
        config.selectedCategory = "golf";
        config.nametagDistance = Double.NaN;
        config.hitEffectsStyle = "Storm ";
        config.auraStyle = "neon";
        config.hitEffectsIntensity = 2.0;
        config.notificationToastSeconds = 30;
        config.notificationInviteStyle = "Chat";
        config.discordApplicationId = " 123456789012345678 ";
        config.menus.favoriteKits = Arrays.asList("sword", "SWORD", "all", "Bad Kit", "axe", "pot", "uhc", "smp", "mace", "bow");
        config.recentLookups = Arrays.asList("Marlow_", "marlow_", null, "bad-name");
        // sanitize rewrites each field in place; the assertions below trace every input above to
        // its stored result.
        config.sanitize();
        // The unknown category "golf" becomes null, and both mode and autoKitFallback come out as
        // the normalised "nethpot".
        assertNull(config.selectedCategory);
        assertEquals("nethpot", config.autoKitFallback);
        assertEquals("nethpot", config.mode);
        // NaN resets to 0.0, "Storm " is trimmed and lowercased, the unknown aura "neon" becomes
        // "ember", and out-of-range values do not survive: intensity 2.0 ends at 1.0 and 30 toast
        // seconds at 15.
        assertEquals(0.0, config.nametagDistance);
        assertEquals("storm", config.hitEffectsStyle);
        assertEquals("ember", config.auraStyle);
        assertEquals(1.0, config.hitEffectsIntensity);
        assertEquals(15, config.notificationToastSeconds);
        assertEquals("toast", config.notificationInviteStyle);
        // The invite style "Chat" becomes "toast", and the application id keeps its digits with
        // the surrounding spaces trimmed.
        assertEquals("123456789012345678", config.discordApplicationId);
        // Of the ten kits, "SWORD" goes as a case-insensitive duplicate and "all" and "Bad Kit"
        // are dropped. That leaves seven, and only the first six are kept, so "bow" falls off.
        assertEquals(List.of("sword", "axe", "pot", "uhc", "smp", "mace"), config.menus.favoriteKits);
        // Recent lookups lose the case-insensitive duplicate, the null and the invalid name.
        assertEquals(List.of("Marlow_"), config.recentLookups);
    }

    @Test
    void theStoreWritesDefaultsForNoFileAndLeavesAnUnreadableOne(@TempDir Path folder) {
        // Neither the file nor its "config" folder exists, so load writes defaults: saved is true,
        // recovered is false, and the file now exists.
        File file = folder.resolve("config/welmebex-legacy.json").toFile();
        LegacyConfigStore.LoadResult fresh = new LegacyConfigStore(file).load();
        assertTrue(fresh.saved && !fresh.recovered && file.exists());
        // A folder in place of the file cannot be read. load reports readFailed, does not save
        // over it, and leaves it a folder.
        File unreadable = folder.resolve("folder.json").toFile();
        assertTrue(unreadable.mkdir());
        LegacyConfigStore.LoadResult failed = new LegacyConfigStore(unreadable).load();
        assertTrue(failed.readFailed && !failed.saved && unreadable.isDirectory());
    }

    @Test
    void theSettingCommandsRulesForClanTogglesSourcesDistanceAndGlow() {
        LegacyConfig config = new LegacyConfig();
        config.glow = false;
        config.glowAlly = false;
        // "ALL" is matched regardless of case and switches on both glows and clan tags together.
        assertTrue(LegacyCommands.applyClanToggle(config, "ALL"));
        assertTrue(config.glow && config.glowAlly && config.clanTags);
        config.nametagSources.mctiers = false;
        // The nametag and tablist mctiers sources differed before the toggle. Toggling writes one
        // value to both lists, so both end true.
        assertTrue(LegacyCommands.applySourceSetting(config, "MCTIERS", "toggle"));
        assertTrue(config.tablistSources.mctiers && config.nametagSources.mctiers);
        assertThrows(IllegalArgumentException.class, () -> LegacyCommands.applySourceSetting(config, "mctiers", "maybe"));
        // The colour name comes back lowercased, and the self glow mode is switched to "custom".
        assertEquals("green", LegacyCommands.applyClanSelfColor(config, "GREEN"));
        assertEquals("custom", config.glowSelfMode);
        // A negative distance is accepted, but NaN throws.
        assertEquals(-0.5, LegacyCommands.parseNametagDistance("-0.5"));
        assertThrows(IllegalArgumentException.class, () -> LegacyCommands.parseNametagDistance("NaN"));
        // A five-digit hex throws and leaves the ally colour at its default "#38bdf8". A six-digit
        // one is stored with a '#' in front and its case kept.
        assertThrows(IllegalArgumentException.class, () -> GlowSettings.apply(config, "/welmebex glow color ally 12345".split(" ")));
        assertEquals("#38bdf8", config.glowAllyColor);
        GlowSettings.apply(config, "/welmebex glow color self 00FF00".split(" "));
        assertEquals("#00FF00", config.glowSelfColor);
    }

    @Test
    void alertsFollowTheirSwitchAndStyleAndGlowFollowsTheRelation() {
        LegacyConfig config = new LegacyConfig();
        config.notificationPresenceStyle = "both";
        // With the defaults plus presence style "both", friend_offline and server_restart are off
        // and duel_declined is on.
        assertFalse(LegacyNotifications.enabled("friend_offline", config));
        assertTrue(LegacyNotifications.enabled("duel_declined", config));
        assertFalse(LegacyNotifications.enabled("server_restart", config));
        // clan_online takes the presence style "both", while match_found gets "toast".
        assertEquals("both", LegacyNotifications.styleFor("clan_online", config));
        assertEquals("toast", LegacyNotifications.styleFor("match_found", config));
        config.notificationToastSeconds = 1;
        // A toast time of one second is raised to 2,000 ms.
        assertEquals(2_000L, LegacyNotifications.toastDurationMs(config));
        // relationColor returns an RGB int or null. "#abcdef" parses to 0xABCDEF and the name
        // "blue" maps to 0x38BDF8. A false first or fourth switch gives null even with an enemy
        // colour set.
        assertEquals(0xABCDEF, LegacyGlow.relationColor("self_clan", true, true, true, true, "#abcdef", null, null));
        assertEquals(0x38BDF8, LegacyGlow.relationColor("ally_player", true, true, true, true, null, "blue", null));
        assertNull(LegacyGlow.relationColor("enemy_clan", true, true, true, false, null, null, "#ff0000"));
        assertNull(LegacyGlow.relationColor("enemy_clan", false, true, true, true, null, null, "#ff0000"));
    }
}
