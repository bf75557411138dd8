/*
 * Drives the hotkeys, the category commands and auto kit on one shared signed-in game. The hotkey
 * test assigns a player object for Marlow_ to a client field, which the lookup key reads as the
 * aimed player. The auto kit test gives items and leaves the detected category "sword" in the
 * config. The category test ends by clearing its manual choice, so it does not override detection.
 */
package net.landavan.welmebex.legacy;

import com.mojang.authlib.GameProfile;
import net.minecraft.class_1600;
import net.minecraft.class_988;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hotkeys, the category commands and auto kit, which sets the category from the inventory. */
class KeysAndKitJobsTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    /**
     * Presses key 1 first, then the named hotkey, then ticks once. It returns the first screen
     * line, which names the open screen's class.
     */
    private static String opened(String key) {
        game.run("key 1", "press " + key, "tick");
        return game.screen().get(0);
    }

    @Test
    void eachHotkeyOpensItsScreenWithNoScreenOpenAndTheLookupKeyLooksUpTheAimedPlayer() {
        class_1600 client = class_1600.method_2965();
        client.field_7630 = new class_988(client.field_3803, new GameProfile(UUID.fromString("3be96f21-0876-4fd9-bc06-6870c284cfa0"), "Marlow_"));
        assertEquals("[screen] LookupScreen", opened("lookup"));
        assertTrue(game.shows("Marlow_"), game.printedSince().toString());
        assertEquals("[screen] QueueScreen", opened("queue"));
        // Pressing the friends key while the queue screen is open leaves that screen in place;
        // hotkeys open screens only with none open.
        game.run("press friends", "tick");
        assertEquals("[screen] QueueScreen", game.screen().get(0));
        assertEquals("[screen] SocialScreen", opened("friends"));
        assertEquals("[screen] SocialScreen", opened("clan"));
        assertEquals("[screen] LegacySettingsScreen", opened("settings"));
        // The rematch key with no earlier duel only prints a chat line.
        assertEquals(List.of("[chat] [WelmeBex] No previous duel available."), game.run("key 1", "press rematch", "tick").chat());
    }

    @Test
    void theCategoryCommandsSetShowAndClearTheManualCategory() {
        // An unknown category prints every option plus "clear".
        assertEquals(List.of("[chat] [WelmeBex] Unknown category. Options: [uhc, sword, pot, nethpot, smp, axe, mace, crystal, bow, "
                + "vanilla, shield, speed, dia_smp], clear"), game.run("/elocategory swrd").chat());
        // "Neth_Pot" is normalised to "nethpot" and marked manual. The settings form reads back
        // the same value.
        assertEquals(List.of("[chat] [WelmeBex] Category: nethpot (manual)"), game.run("/welmebex category Neth_Pot").chat());
        assertEquals(List.of("[chat] [WelmeBex] Category: nethpot (manual)"), game.run("/welmebex settings category").chat());
        // "off" drops the manual choice, so the category is then reported as coming from auto
        // detection or the fallback.
        assertTrue(game.run("/elocategory off").chat().get(0).endsWith(" (auto/fallback)"), game.printedSince().toString());
    }

    @Test
    void autoKitTakesTheCategoryFromTheInventoryAndTheQueueUsesIt() {
        // An unknown autokit subcommand prints its usage.
        assertEquals(List.of("[chat] [WelmeBex] /welmebex settings autokit <on|off|toggle|status|fallback <category>>"),
                game.run("/welmebex settings autokit maybe").chat());
        // A diamond sword and full diamond armour make auto kit detect "sword" on a later tick.
        // The fallback stays "uhc".
        game.run("give diamond_sword", "give diamond_helmet", "give diamond_chestplate", "give diamond_leggings", "give diamond_boots");
        game.tickUntil(() -> "sword".equals(LegacyConfig.get().lastAutoKit));
        assertEquals(List.of("[chat] [WelmeBex] Auto-Kit: on | Detected: sword | Current: sword | Fallback: uhc"),
                game.run("/welmebex settings autokit status").chat());
        // Joining the queue uses the detected category, and leaving afterwards keeps the queue
        // from carrying into other tests.
        game.run("/welmebex queue join");
        game.tickUntil("Searching: sword unranked");
        game.run("/welmebex queue leave");
    }
}
