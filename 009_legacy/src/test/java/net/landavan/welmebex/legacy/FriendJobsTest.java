/*
 * Exercises friends and private messages between the signed-in Kestrel and Marlow_, who acts at
 * the backend through LegacyGame.marlow. All tests share one game and one friendship. After each
 * test, Marlow_ removes Kestrel and the game ticks until SocialManager holds no friends and no
 * requests, so leftovers cannot leak into the next test. Changes made at the server reach the
 * client only through its polling. Every such change is therefore waited for with tickUntil, never
 * asserted at once.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Friends and private messages, by command and on the social screen, with Marlow_ answering at the server. */
class FriendJobsTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @AfterEach
    void unfriend() {
        game.marlow("/api/social/friends", "{\"action\":\"remove\",\"player\":\"Kestrel\"}");
        game.run("key 1");
        game.tickUntil(() -> SocialManager.friendNames().isEmpty() && SocialManager.friendRequests().isEmpty());
    }

    @Test
    void aRequestTheOtherAcceptsMakesAFriendWithAnAlertAndIsListed() {
        // A name with '!' fails validation, and the whole usage line is printed.
        assertEquals(List.of("[chat] [WelmeBex] Use /welmebex friend list|add|accept|deny|remove|status [player]"),
                game.run("/welmebex friend add bad-name!").chat());
        // The request must reach the server before Marlow_ accepts it.
        game.run("/welmebex friend add Marlow_").tickUntil("Friend request sent to Marlow_.");
        game.marlow("/api/social/friends", "{\"action\":\"accept\",\"player\":\"Kestrel\"}");
        game.tickUntil(() -> SocialManager.friendNames().contains("Marlow_"));
        // The alert is two HUD lines, a title then a message. Only their endings are compared,
        // because each line carries more text in front.
        List<String> hud = game.run("hud").lines("[hud] ");
        assertTrue(hud.get(0).endsWith(" FRIEND ACCEPTED") && hud.get(1).endsWith(" Marlow_ accepted your request."), hud.toString());
        // tickUntil returns the matching line itself, which is compared whole here.
        assertEquals("[chat] [WelmeBex] Marlow_ - accepted", game.run("/welmebex friend list").tickUntil("Marlow_ - "));
    }

    @Test
    void aPrivateMessageIsShownAndTheReplyGoesToItsSender() {
        // With no earlier private message there is no one to reply to, so the reply fails at once.
        assertEquals(List.of("[chat] [WelmeBex] No recent private message to reply to."), game.run("/welmebex reply hi").chat());
        game.marlow("/api/social/chat", "{\"action\":\"pm\",\"player\":\"Kestrel\",\"message\":\"gg, rematch?\"}");
        game.run("tick").tickUntil("[chat] [WelmeBex] [PM] Marlow_: gg, rematch?");
        game.run("/welmebex reply sure, in 5").tickUntil("Message sent to Marlow_.");
        // Marlow_'s own poll, with an empty friends_hash, proves the reply reached him from
        // Kestrel with its text unchanged.
        JsonObject inbox = game.marlow("/api/social/poll", "{\"friends_hash\":\"\"}");
        assertTrue(inbox.get("messages").toString().contains("\"from_name\":\"Kestrel\",\"message\":\"sure, in 5\""), inbox.toString());
    }

    @Test
    void theSocialScreenAcceptsARequestAndMessagesTheNewFriend() {
        game.marlow("/api/social/friends", "{\"action\":\"add\",\"player\":\"Kestrel\"}");
        // The REQUESTS tab would be empty if opened before the incoming request had been polled.
        game.tickUntil(() -> !SocialManager.friendRequests().isEmpty());
        game.run("/welmebex social", "tick").click("REQUESTS");
        assertTrue(game.shows("Marlow_") && game.shows("INCOMING"), game.printedSince().toString());
        game.click("Accept").tickUntil("You are now friends with Marlow_.");
        game.tickUntil(() -> SocialManager.friendNames().contains("Marlow_"));
        // Opens the FRIENDS tab, picks Marlow_, focuses the message field, types and sends, each
        // click on the screen left by the one before.
        game.click("FRIENDS").click("Marlow_").click("Quick message...").run("type see you there").click("Send");
        game.tickUntil("Message sent to Marlow_.");
    }

    @Test
    void theSocialScreensAddFieldSendsARequestAndJumpJoinsTheFriendsServer() {
        game.run("/welmebex social", "tick").click("Add friend...").run("type Marlow_").click("Add");
        game.tickUntil("Friend request sent to Marlow_.");
        game.marlow("/api/social/friends", "{\"action\":\"accept\",\"player\":\"Kestrel\"}");
        // Marlow_ reports himself online on a server, which the game should learn once it has
        // fetched the friend list again.
        game.marlow("/api/social/presence", "{\"action\":\"online\",\"server\":\"play.example.net\"}");
        // The friends setting is switched off and on again. The wait then needs SocialManager to
        // have both the server and the friendship.
        game.run("/welmebex settings friends off", "/welmebex settings friends on");
        game.tickUntil(() -> "play.example.net".equals(SocialManager.friendServer("Marlow_"))
                && SocialManager.friendNames().contains("Marlow_"));
        game.run("/welmebex social", "tick");
        assertTrue(game.shows("play.example.net"), game.printedSince().toString());
        // Jump connects to the friend's server exactly as reported, with no port added.
        assertEquals(List.of("[host] connecting to play.example.net"), game.click("Jump").printedSince());
    }
}
