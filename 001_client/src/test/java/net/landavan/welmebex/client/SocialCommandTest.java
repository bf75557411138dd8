package net.landavan.welmebex.client;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SocialCommandTest {
    @Test
    void linkSignsInWithTheSessionAndPrintsTheCodeAndItsPage() throws Exception {
        ClientGame game = ClientGame.start().run("/welmebex link");
        String line = game.await("[Open Link]");
        assertTrue(line.matches(".*Code [0-9A-F]{4}(-[0-9A-F]{4}){3}: \\[Open Link] "
                + game.backend.baseUrl().replace(".", "\\.") + "/api/auth/link-login"), line);
        String auth = Files.readString(game.configDir.resolve("welmebex-auth.json"));
        assertTrue(auth.contains("\"auth_method\": \"minecraft_session\"") && auth.contains("emt_"), auth);
    }

    @Test
    void friendsAddListAndStatusFollowTheOtherSide() throws Exception {
        ClientGame game = ClientGame.start();
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        game.run("/welmebex friends add Kestrel").await("Friends action completed: add");
        game.call(kestrel, "/api/social/friends", "{\"action\":\"accept\",\"player\":\"Player\"}");
        game.run("/welmebex friends list").await("Kestrel  accepted / outgoing");
        assertTrue(FriendMarkerManager.isFriend(UUID.fromString(ClientGame.KESTREL)));
        game.run("/welmebex friends status").await("Kestrel  online");
        game.run("/welmebex friends add Nobody").await("Player Nobody not found.");
    }

    @Test
    void aPrivateMessageReachesTheOtherPlayerAndAReplyNeedsASender() throws Exception {
        ClientGame game = ClientGame.start();
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        game.run("/welmebex msg Kestrel gg, rematch?").await("PM delivered to Kestrel");
        String inbox = game.call(kestrel, "/api/social/chat", "{\"action\":\"poll\"}").toString();
        assertTrue(inbox.contains("\"from_name\":\"Player\",\"message\":\"gg, rematch?\""), inbox);
        game.run("/welmebex reply thanks").await("No PM sender to reply to in this session.");
    }

    @Test
    void aClanIsMadeManagedAndLeft() throws Exception {
        ClientGame game = ClientGame.start();
        String kestrel = game.signIn("Kestrel", ClientGame.KESTREL);
        game.run("/welmebex clan create PLY Players").await("[PLY] Players · 1 members");
        game.run("/welmebex clan invite Nobody").await("Player Nobody not found.");
        game.run("/welmebex clan invite Kestrel").await("Clan action completed: invite");
        game.call(kestrel, "/api/social/clan", "{\"action\":\"accept\",\"tag\":\"PLY\"}");
        game.run("/welmebex clan members").await("Kestrel  member / active");
        game.run("/welmebex clan role Kestrel commander").await("Role updated: commander");
        game.run("/welmebex clan enemy add VossPvP 3h").await("Relation updated: VossPvP");
        game.run("/welmebex clan enemy list").await("enemy VossPvP until ");
        game.run("/welmebex clan chat push mid").await("Clan chat delivered to 1 online member(s).");
        game.run("/welmebex clan leave").await("Transfer ownership or kick the other members first.");
        game.run("/welmebex clan kick Kestrel").await("Clan action completed: kick");
        game.run("/welmebex clan leave").await("Clan action completed: leave");
    }
}
