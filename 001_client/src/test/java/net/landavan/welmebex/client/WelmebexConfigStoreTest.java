/*
 * Runs WelmebexConfigStore.load on welmebex.json in fresh temporary directories, for a missing
 * file, an older version and unreadable content, and checks the returned LoadResult as well as
 * what ends up on disk.
 */
package net.landavan.welmebex.client;

import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.config.WelmebexConfigStore;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelmebexConfigStoreTest {
    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws Exception {
        Path file = Files.createTempDirectory("config").resolve("welmebex.json");
        WelmebexConfigStore.LoadResult result = new WelmebexConfigStore(file).load();
        // Writing defaults for a missing file counts as neither migration nor recovery, and no
        // backup is made.
        assertFalse(result.migratedOrRecovered());
        assertNull(result.brokenBackupPath());
        assertTrue(Files.readString(file).contains("\"config_version\": " + WelmebexConfigData.CURRENT_VERSION));
    }

    @Test
    void anOldFileIsMigratedAndItsValuesCleaned() throws Exception {
        Path file = Files.createTempDirectory("config").resolve("welmebex.json");
        // Version 2 with an address ending in a slash, a distance above the 5.0 cap, a padded
        // capitalised category and Discord activity off.
        Files.writeString(file, "{\"config_version\": 2, \"api_base_url\": \"http://127.0.0.1:9/\", \"nametag_distance\": 9,"
                + " \"selected_category\": \" Sword \", \"discord_activity\": {\"enabled\": false}}");
        WelmebexConfigStore.LoadResult result = new WelmebexConfigStore(file).load();
        WelmebexConfigData data = result.data();
        assertTrue(result.migratedOrRecovered());
        // Loading turns Discord activity on, drops the trailing slash, clamps 9 to 5.0 and trims
        // and lowercases the category, then saves the file at the current version.
        assertTrue(data.discord_activity.enabled);
        assertEquals("http://127.0.0.1:9", data.api_base_url);
        assertEquals(5.0D, data.nametag_distance);
        assertEquals("sword", data.selected_category);
        assertTrue(Files.readString(file).contains("\"config_version\": " + WelmebexConfigData.CURRENT_VERSION));
    }

    @Test
    void aBrokenOrEmptyFileIsMovedAsideAndTheDefaultsTakeItsPlace() throws Exception {
        Path file = Files.createTempDirectory("config").resolve("welmebex.json");
        // Truncated JSON and an empty file are both treated as broken.
        for (String broken : new String[] {"{\"tablist_enabled\": fals", ""}) {
            Files.writeString(file, broken);
            WelmebexConfigStore.LoadResult result = new WelmebexConfigStore(file).load();
            assertTrue(result.migratedOrRecovered());
            // The backup holds the exact broken text and is named with an eight-digit and a
            // six-digit stamp.
            assertEquals(broken, Files.readString(result.brokenBackupPath()));
            assertTrue(result.brokenBackupPath().getFileName().toString().matches("welmebex\\.json\\.broken\\.\\d{8}-\\d{6}"));
            assertTrue(result.data().tablist_enabled);
            assertTrue(Files.readString(file).contains("\"tablist_enabled\": true"));
            // Deleting the backup leaves only the config file for the next case.
            Files.delete(result.brokenBackupPath());
        }
    }
}
