/*
 * Runs duel flows on the shared signed-in game, with Marlow_ acting at the backend through
 * LegacyGame.marlow using his own token. Invites travel through the backend asynchronously, so
 * every step waits with tickUntil for the line that proves the previous one landed. After each
 * test the game presses key 1 twice and joins again, and the next test starts from that.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Duels with another player (Marlow_, at the server): commands, rematch, the invite strip and inbox screen. */
class DuelJobsTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @AfterEach
    void back() {
        game.run("key 1", "key 1", "join");
    }

    /**
     * Reads Marlow_'s challenges and answers the first incoming one by its invite_id. This needs
     * at least one pending invite, or get(0) throws.
     */
    private static void marlowAnswers(boolean accept) {
        String id = game.marlow("/api/matchmaking/challenges", "{}").getAsJsonArray("incoming").get(0)
                .getAsJsonObject().get("invite_id").getAsString();
        game.marlow("/api/matchmaking/challenge/respond", "{\"invite_id\":\"" + id + "\",\"accept\":" + accept + "}");
    }

    @Test
    void aDuelTheOtherAcceptsConnectsAndARematchHeDeclinesEnds() {
        // The kit "all" is not accepted for a duel, so only the usage line is printed.
        assertEquals(List.of("[chat] [WelmeBex] Use /welmebex duel <player> <kit>."), game.run("/welmebex duel Marlow_ all").chat());
        game.run("/welmebex duel Marlow_ Axe");
        // Marlow_ can only answer once the invitation exists at the server, hence the wait before
        // answering.
        game.tickUntil("Duel invitation sent to Marlow_");
        marlowAnswers(true);
        game.tickUntil("[server] payload welmebex:match");
        // rematch needs no arguments; it sends a new invitation to the last opponent, Marlow_
        // again.
        game.run("/welmebex rematch");
        game.tickUntil("Duel invitation sent to Marlow_");
        marlowAnswers(false);
        game.tickUntil("[chat] [WelmeBex] Duel declined.");
    }

    @Test
    void anIncomingDuelIsListedAndDeclinedByCommand() {
        // Marlow_ challenges Kestrel directly. The invite_id in his reply is what the list must
        // print and what decline takes.
        JsonObject sent = game.marlow("/api/matchmaking/challenge", "{\"target\":\"Kestrel\",\"gamemode\":\"pot\"}");
        String id = sent.get("invite_id").getAsString();
        game.run("/welmebex duel list");
        game.tickUntil("[chat] [WelmeBex] incoming: Marlow_ (pot) ID " + id);
        // A malformed id is refused at once, before anything is sent.
        assertEquals(List.of("[chat] [WelmeBex] Invalid duel invitation ID."), game.run("/welmebex duel decline 12ab").chat());
        game.run("/welmebex duel decline " + id);
        game.tickUntil("[chat] [WelmeBex] Duel invitation declined.");
    }

    @Test
    void theQueueScreensInviteStripOpensTheInboxWhoseAcceptStartsTheMatch() {
        game.marlow("/api/matchmaking/challenge", "{\"target\":\"Kestrel\",\"gamemode\":\"sword\"}");
        game.run("/welmebex queue", "tick");
        // The queue screen picks up the invite while ticking. "Lis..." is the strip's label as
        // drawn, cut short.
        game.tickUntil(() -> game.shows("Duel invite: Marlow_ (sword)"));
        game.click("Lis...");
        game.tickUntil(() -> game.shows("Marlow_"));
        game.click("Accept");
        game.tickUntil("[server] payload welmebex:match");
    }
}
