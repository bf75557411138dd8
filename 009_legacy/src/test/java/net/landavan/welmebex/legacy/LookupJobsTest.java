/*
 * Checks profile lookups of the shared signed-in game against the backend's seeded players. It
 * covers the chat badge, /tierlist, the lookup screen's source tabs, compare, history and matches,
 * and the top-50 board. Screens fill in after fetching, so each test waits with tickUntil on a
 * line the screen draws before clicking on. Each test ends with four presses of key 1, which the
 * next test starts from.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Profile lookup in chat and on its screens (tabs, compare, history, matches), the tier list and the leaderboard. */
class LookupJobsTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @AfterEach
    void back() {
        game.run("key 1", "key 1", "key 1", "key 1");
    }

    @Test
    void aLookupInChatShowsTheBadgeOfTheCategory() {
        // An invalid name is refused before any request.
        assertEquals(List.of("[chat] [WelmeBex] Invalid player name."), game.run("/welmebex lookup bad-name!").chat());
        game.run("/elocategory sword", "/welmebex lookup Kestrel chat");
        // Formatting codes, a '§' and the character after it, and private-use glyphs are stripped.
        // What remains must end with the tier text for the chosen "sword" category.
        assertTrue(game.tickUntil("[chat] [WelmeBex] Kestrel ").replaceAll("\u00a7.|[\uE000-\uF8FF]", "").endsWith(" HT2  HT2]"));
        assertEquals(List.of("[chat] [WelmeBex] Profile cache cleared."), game.run("/welmebex clearcache").chat());
    }

    @Test
    void theTierListPrintsEachModeOfTheNamedPlayer() {
        assertEquals(List.of("[chat] [WelmeBex] /tierlist <player>"), game.run("/tierlist").chat());
        game.run("/tierlist marlow_");
        // Waiting for the "pot" line, the last one, guarantees the whole reply has been printed
        // before chat() reads every line since the run.
        game.tickUntil("[chat] [WelmeBex] pot ");
        List<String> lines = game.chat().stream().map(l -> l.replaceAll("\u00a7.|[\uE000-\uF8FF]", "")).toList();
        // The header uses the server's spelling "Marlow_", although the request was typed as
        // "marlow_".
        assertEquals(List.of("[chat] [WelmeBex] Loading tierlist for marlow_...", "[chat] [WelmeBex] Tierlist for Marlow_:",
                "[chat] [WelmeBex] sword [  LT2  LT2]", "[chat] [WelmeBex] pot [  Placement  HT3]"), lines);
    }

    @Test
    void eachSourceTabOfTheLookupScreenShowsTheTiersOfTheSourceItNames() {
        // A bare name after the command is a direct lookup, the same as "lookup Kestrel".
        game.run("/welmebex Kestrel", "tick");
        game.tickUntil(() -> game.shows("Best: H2 in sword"));
        // "SUB..." is the tab label as drawn, cut short. That source holds no tiers, while MCPVP
        // and PVPHQ each show a mode line.
        game.click("SUB...");
        assertTrue(game.shows("No tiers in SUBTIERS"), game.printedSince().toString());
        game.click("MCPVP");
        assertTrue(game.screen().stream().anyMatch(l -> l.contains(" nethpot [")), game.printedSince().toString());
        game.click("PVPHQ");
        assertTrue(game.screen().stream().anyMatch(l -> l.contains(" crystal [")), game.printedSince().toString());
    }

    @Test
    void compareHistoryAndMatchesFollowFromTheLookedUpPlayer() {
        game.run("/welmebex lookup Kestrel", "tick");
        game.tickUntil(() -> game.shows("Best: H2 in sword"));
        // The second name is typed into the compare field, and the head-to-head then reads three
        // wins to one with no ties.
        game.click("Compare").click("Second player name...").run("type Marlow_", "key 28");
        game.tickUntil(() -> game.shows("3  :  1  (0 tied)"));
        game.click("Back").click("Full History");
        game.tickUntil(() -> game.shows("CRYSTAL / PVPHQ (1/2)"));
        // ">" pages the history from entry 1 of 2 to entry 2 of 2.
        game.click(">");
        assertTrue(game.shows("SWORD / MCTIERS (2/2)"), game.printedSince().toString());
        game.click("Matches");
        game.tickUntil(() -> game.shows("crystal ranked - New York"));
        // Clicking an opponent listed under Matches looks that player up in turn.
        game.click("VossPvP");
        game.tickUntil(() -> game.shows("Best: H1 in cr..."));
    }

    @Test
    void theLeaderboardListsTheTopPlayersOfAKitAndLooksOneUp() {
        game.run("/welmebex lookup", "tick").click("Top 50 Board");
        // The board first shows one kit's top entry; clicking SWORD switches to that kit's list.
        game.tickUntil(() -> game.shows("2105 ELO  98W/33L"));
        game.click("SWORD");
        game.tickUntil(() -> game.shows("1742 ELO  39W/19L"));
        game.click("Marlow_");
        // Clicking a name on the board opens that player's lookup, and either of the two best
        // lines is accepted.
        game.tickUntil(() -> game.shows("Best: L2 in sword") || game.shows("Best: H3 in pot"));
    }
}
