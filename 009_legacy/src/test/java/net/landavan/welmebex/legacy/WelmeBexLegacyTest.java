/*
 * Starts the Fabric launcher, checks that the first "client" entrypoint it builds is a
 * WelmeBexLegacy and that the host accepts the "keys" command, then checks two outputs: the start
 * message sent to the "WelmeBex Legacy" logger and the six key binding lines printed to stdout.
 * Log records are caught by a handler added before the start, and stdout is sent into a buffer.
 * Both are undone in the finally block, so later tests get the normal logger and console even when
 * an assertion inside the try fails.
 */
package net.landavan.welmebex.legacy;

import net.fabricmc.loader.impl.Launcher;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelmeBexLegacyTest {
    @Test
    void hostCreatesTheEntrypointFromFabricModJsonWhichRegistersTheSixHotkeysAndLogsItsStart() {
        List<String> logged = new ArrayList<>();
        // Only the raw message text of each record is kept, so the assertion matches the
        // unformatted message string rather than a formatted log line.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("WelmeBex Legacy").addHandler(handler);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each printed line reaches the buffer at once and is still there
        // after stdout is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher launcher = Launcher.start();
            assertInstanceOf(WelmeBexLegacy.class, launcher.entrypoints("client").get(0));
            assertTrue(launcher.handle("keys"));
        } finally {
            // Restored before the assertions run, so a failure message is written to the real
            // console.
            System.setOut(out);
            Logger.getLogger("WelmeBex Legacy").removeHandler(handler);
        }
        assertTrue(logged.contains("WelmeBex Legacy 1.8.9 initialized"), logged.toString());
        // Whole lines are compared as a list, so the six bindings must appear in this exact order
        // with exactly these key codes and category.
        assertEquals(List.of(
                "[keys] key.welmebex.lookup 36 key.categories.welmebex",
                "[keys] key.welmebex.queue 21 key.categories.welmebex",
                "[keys] key.welmebex.friends 22 key.categories.welmebex",
                "[keys] key.welmebex.clan 0 key.categories.welmebex",
                "[keys] key.welmebex.rematch 0 key.categories.welmebex",
                "[keys] key.welmebex.settings 0 key.categories.welmebex"),
                printed.toString().lines().toList());
    }
}
