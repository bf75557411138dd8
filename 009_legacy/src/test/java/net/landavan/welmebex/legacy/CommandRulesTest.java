/*
 * Checks rule helpers that need no running game. It covers the toggle-word parser in
 * LegacyCommands and which bare argument counts as a direct lookup target. It also covers how
 * ProfileCache.normalizeMode folds category names, and how LegacyConfig picks the effective
 * category from a manual choice, an auto-detected one and a fallback. Each test builds its own
 * inputs, so the tests share no state.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The parsing rules under the chat commands and the category they fall back on. */
class CommandRulesTest {
    @Test
    void aToggleWordIsOnOffOrToggleAndNothingElse() {
        // The second argument is the current value: "toggle" with true gives false, and null with
        // false gives true, so a missing word acts like "toggle".
        assertTrue(LegacyCommands.parseToggle("ON", false));
        assertFalse(LegacyCommands.parseToggle("off", true));
        assertFalse(LegacyCommands.parseToggle("toggle", true));
        assertTrue(LegacyCommands.parseToggle(null, false));
        // Any other word, "yes" included, throws IllegalArgumentException instead of returning the
        // current value.
        assertThrows(IllegalArgumentException.class, () -> LegacyCommands.parseToggle("yes", false));
    }

    @Test
    void aBareNameAfterTheCommandIsALookupOnlyWhenItIsAPlayerName() {
        // Only a two-element array whose second entry is a valid player name yields a target:
        // "Marlow-" fails on the hyphen, the 17-character name on its length, and a third word
        // makes it a different command.
        assertEquals("Marlow_", LegacyCommands.directLookupTarget(new String[] {"/welmebex", "Marlow_"}));
        assertNull(LegacyCommands.directLookupTarget(new String[] {"/welmebex", "Marlow-"}));
        assertNull(LegacyCommands.directLookupTarget(new String[] {"/welmebex", "ThisNameIsTooLong"}));
        assertNull(LegacyCommands.directLookupTarget(new String[] {"/welmebex", "Marlow_", "chat"}));
    }

    @Test
    void categoryNamesAreNormalisedAndAManualOneWinsOverTheDetectedAndTheFallback() {
        // Case and separators are dropped ("Neth-Pot"), and the aliases "nethop" and "cpvp" map to
        // "nethpot" and "crystal".
        assertEquals("nethpot", ProfileCache.normalizeMode("Neth-Pot"));
        assertEquals("nethpot", ProfileCache.normalizeMode("nethop"));
        assertEquals("crystal", ProfileCache.normalizeMode("cpvp"));
        LegacyConfig config = new LegacyConfig();
        // With nothing set, the default fallback "uhc" is used. The order that follows is manual,
        // then detected, then fallback.
        assertEquals("uhc", config.effectiveCategory());
        assertTrue(config.setAutoKitFallback("axe"));
        config.setAutoDetectedCategory("sword");
        assertEquals("sword", config.effectiveCategory());
        // A misspelt category is rejected with false and leaves the detected "sword" in effect.
        assertFalse(config.selectCategory("swrd"));
        assertTrue(config.selectCategory("pot"));
        assertEquals("pot", config.effectiveCategory());
        config.clearSelectedCategory();
        config.setAutoDetectedCategory(null);
        assertEquals("axe", config.effectiveCategory());
    }
}
