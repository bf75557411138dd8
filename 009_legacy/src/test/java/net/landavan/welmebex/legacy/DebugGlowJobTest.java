/*
 * Starts the full game under a different account name and UUID. LegacyGame keeps whichever session
 * starts first in the process, so this only takes effect as that first start. It puts Marlow_ into
 * the tab list, then checks that debug glow refuses targets until enabled. Once enabled, a target
 * is matched case-insensitively and a player missing from the tab list is refused. Finally
 * LegacyGlow gives the added player's entry the colour 0x00F5FF.
 */
package net.landavan.welmebex.legacy;

import net.minecraft.class_1600;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The developer's debug glow, run from the developer's own account (the command's access check names it). */
class DebugGlowJobTest {
    @Test
    void theDeveloperOutlinesAPlayerOfTheTabListInCyan() throws IOException {
        LegacyGame game = LegacyGame.startAs("Dev", "99f75c4a-daec-476b-98da-d791b1faf60d");
        game.run("join", "player Marlow_ " + LegacyGame.MARLOW + " 4");
        assertEquals(List.of("[chat] [WelmeBex] Debug glow is disabled. Use /welmebex debug enable first."),
                game.run("/welmebex debug glow Marlow_").chat());
        // "marlow_" is stored under the tab list's spelling "Marlow_". "Nobody" is refused, so
        // status counts a single target.
        assertEquals(List.of("[chat] [WelmeBex] Debug glow enabled for this session.", "[chat] [WelmeBex] Debug glow added: Marlow_",
                "[chat] [WelmeBex] Player must be online and visible in tablist.", "[chat] [WelmeBex] Debug glow: on | targets: 1"),
                game.run("/welmebex debug enable", "/welmebex debug glow marlow_", "/welmebex debug glow Nobody",
                        "/welmebex debug status").chat());
        // Index 1 of the client's list is the player added by the earlier "join" line; the second
        // argument is 0.0F.
        assertEquals(0x00F5FF, LegacyGlow.colorFor(class_1600.method_2965().field_3803.field_4544.get(1), 0.0F));
    }
}
