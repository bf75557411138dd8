/*
 * Drives one signed-in LegacyGame through clan flows: chat commands, the clan screen, the social
 * screen's clan tab and the menu's invite prompt. Other players act straight on the server's
 * social endpoints through marlow and as, while the tested client only sees the results on later
 * ticks, which is why each action is followed by tickUntil. All tests share one static game, so
 * the cleanup after each test takes every player out of any clan before the next test starts.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clans by command, on the clan screen and on the social screen's clan tab, with Marlow_ and Tindra at the server. */
class ClanJobsTest {
    /**
     * Shared by every test and signed in once, so anything one test leaves behind is seen by the
     * next unless noClans clears it.
     */
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    /**
     * Every player these tests use leaves after each test, so tags such as KST, TND and ELO can be
     * created again; the leave requests are sent whether or not that player is in a clan.
     */
    @AfterEach
    void noClans() {
        game.run("key 1");
        game.marlow("/api/social/clan", "{\"action\":\"leave\"}");
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"leave\"}");
        // The signed-in player's leave is posted straight to the endpoint with the current session
        // token rather than run as a chat command.
        game.post("/api/social/clan", "{\"action\":\"leave\",\"auth_token\":\"" + SessionAuth.validToken() + "\"}");
    }

    /** Kestrel founds KST by command and Marlow_ joins it. */
    private static void foundKstWithMarlow() {
        game.run("/welmebex clan create KST Kestrel Squad").tickUntil("Clan [KST] created.");
        game.run("/welmebex clan invite Marlow_").tickUntil("Invited Marlow_ to [KST].");
        // Marlow_ accepts on the server side, so the clan then has two members; callers that read
        // the roster still have to tick until the client has fetched it.
        game.marlow("/api/social/clan", "{\"action\":\"accept\",\"tag\":\"KST\"}");
    }

    @Test
    void theClanCommandsFoundAClanManageItsMemberAndDisbandIt() {
        // Run before founding, this checks the not-in-a-clan reply, which also confirms that the
        // previous test's cleanup took effect.
        game.run("/welmebex clan status").tickUntil("[chat] [WelmeBex] You are not in a clan.");
        foundKstWithMarlow();
        // Waiting for exactly two chat lines lets the equality check below see both member lines
        // and nothing else, with the owner listed first.
        game.run("/welmebex clan members").tickUntil(() -> game.chat().size() == 2);
        assertEquals(List.of("[chat] [WelmeBex] Kestrel - clan_owner / active", "[chat] [WelmeBex] Marlow_ - member / active"), game.chat());
        // An unknown role name is refused at once, so the chat is read without ticking.
        assertEquals(List.of("[chat] [WelmeBex] Invalid clan action or arguments."), game.run("/welmebex clan role Marlow_ captain").chat());
        game.run("/welmebex clan role Marlow_ commander").tickUntil("[chat] [WelmeBex] Role updated: commander");
        game.run("/welmebex clan promote Marlow_").tickUntil("[chat] [WelmeBex] Marlow_ is now co_leader.");
        // The colour change is confirmed by the clan summary line, whose member count is 2 after
        // Marlow_ joined.
        game.run("/welmebex clan color #38bdf8").tickUntil("[chat] [WelmeBex] [KST] Kestrel Squad - 2 members");
        game.run("/welmebex clan kick Marlow_").tickUntil("[chat] [WelmeBex] Marlow_ was removed from [KST].");
        // With Marlow_ kicked the owner is alone, and leaving then disbands the clan.
        game.run("/welmebex clan leave").tickUntil("[chat] [WelmeBex] Clan [KST] disbanded.");
    }

    @Test
    void relationsAreSetListedAndRemovedByCommandAndClanChatGoesBothWays() {
        foundKstWithMarlow();
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"create\",\"tag\":\"TND\",\"name\":\"Tindra Crew\"}");
        game.run("/welmebex clan ally add TND").tickUntil("[chat] [WelmeBex] Relation updated: TND");
        // The enemy gets a 3h duration, which is why its listing below reads "until" a time
        // instead of permanent.
        game.run("/welmebex clan enemy add VossPvP 3h").tickUntil("Relation updated: VossPvP");
        game.run("/welmebex clan ally list").tickUntil("[chat] [WelmeBex] Clan Allies: ally TND (permanent)");
        // The until part is matched by a pattern because the time in it differs on each run.
        assertTrue(game.run("/welmebex clan relations").tickUntil("enemy")
                .matches("\\[chat] \\[WelmeBex] Clan Relations: enemy VossPvP \\(until .+\\)"), game.printedSince().toString());
        // Removal, 20 ticks and the listing run as one batch, so the list is read only after the
        // removal has had time to land.
        game.run("/welmebex clan enemy remove VossPvP", "tick 20", "/welmebex clan enemy list")
                .tickUntil("[chat] [WelmeBex] No clan enemies set.");
        // Marlow_ polls once before the message is sent; the delivery line then counts one online
        // member.
        game.marlow("/api/social/poll", "{}");
        game.run("/welmebex clan chat push mid").tickUntil("Clan message delivered to 1 online member(s).");
        assertTrue(game.marlow("/api/social/poll", "{}").toString().contains("\"message\":\"push mid\""));
        // Marlow_'s message reaches the client on a later tick and is shown in chat with the
        // [Clan] prefix.
        game.marlow("/api/social/chat", "{\"action\":\"clan\",\"message\":\"on my way\"}");
        game.run("tick").tickUntil("[chat] [WelmeBex] [Clan] Marlow_: on my way");
    }

    @Test
    void theSocialScreensClanTabListsTheRosterAndAMemberComingOnlineIsAlerted() {
        foundKstWithMarlow();
        // Going offline first lets the test watch the roster flip: the second member, Marlow_,
        // reads offline, then online after Marlow_ polls again.
        game.marlow("/api/social/presence", "{\"action\":\"offline\"}");
        game.run("/welmebex clan members");
        game.tickUntil(() -> SocialManager.clanRoster() != null && SocialManager.clanRoster().members.size() == 2
                && !SocialManager.clanRoster().members.get(1).online);
        game.marlow("/api/social/poll", "{}");
        game.run("/welmebex clan members");
        game.tickUntil(() -> SocialManager.clanRoster().members.get(1).online);
        // The alert takes two HUD lines, a heading and the player line, checked by how they end.
        List<String> hud = game.run("hud").lines("[hud] ");
        assertTrue(hud.get(0).endsWith(" CLAN MEMBER ONLINE") && hud.get(1).endsWith(" Marlow_ is now online"), hud.toString());
        // The tick after the command lets the social screen open before its CLAN tab is clicked.
        game.run("/welmebex social", "tick").click("CLAN");
        assertTrue(game.shows("Marlow_") && game.shows("MEMBER") && game.shows("CLAN_OWNER"), game.printedSince().toString());
        game.click("Kick", 1).tickUntil("Marlow_ was removed from [KST].");
    }

    @Test
    void theClanScreenFoundsAClanPromotesKicksSetsARelationAndDisbands() {
        // The invites tab's empty text is the sign that the clan screen has loaded.
        game.run("/welmebex clan gui", "tick").tickUntil(() -> game.shows("No pending clan invites."));
        // Input fields are found by their placeholder text, clicked, then filled with type.
        game.click("e.g. ELO").run("type KST").click("Clan display name...").run("type Kestrel Squad").click("Create Clan");
        game.tickUntil(() -> game.shows("[KST] Kestrel Squad (1 members)"));
        game.click("Invite player...").run("type Marlow_").click("Invite").tickUntil(() -> game.shows("INVITED"));
        game.marlow("/api/social/clan", "{\"action\":\"accept\",\"tag\":\"KST\"}");
        game.click("Refresh").tickUntil(() -> game.shows("(2 members)"));
        // The ^ button promotes Marlow_, whose shown role becomes RECRUITER.
        game.click("^").tickUntil(() -> game.shows("RECRUITER"));
        // Kick takes two clicks: the first only shows the five second prompt and the confirming
        // click is on Sure?.
        game.click("Kick");
        assertTrue(game.shows("Click again within 5 seconds to confirm."), game.printedSince().toString());
        game.click("Sure?").tickUntil(() -> game.shows("(1 members)"));
        game.click("RELATIONS").tickUntil(() -> game.shows("No clan relations yet.") && game.shows("Refresh"));
        // Type: Ally is clicked once before adding, and the relation that appears is ENEMY.
        game.click("Player name or clan tag...").run("type VossPvP").click("Type: Ally").click("Duration 3H").click("Add");
        game.tickUntil(() -> game.shows("ENEMY") && game.shows("VossPvP"));
        game.click("MANAGE").click("Disband Clan").click("Sure? Click again").tickUntil(() -> game.shows("Create Clan"));
    }

    @Test
    void theClanScreenDoesNotShowTheRelationsOfAClanItLeft() {
        game.run("/welmebex clan create KST Kestrel Squad").tickUntil("Clan [KST] created.");
        game.run("/welmebex clan enemy add VossPvP 3h").tickUntil("Relation updated: VossPvP");
        game.run("/welmebex clan gui", "tick").tickUntil(() -> game.shows("[KST] Kestrel Squad (1 members)"));
        game.click("RELATIONS").tickUntil(() -> game.shows("VossPvP"));
        // KST's relations are loaded before it is disbanded, and ELO is founded on the same open
        // screen, so the check below shows that the old entry does not carry over.
        game.click("MANAGE").click("Disband Clan").click("Sure? Click again").tickUntil(() -> game.shows("Create Clan") && game.shows("Refresh"));
        game.click("e.g. ELO").run("type ELO").click("Clan display name...").run("type Elo Crew").click("Create Clan");
        game.tickUntil(() -> game.shows("[ELO] Elo Crew (1 members)"));
        // Waiting for Refresh means the tab has finished loading before its empty text is checked.
        game.click("RELATIONS").tickUntil(() -> game.shows("Refresh"));
        assertTrue(game.shows("No clan relations yet."), game.printedSince().toString());
    }

    @Test
    void theClanScreenFindsAClanAndJoinsItFromItsInvite() {
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"create\",\"tag\":\"TND\",\"name\":\"Tindra Crew\"}");
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"invite\",\"player\":\"Kestrel\"}");
        game.run("/welmebex clan gui", "tick").tickUntil(() -> game.shows("1 pending invite(s)."));
        game.click("FIND").click("Search clan tag or name...").run("type NOPE").click("Search").tickUntil(() -> game.shows("No clan found for NOPE."));
        // The search box is clicked again by the text it now holds; lowercase tnd still finds the
        // TND clan.
        game.click("NOPE").run("key 14", "key 14", "key 14", "key 14", "type tnd").click("Search");
        game.tickUntil(() -> game.shows("Tindra Crew") && game.shows("CLAN_OWNER"));
        // Accepting the pending invite joins TND, which then has two members with Tindra.
        game.click("INVITES").click("Accept").tickUntil(() -> game.shows("[TND] Tindra Crew (2 members)"));
    }

    @Test
    void aClanInviteIsAPromptOnTheMenuAndDecliningItAnswersTheServer() {
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"create\",\"tag\":\"TND\",\"name\":\"Tindra Crew\"}");
        game.as("Tindra", LegacyGame.TINDRA, "/api/social/clan", "{\"action\":\"invite\",\"player\":\"Kestrel\"}");
        // The invite reaches the client only after ticks, and is then shown both as a HUD line and
        // as a prompt on the pause menu.
        game.tickUntil(() -> !SocialManager.clanInvites().isEmpty());
        assertTrue(game.run("hud").lines("[hud] ").toString().contains("CLAN INVITE"), game.printedSince().toString());
        game.run("menu pause");
        assertTrue(game.shows("[TND] from Tindra"), game.printedSince().toString());
        // Declining on the menu sends the answer to the server, and the test waits for the
        // confirmation line.
        game.click("Decline").tickUntil("Clan invite declined.");
    }
}
