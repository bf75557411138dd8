/*
 * Checks how the shared signed-in game handles the backend's events. The live one is announced in
 * chat, and /eventjoin connects only when the named event is live. The queue screen's EVENTS tab
 * counts live events and joins one. Each test ends with key 1 and a rejoin.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's events: the live one is announced in chat and joined by command or from the queue screen's tab. */
class EventJobsTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @AfterEach
    void back() {
        game.run("key 1", "join");
    }

    @Test
    void theLiveEventIsAnnouncedAndJoinedByCommand() {
        // all() is used instead of the lines since the last run, because the announcement was
        // printed during sign-in.
        assertTrue(game.all().contains("[chat] [WelmeBex Event] Summer Sword Cup [Join Event] - The Summer Sword Cup is live!"),
                game.all().toString());
        assertEquals(List.of("[chat] [WelmeBex] This event is not live right now."), game.run("/eventjoin crystal-night").chat());
        // printedSince keeps print order, so the connect line to localhost:25568 must come before
        // the chat confirmation.
        assertEquals(List.of("[host] connecting to localhost:25568", "[chat] [WelmeBex] Joining WelmeBex event..."),
                game.run("/eventjoin summer-cup").printedSince());
    }

    @Test
    void theQueueScreensEventsTabListsTheEventsAndJoinsTheLiveOne() {
        game.run("/welmebex queue", "tick").click("EVENTS");
        assertTrue(game.shows("1 live now") && game.shows("Crystal Night"), game.printedSince().toString());
        game.click("Join");
        // Joining from the screen prints only the connect line, with no chat confirmation.
        assertEquals(List.of("[host] connecting to localhost:25568"), game.printedSince());
    }
}
