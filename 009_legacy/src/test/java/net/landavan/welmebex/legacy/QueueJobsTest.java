/*
 * Drives one signed-in legacy game against the test server through each queue job: the chat
 * commands, the HUD line, the pause-menu button, the queue screen's kit grid, favourites and
 * server preferences. The game is signed in once and shared by every test. Each test sends
 * commands or clicks with run and click, waits with tickUntil for a printed line or a condition,
 * and then reads back chat, HUD or screen output. After each test the queue is left, key 1 is
 * pressed three times and the game joins again, so the next test starts outside the queue.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import net.minecraft.class_1600;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The queue, its HUD, the queue screen and its kit grid, favourites and server preferences, against the server. */
class QueueJobsTest {
    /**
     * Queue request for a second player, posted through marlow. Its one sword unranked mode
     * matches what the first test queues, so the server can pair the two players at once.
     */
    private static final String SWORD = "{\"gamemode\":\"sword\",\"ranked\":false,\"modes\":[{\"kit\":\"sword\",\"ranked\":false}],"
            + "\"mc_version\":\"1.8.9\"}";
    /**
     * Shared by all tests, so any queue or screen state a test leaves behind is seen by the next
     * test unless leave() clears it.
     */
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @AfterEach
    void leave() {
        // Each key 1 press steps back one screen: in the pause-menu test, one press goes from
        // QueueScreen to the screen beneath it. Three presses cover the deepest stack any test
        // opens.
        game.run("/welmebex queue leave", "key 1", "key 1", "key 1", "join");
    }

    @Test
    void theQueueCommandsJoinAndReportAndAMatchConnectsAndSendsItsPayload() {
        // An unknown subcommand gets the usage line instead of an error.
        assertEquals(List.of("[chat] [WelmeBex] /welmebex queue [join <kit> [ranked] | leave | status]"),
                game.run("/welmebex queue bogus").chat());
        // The kit is typed as Sword, but the status line reads sword, so the kit name is
        // lowercased before queueing.
        game.run("/welmebex queue join Sword");
        game.tickUntil("Searching: sword unranked");
        // A second join while queued is refused, even for a different kit.
        assertEquals(List.of("[chat] [WelmeBex] Already in queue."), game.run("/welmebex queue join axe").chat());
        assertEquals(List.of("[chat] [WelmeBex] Searching: sword unranked"), game.run("/welmebex queue status").chat());
        // The second player's join answers match_found straight away, since the client's entry is
        // already waiting.
        assertEquals("match_found", game.marlow("/api/v2/queue/join", SWORD).get("status").getAsString());
        game.tickUntil("[server] payload welmebex:match");
        // The printed output is passed as the failure message. It must show exactly one connect,
        // so the match is not connected twice.
        assertTrue(game.lines("[host] connecting to localhost:2556").size() == 1, game.printedSince().toString());
        assertEquals("Match found. Connecting...", QueueManager.status());
    }

    @Test
    void theQueueHudShowsTheTimeAndWhatIsQueuedWhileNoScreenIsOpen() {
        game.run("/welmebex queue join sword ranked");
        game.tickUntil("Searching: sword ranked");
        List<String> hud = game.run("hud").lines("[hud] ");
        // The first HUD line sits at 22,9 and shows a timer under ten seconds (0:0 plus one digit)
        // after two spaces.
        assertTrue(hud.get(0).matches("\\[hud] 22,9 IN QUEUE {2}0:0\\d"), hud.toString());
        assertEquals("[hud] 14,22 sword | Ranked", hud.get(1));
        // Opening the queue screen removes both HUD lines, because the HUD is only drawn while no
        // screen is open.
        assertEquals(List.of(), game.run("/welmebex queue", "tick", "hud").lines("[hud] "));
    }

