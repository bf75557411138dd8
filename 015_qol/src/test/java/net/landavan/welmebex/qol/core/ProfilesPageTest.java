/*
 * Drives the click menu's Profiles page through the test game in one long scenario, checking each
 * button by the status line it prints and by the profile list and active profile it leaves. Each
 * button is found from the screen dump, whose lines split into three space-separated fields: the
 * second is an "x,y" position and the third the drawn text. The button's line counts as on a
 * profile's row when its y is within one pixel of the line showing that profile's name. The steps
 * run in order and depend on one another, since each profile created early is renamed, loaded or
 * deleted later.
 */
package net.landavan.welmebex.qol.core;

import net.landavan.welmebex.qol.QolGame;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static net.landavan.welmebex.qol.QolGame.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The profiles page of the click menu: each button and the status line it leaves; and the self test. */
class ProfilesPageTest {
    @Test
    void theProfilesPageSavesCopiesImportsLoadsExportsRenamesAndDeletes() throws Exception {
        QolGame game = QolGame.start();
        game.run("key menu").click("Profiles");
        assertEquals("Default", QolConfig.activeProfile());
        // Saving needs a typed name and Enter; the new profile then becomes the active one, so the
        // next assertion sees "Sword".
        game.click("+ Save current as new").run("type Sword", "key enter");
        assertTrue(has(game.screen(), "Saved the current settings as \u201CSword\u201D"));
        assertEquals("Sword", QolConfig.activeProfile());
        // The active profile's row offers neither Load nor Delete.
        assertFalse(onRow(game, "Sword", "Delete") || onRow(game, "Sword", "Load"));

        clickOnRow(game, "Sword", "Copy");
        assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().startsWith("welmebex-profile:"));
        game.click("Import from clipboard");
        // Importing the code just copied from Sword yields a second profile, "Sword 2", because
        // the name is taken, and it is not made active.
        assertTrue(has(game.screen(), "Imported \u201CSword 2\u201D: Load to use it"));
        clickOnRow(game, "Default", "Load");
        assertEquals("Default", QolConfig.activeProfile());
        clickOnRow(game, "Sword", "Export");
        assertTrue(Files.isRegularFile(Profiles.exportDir().resolve("sword.json")));
        game.click("Import files");
        // The export written to sword.json is found again, but a profile of that name already
        // exists, so the count is 0 imported and 1 already there.
        assertTrue(has(game.screen(), "0 profiles imported, 1 already there"));

        clickOnRow(game, "Sword 2", "Rename");
        // Seven backspaces clear the seven characters of "Sword 2" in the rename field before the
        // new name is typed.
        game.run("key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace");
        game.run("type Bow", "key enter");
        // The expected list is in alphabetical order, so "Bow" now sorts before "Default".
        assertEquals(List.of("Bow", "Default", "Sword"), Profiles.names());
        clickOnRow(game, "Bow", "Delete");
        // The first Delete click turns the button on that row into "Sure?", and only the second
        // click removes the profile.
        clickOnRow(game, "Bow", "Sure?");
        assertEquals(List.of("Default", "Sword"), Profiles.names());

        // A share code cut off while copying is refused and adds nothing.
        Minecraft.getInstance().keyboardHandler.setClipboard("welmebex-profile:H4sIAAAA");
        game.click("Import from clipboard");
        assertTrue(has(game.screen(), "The profile code is damaged (cut off while copying?)"));
        assertEquals(List.of("Default", "Sword"), Profiles.names());
    }

    /** Whether the open screen draws the button on the row of this profile. */
    private static boolean onRow(QolGame game, String name, String button) {
        return buttonOnRow(game.screen(), name, button) != null;
    }

    private static void clickOnRow(QolGame game, String name, String button) {
        String[] at = buttonOnRow(game.screen(), name, button);
        if (at == null) {
            fail("no " + button + " on the row of " + name + ": " + game.printedSince());
        }
        // The click goes two pixels right of the reported x so that it lands inside the button, at
        // the same y as the button's line.
        game.run("click " + (Integer.parseInt(at[0]) + 2) + " " + at[1]);
    }

    /**
     * Two passes over the screen: the first takes the y of the last line whose text is exactly the
     * profile name, and the second returns the {x, y} strings of the first line whose text is the
     * button with a y within one pixel of it. Example: "Sword" at 40,72 and "Copy" at 200,73 gives
     * |73-72| = 1, so {"200","73"} is returned; null when the name or button is absent.
     */
    private static String[] buttonOnRow(List<String> screen, String name, String button) {
        Integer rowY = null;
        for (String line : screen) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[2].equals(name)) {
                rowY = Integer.parseInt(parts[1].split(",")[1]);
            }
        }
        for (String line : screen) {
            String[] parts = line.split(" ", 3);
            if (rowY != null && parts.length == 3 && parts[2].equals(button)
                    && Math.abs(Integer.parseInt(parts[1].split(",")[1]) - rowY) <= 1) {
                return parts[1].split(",");
            }
        }
        return null;
    }
}
