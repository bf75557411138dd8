/*
 * Opens the mod's settings, lookup, friends and clan screens the way a player does, through the
 * ModMenu entry or the key commands, and drives them by clicking labels and typing. Screen lines
 * read as a position followed by the drawn text, which the slider test parses and has matches at
 * the line's end.
 */
package net.landavan.welmebex.client;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings, lookup, friends and clan screens, opened by ModMenu and the hotkeys and used by clicks and typing. */
class ScreensTest {
    @Test
    void theSettingsScreenFromModMenuSwitchesASettingOnClick() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // modmenu opens the settings screen through the host's ModMenu entry, and the host reports
        // the opened title.
        game.run("modmenu").tickUntil("[host] opened WelmeBex Settings");
        assertTrue(has(game.screen(), "Tablist badges"));
        // Clicking the ON label switches the tablist setting off; the Effects tab then shows the
        // hit effects option.
        game.click("ON");
        assertFalse(WelmebexClientMod.isTablistEnabled());
        game.click("Effects");
        assertTrue(has(game.screen(), "Hit effects"));
    }

    @Test
    void aSliderOfThePageLeftBehindTakesNoClick() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("modmenu").tickUntil("[host] opened WelmeBex Settings");
        double distance = WelmebexClientMod.getNametagDistance();
        // The second space-separated token of the slider's line is its x,y position.
        String[] at = game.screen().stream().filter(line -> line.endsWith(" Nametag distance")).findFirst()
                .orElseThrow().split(" ")[1].split(",");
        // Auto-Kit switches to another page, so the General page's slider must no longer react.
        game.click("Auto-Kit");
        // Where the General page drew its Nametag distance slider, near the track's right end.
        game.run("click " + (Integer.parseInt(at[0]) + 360) + " " + (Integer.parseInt(at[1]) + 24));
        // The distance is unchanged.
        assertEquals(distance, WelmebexClientMod.getNametagDistance());
    }

    @Test
    void theLookupScreenShowsThePlayersTiersPerSource() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key lookup").click("Search player name...").run("type Kestrel", "key enter");
        // Each category line lists every source's tier, and the rating where there is one,
        // separated by a dot.
        game.tickUntil(() -> has(game.screen(), "Sword:  WelmeBex HT2 1742  ·  MCTiers HT2"));
        assertTrue(has(game.screen(), "Crystal:  PvPHQ Diamond 1615"));
        // Clicking the name field and replacing its last letter with Q searches for a name with no
        // profile.
        game.click("Kestrel").run("key backspace", "type Q", "key enter");
        game.tickUntil(() -> has(game.screen(), "No WelmeBex profile for KestreQ."));
    }

    @Test
    void theFriendsScreenSendsARequestAndListsTheFriend() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key friends").click("[Player to add...]").run("type Kestrel");
        game.click("Add");
        // The request goes to the backend, after which Kestrel shows in the list; an unknown name
        // gets the not-found message.
        game.tickUntil(() -> has(game.screen(), "Kestrel"));
        game.click("[Player to add...]").run("type Nobody");
        game.click("Add");
        game.tickUntil(() -> has(game.screen(), "Player Nobody not found."));
    }

    @Test
    void theClanScreenCreatesAClan() throws Exception {
        ClientGame game = ClientGame.inWorld();
        game.run("key clan");
        // The create form can take some ticks to show, so the test waits for its button.
        game.tickUntil(() -> has(game.screen(), "CREATE CLAN"));
        // The fields are found by their placeholder text.
        game.click("e.g. ELO").run("type CLB");
        game.click("e.g. WelmeBex Elite").run("type Client Bees");
        game.click("CREATE CLAN");
        game.tickUntil(() -> has(game.screen(), "Clan [CLB] created."));
        List<String> screen = game.screen();
        assertTrue(has(screen, "[CLB]") && has(screen, "Client Bees") && has(screen, "MEMBERS 1"), screen.toString());
    }

    private static boolean has(List<String> lines, String text) {
        // Each line ends in its drawn text after a space, so "Kestrel" matches both a line drawing
        // just that name and one ending in " Kestrel".
        return lines.stream().anyMatch(line -> line.endsWith(" " + text));
    }
}
