/*
 * Drives matchmaking through the queue menu, opened with the y key, by clicking the labels the
 * screen prints. The client's view is checked against the server's own counts and lists, fetched
 * over HTTP. The other player, Kestrel, is signed in and acts through the server's routes using
 * queueKestrel or game.post. Connecting, joining a world and sending packets appear only as
 * printed lines, so each step waits for its line with tickUntil. The tests then read the ticket,
 * invite or setting out of those lines or the server's replies.
 */
package net.landavan.welmebex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static net.landavan.welmebex.client.ClientGame.KESTREL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The matchmaking jobs through the queue menu (opened with its hotkey), against the server stand-in. */
class MatchmakingTest {
    @Test
    void joiningTheQueueSearchesShowsTheHudAndLeavingEndsIt() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // The y key opens the queue menu; clicking the label starts the search for the sword kit.
        game.run("key y").click("JOIN  SWORD");
        game.tickUntil(() -> manager().isQueuing());
        assertTrue(has(game.screen(), "SEARCHING SWORD"));
        // The server's own count shows the one queued player, so the join reached it.
        assertEquals(1, counts(game).get("total").getAsInt());

        game.run("key escape");
        List<String> hud = game.hud();
        // has checks containment, so a timer reading such as "0:07" also passes.
        assertTrue(has(hud, "IN QUEUE  0:0") && has(hud, "Sword  |  Unranked"), hud.toString());

        game.run("key y").click("LEAVE QUEUE");
        assertFalse(manager().isQueuing());
        assertEquals("Queue left.", manager().getStatusMessage());
        // The server's count drops after the leave request is handled, so it is polled.
        game.tickUntil(() -> counts(game).get("total").getAsInt() == 0);
    }

    @Test
    void aSecondPlayerInTheQueueMakesTheMatchAndTheClientConnectsWithItsTicket() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key y").click("JOIN  SWORD");
        game.tickUntil(() -> manager().isQueuing());
        // Kestrel joins the same kit through the server, which gives it the two players it needs
        // for a match.
        queueKestrel(game, "sword");

        assertTrue(game.tickUntil("[game] connecting to localhost:").endsWith("(Match)"));
        // Entering the world is what makes the client send its ticket in the match packet read
        // below.
        game.run("join");
        assertTrue(has(game.hud(), "MATCH FOUND"));
        String sent = game.tickUntil("[server] packet welmebex:match: ");
        // The ticket text after ": " is split on dots: part 0 is base64url-encoded JSON with the
        // kit and players, and there must be exactly two parts.
        String[] ticket = sent.substring(sent.indexOf(": ") + 2).split("\\.");
        JsonObject match = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(ticket[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("sword", match.get("kit").getAsString());
        assertTrue(match.get("players").toString().contains(KESTREL), match.toString());
        assertEquals(2, ticket.length);
    }

    @Test
    void aDuelInviteIsAcceptedInTheMenuAndTheRematchKeyChallengesBack() throws Exception {
        ClientGame game = ClientGame.inWorld();
        String kestrel = game.signIn("Kestrel", KESTREL);
        // Kestrel challenges the name the test client plays under, and the menu then shows his
        // invite.
        game.post("/api/matchmaking/challenge", "{\"target\":\"Player\",\"gamemode\":\"axe\",\"auth_token\":\"" + kestrel + "\"}");
        game.run("key y");
        game.tickUntil(() -> has(game.screen(), "Kestrel challenges you: AXE"));
        game.click("ACCEPT");
        game.tickUntil("[game] connecting to localhost:");

        // Entering the world and pressing the rematch key sends a new challenge back to Kestrel.
        game.run("join", "key rematch");
        game.tickUntil(() -> manager().isChallenge());
        // The rematch is Kestrel's first incoming invite; its id is used to decline it.
        JsonObject invite = game.post("/api/matchmaking/challenges", "{\"auth_token\":\"" + kestrel + "\"}")
                .getAsJsonArray("incoming").get(0).getAsJsonObject();
        assertEquals("axe", invite.get("gamemode").getAsString());
        game.post("/api/matchmaking/challenge/respond", "{\"invite_id\":\"" + invite.get("invite_id").getAsString()
                + "\",\"accept\":false,\"auth_token\":\"" + kestrel + "\"}");
        // The decline reaches the client only through the server, so the status is polled.
        game.tickUntil(() -> "Kestrel declined your duel.".equals(manager().getStatusMessage()));
        assertFalse(manager().isQueuing());
    }

    @Test
    void ffaConnectsToTheArenaAndPlaysItsStepsAfterTheWorldSwitch() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key y").screen();
        game.click("FFA");
        game.tickUntil("[game] connecting to localhost:25567 (Match)");
        // Entering the world, ticking and entering again lets the arena steps run after the world
        // switch.
        game.run("join", "tick", "join");
        game.tickUntil("[server] command sent: /ffa join sword");
        game.tickUntil("[server] chat sent: Player joined the arena");
    }

    @Test
    void aServerCanBeDeactivatedFromTheServersMenu() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key y").click("SERVERS");
        game.tickUntil(() -> has(game.screen(), "Frankfurt"));
        game.click("DEACTIVATED");
        String token = WelmebexClientMod.getAuthTokenStore().validToken().orElseThrow();
        // Uses the client's own token to list its servers on the server. The test polls until the
        // first entry's mode reads "disabled".
        game.tickUntil(() -> game.post("/api/v2/queue/servers", "{\"action\":\"list\",\"auth_token\":\"" + token + "\"}")
                .getAsJsonArray("servers").get(0).getAsJsonObject().get("mode").getAsString().equals("disabled"));
    }

    private static MatchmakingManager manager() {
        return WelmebexClientMod.getMatchmakingManager();
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    private static JsonObject counts(ClientGame game) {
        return game.get("/api/v2/queue/counts");
    }

    /**
     * Signs Kestrel in afresh on each call and queues him unranked for the one kit given.
     */
    static void queueKestrel(ClientGame game, String kit) {
        game.post("/api/v2/queue/join", "{\"uuid\":\"" + KESTREL + "\",\"name\":\"Kestrel\",\"gamemode\":\"" + kit
                + "\",\"ranked\":false,\"modes\":[{\"kit\":\"" + kit + "\",\"ranked\":false}],\"auth_token\":\""
                + game.signIn("Kestrel", KESTREL) + "\"}");
    }
}
