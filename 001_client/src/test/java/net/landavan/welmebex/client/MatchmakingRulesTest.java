/*
 * Drives MatchmakingManager directly on a client that is signed in and in a world, then checks its
 * status message and queue flag. Some requests are answered by the server, so those checks poll
 * with tickUntil. Other outcomes arrive through a feedback or result callback; answer() and the
 * futures turn those into values, bounded by ten seconds. One check reads the server's own record
 * over HTTP to confirm that a cancel reached it.
 */
package net.landavan.welmebex.client;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The queue's state changes and the error paths of queueing, duels, FFA and server preferences. */
class MatchmakingRulesTest {
    @Test
    void theQueueChangesStateOnlyOnATicketAndEndedActionsClearOnTheNextJoin() throws Exception {
        ClientGame game = ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        // Neither an empty kit list nor the call below, whose two flags are both false, takes the
        // manager out of the ready state.
        manager.joinQueueModes(List.of(), true, false);
        manager.joinQueueModes(List.of("sword"), false, false);
        assertEquals("Ready to queue.", manager.getStatusMessage());

        manager.joinQueueModes(List.of("bogus"), true, false);
        // The unknown kit is refused by the server's reply, so the status is polled and not read
        // at once.
        game.tickUntil(() -> manager.getStatusMessage().equals("Unknown kit: bogus."));
        assertFalse(manager.isQueuing());

        manager.joinQueueModes(List.of("sword", "axe"), true, true);
        game.tickUntil(manager::isQueuing);
        // With both flags true, the status names both kits and both queues.
        assertEquals("Searching: Sword, Axe (unranked + ranked)...", manager.getStatusMessage());
        manager.joinQueueModes(List.of("pot"), true, false);
        // A second join while already queuing leaves the queued kits as they were.
        assertEquals("Sword, Axe", manager.getQueueKitText());

        manager.leaveQueue();
        assertEquals("Queue left.", manager.getStatusMessage());
        game.run("join");
        // Entering a world again clears the message of the ended action.
        assertEquals("Ready to queue.", manager.getStatusMessage());
    }

    @Test
    void leavingBeforeTheJoinIsAnsweredEndsOutOfTheQueue() throws Exception {
        ClientGame game = ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        manager.joinQueueModes(List.of("sword"), true, false);
        manager.leaveQueue();
        game.tickUntil(() -> !manager.getStatusMessage().startsWith("Joining"));
        assertEquals("Queue left.", manager.getStatusMessage());
        assertFalse(manager.isQueuing());
    }

    @Test
    void withoutATokenQueueingSignsInFirstAndAsksToTryAgain() throws Exception {
        ClientGame game = ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        // With no token the join first signs in, then asks the player to try again, without
        // queuing.
        WelmebexClientMod.getAuthTokenStore().clear();
        manager.joinQueueModes(List.of("sword"), true, false);
        game.tickUntil(() -> manager.getStatusMessage().equals("Signed in with WelmeBex, try again now."));
        assertFalse(manager.isQueuing());
        assertTrue(WelmebexClientMod.getAuthTokenStore().validToken().isPresent());
    }

    @Test
    void duelsReportUnknownPlayersGoneInvitesAndCancelledChallenges() throws Exception {
        ClientGame game = ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        assertEquals("Player Ghost not found.", answer(feedback -> manager.challenge("Ghost", "sword", feedback)));
        assertFalse(manager.isQueuing());
        // The invite id is one the server never issued, so the answer is that the invite is gone.
        assertEquals("The duel invite is gone.", answer(feedback -> manager.respondChallenge("0123", true, feedback)));

        // No feedback callback is passed here; the result is read from the status message instead.
        manager.challenge("Kestrel", "axe", null);
        game.tickUntil(() -> manager.getStatusMessage().startsWith("Waiting for Kestrel to accept... "));
        manager.leaveQueue();
        assertEquals("Duel invite canceled.", manager.getStatusMessage());
        // Kestrel's incoming list is empty after the cancel, which shows the cancel reached the
        // server and was not only shown locally.
        assertEquals(0, game.post("/api/matchmaking/challenges", "{\"auth_token\":\"" + game.signIn("Kestrel", ClientGame.KESTREL)
                + "\"}").getAsJsonArray("incoming").size());
    }

    @Test
    void ffaReportsAKitWithoutArena() throws Exception {
        ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        assertEquals("No FFA arena is open for mace.", answer(feedback -> manager.joinFfa("mace", feedback)));
    }

    @Test
    void serverPreferencesReportTheServersRefusal() throws Exception {
        ClientGame.inWorld();
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        CompletableFuture<MatchmakingManager.PrefsResult> unknown = new CompletableFuture<>();
        manager.setServerPref("moon", "normal", unknown::complete);
        assertEquals("Unknown server: moon.", unknown.get(10, TimeUnit.SECONDS).error());
        CompletableFuture<MatchmakingManager.PrefsResult> badMode = new CompletableFuture<>();
        // "off" is not one of the accepted modes, and the refused result carries no server list.
        manager.setServerPref("eu-central", "off", badMode::complete);
        MatchmakingManager.PrefsResult refused = badMode.get(10, TimeUnit.SECONDS);
        assertEquals("Mode must be normal, unfavored or disabled.", refused.error());
        assertTrue(refused.servers().isEmpty());
    }

    /**
     * Hands the action a callback that completes a future, then waits up to ten seconds for the
     * text it receives.
     */
    private static String answer(java.util.function.Consumer<java.util.function.Consumer<String>> action) throws Exception {
        CompletableFuture<String> told = new CompletableFuture<>();
        action.accept(told::complete);
        return told.get(10, TimeUnit.SECONDS);
    }
}