    @Test
    void thePauseMenusQueueButtonShowsTheTimeQueuedAndOpensTheQueueScreenOverIt() {
        game.run("/welmebex queue join sword");
        game.tickUntil("Searching: sword unranked");
        game.run("menu pause");
        // The pause menu's queue button shows the same short timer at 4,26.
        assertTrue(game.screen().stream().anyMatch(l -> l.matches("\\[screen] 4,26 0:0\\d")), game.printedSince().toString());
        game.click("Q");
        assertEquals("[screen] QueueScreen", game.screen().get(0));
        // Key 1 on the queue screen goes back to the pause menu under it, which is the first
        // screen reported.
        assertEquals("[screen] class_385", game.run("key 1").screen().get(0));
    }

    @Test
    void theQueueScreenQueuesTheKitsAndModesPickedOnItsGrid() {
        game.run("/welmebex queue", "tick");
        // The counts read zero for unranked, ranked and FFA once the server's numbers have
        // arrived.
        game.tickUntil(() -> game.shows("U 0  |  R 0  |  FFA 0"));
        game.click("UNRANKED");
        // Unranked is the only mode selected, so switching it off is refused with a message.
        assertTrue(game.shows("Keep at least one mode."), game.printedSince().toString());
        // The default sword kit plus Axe makes two kits, and adding ranked gives each kit both
        // modes: 2 × 2 = 4 modes.
        game.click("Axe").click("RANKED").click("JOIN QUEUE");
        game.tickUntil("Searching: 4 modes");
        game.click("LEAVE QUEUE");
        assertEquals(List.of("[chat] [WelmeBex] Left queue."), game.chat());
    }

    @Test
    void theQueueScreenShowsTheServersKitsByCategoryAndKeepsTheCatalogOnDisk() throws IOException {
        game.run("/welmebex queue", "tick");
        // Crystal appears once the server's catalog has loaded into the grid.
        game.tickUntil(() -> game.shows("Crystal"));
        game.click("SURVIVAL");
        // The SURVIVAL category shows SMP and hides Crystal, so the grid lists one category at a
        // time.
        assertTrue(game.shows("SMP") && !game.shows("Crystal"), game.printedSince().toString());
        // The catalog fetched from the server is written to the kits file under the game
        // directory, not only held in memory.
        assertTrue(Files.readString(class_1600.method_2965().field_3762.toPath().resolve("config/welmebex-legacy-kits.json"))
                .contains("\"version\":\"2025.06.1\""));
    }

    @Test
    void aPinnedKitIsListedInFavouritesAndQueuedFromThere() {
        // Pin acts on the first kit in the grid, sword, which is what the Queue button later
        // joins.
        game.run("/welmebex queue", "tick").click("Pin").click("Favs");
        assertTrue(game.shows("Sword"), game.printedSince().toString());
        game.click("Queue");
        game.tickUntil("Searching: sword unranked");
        // The queue is left before unpinning, so the favourites list can be emptied.
        game.run("/welmebex queue leave").click("Favs").click("x", 1);
        assertTrue(game.shows("No favorites pinned yet."), game.printedSince().toString());
        // Unpinning also clears the saved favourites list, not just the screen.
        assertEquals(List.of(), LegacyConfig.get().menus.favoriteKits);
    }

    @Test
    void theServersScreenSetsAServerToBeUsedLast() {
        // The Servers page loads its list from the server, so the test waits for it.
        game.run("/welmebex queue", "tick").click("Servers");
        game.tickUntil(() -> game.shows("Frankfurt, DE  -  online"));
        game.click("LAST");
        // The preference is sent in the background, so the test keeps polling the server's list
        // with the session token. It stops once the first server's mode reads unfavored, which is
        // the mode LAST sets.
        game.tickUntil(() -> {
            JsonObject frankfurt = game.post("/api/v2/queue/servers",
                    "{\"action\":\"list\",\"auth_token\":\"" + SessionAuth.validToken() + "\"}").getAsJsonArray("servers").get(0).getAsJsonObject();
            return "unfavored".equals(frankfurt.get("mode").getAsString());
        });
    }
}
