/*
 * Starts the loader with standard output captured, then checks that its first client entrypoint is
 * a CombatFixMod and that the captured text holds the mod's activation line.
 */
package net.landavan.welmebex.combatfix;

import net.fabricmc.loader.impl.Launcher;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatFixModTest {
    @Test
    void hostCreatesTheEntrypointFromFabricModJsonAndItReportsTheFix() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher launcher = Launcher.start();
            assertInstanceOf(CombatFixMod.class, launcher.entrypoints("client").get(0));
        } finally {
            // Restoring the real stream in finally keeps later output visible even when start or
            // the type check throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[WelmeBex CombatFix] active: MC-311974"), printed.toString());
    }
}
