/*
 * Runs the lookup and tierlist chat commands for seed players and waits for the expected text
 * among the printed lines.
 */
package net.landavan.welmebex.client;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LookupCommandTest {
    @Test
    void lookupShowsEverySourceOfAPlayerAndSaysWhenTheNameIsUnknown() throws IOException {
        ClientGame game = ClientGame.start().run("/welmebex lookup Kestrel");
        // The per-source counts for Kestrel; the line must contain this text exactly.
        game.tickUntil("Sources: MC 1  PvP 1  Sub 0  MCPVP 1  Flow 1");
        // Between the words stand the tier icon glyphs of the WelmeBex font.
        String sword = game.tickUntil("1742");
        assertTrue(sword.contains("Sword") && sword.contains("HT2"), sword);
        assertTrue(game.tickUntil("Crystal").contains("Diamond"));
        // An unknown name must print the not-found message and not a partial profile.
        game.run("/welmebex lookup Nobody").tickUntil("Player not found or no data available.");
    }

    @Test
    void tierlistShowsTheWelmebexTiers() throws IOException {
        ClientGame game = ClientGame.start().run("/tierlist Kestrel");
        game.tickUntil("Sword: HT2 (1742)");
        game.tickUntil("Axe: LT3 (1390)");
    }
}
