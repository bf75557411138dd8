/*
 * Drives the /welmebex link, friends, msg, reply and clan commands against the test backend.
 * Kestrel's side is acted out by posting straight to the backend's social API with his own token,
 * between the local player's commands. Each step waits for the chat line of the one before,
 * because later replies depend on the server state the earlier steps left.
 */
package net.landavan.welmebex.client;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SocialCommandTest {
    @Test
    void linkSignsInWithTheSessionAndPrintsTheCodeAndItsPage() throws Exception {
        ClientGame game = ClientGame.start().run("/welmebex link");
        String line = game.tickUntil("[Open Link]");
        // The code is four groups of four hex digits joined by dashes; baseUrl's dots are escaped
        // so they match only literal dots in the pattern.
        assertTrue(line.matches(".*Code [0-9A-F]{4}(-[0-9A-F]{4}){3}: \\[Open Link] "
                + game.backend.baseUrl().replace(".", "\\.") + "/api/auth/link-login"), line);
        String auth = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("welmebex-auth.json"));
        // Linking stores an auth record of method minecraft_session with an emt_ token in
        // welmebex-auth.json.
        assertTrue(auth.contains("\"auth_method\": \"minecraft_session\"") && auth.contains("emt_"), auth);
    }

    @Test
    void friendsAddListAndStatusFollowTheOtherSide() throws Exception {
        ClientGame game = ClientGame.start();
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        game.run("/welmebex friends add Kestrel").tickUntil("Friends action completed: add");
        // Kestrel accepts the request from the local player, Player; the list then shows him
        // accepted and outgoing, and the friend marker knows his UUID.
        game.post("/api/social/friends", "{\"action\":\"accept\",\"player\":\"Player\",\"auth_token\":\"" + kestrel + "\"}");
        game.run("/welmebex friends list").tickUntil("Kestrel  accepted / outgoing");
        assertTrue(FriendMarkerManager.isFriend(UUID.fromString(ClientGame.KESTREL)));
        game.run("/welmebex friends status").tickUntil("Kestrel  online");
        game.run("/welmebex friends add Nobody").tickUntil("Player Nobody not found.");
    }

    @Test
    void aPrivateMessageReachesTheOtherPlayerAndIsRepliedTo() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // Before any PM has arrived, reply has no one to answer.
        game.run("/welmebex reply thanks").tickUntil("No PM sender to reply to in this session.");
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        game.run("/welmebex msg Kestrel gg, rematch?").tickUntil("PM delivered to Kestrel");
        // Kestrel's poll returns the message with the local player as sender.
        String inbox = game.post("/api/social/chat", "{\"action\":\"poll\",\"auth_token\":\"" + kestrel + "\"}").toString();
        assertTrue(inbox.contains("\"from_name\":\"Player\",\"message\":\"gg, rematch?\""), inbox);
        game.post("/api/social/chat", "{\"action\":\"pm\",\"player\":\"Player\",\"message\":\"sure\",\"auth_token\":\"" + kestrel + "\"}");
        // run with no command only lets the client tick until Kestrel's PM shows; reply then
        // answers him.
        game.run().tickUntil("[PM] Kestrel: sure");
        game.run("/welmebex reply in 5").tickUntil("PM delivered to Kestrel");
    }

    @Test
    void aClanIsMadeManagedAndLeft() throws Exception {
        ClientGame game = ClientGame.start();
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        // Create replies with the tag, the name and the member count.
        game.run("/welmebex clan create PLY Players").tickUntil("[PLY] Players · 1 members");
        game.run("/welmebex clan invite Nobody").tickUntil("Player Nobody not found.");
        game.run("/welmebex clan invite Kestrel").tickUntil("Clan action completed: invite");
        game.post("/api/social/clan", "{\"action\":\"accept\",\"tag\":\"PLY\",\"auth_token\":\"" + kestrel + "\"}");
        game.run("/welmebex clan members").tickUntil("Kestrel  member / active");
        game.run("/welmebex clan role Kestrel commander").tickUntil("Role updated: commander");
        // The 3h argument gives the enemy relation an end time, which the list shows after until.
        game.run("/welmebex clan enemy add VossPvP 3h").tickUntil("Relation updated: VossPvP");
        game.run("/welmebex clan enemy list").tickUntil("enemy VossPvP until ");
        game.run("/welmebex clan chat push mid").tickUntil("Clan chat delivered to 1 online member(s).");
        // The owner can't leave while Kestrel is still a member; after kicking him, leave
        // succeeds.
        game.run("/welmebex clan leave").tickUntil("Transfer ownership or kick the other members first.");
        game.run("/welmebex clan kick Kestrel").tickUntil("Clan action completed: kick");
        game.run("/welmebex clan leave").tickUntil("Clan action completed: leave");
    }
}
