package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Setting;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** macOS Fixes: what each scroll becomes (on a Mac the mouse handler's scroll hook hands every scroll to it). */
class MacInputTest {
    private static final long MS = 1_000_000L;

    @Test
    void scrollsBecomeHotbarStepsMenusKeepTheirsAndALightGestureStillStepsOnce() {
        MacInput mac = new MacInput();
        // A wheel notch passes whole; a sideways swipe in game is dropped; Shift moves a sideways delta upright.
        assertArrayEquals(new double[] {0, 1}, mac.transform(0, 1, false, true, false, 1000 * MS));
        assertArrayEquals(new double[0], mac.transform(1, 0, false, true, false, 1100 * MS));
        assertArrayEquals(new double[] {0, 2}, mac.transform(2, 0, true, false, false, 1200 * MS));
        // Menus keep a scroll that needs no mending.
        assertNull(mac.transform(0, 0.4, false, false, false, 1300 * MS));

        // A trackpad gesture steps at its first contact, then adds small deltas up to the next slot.
        assertArrayEquals(new double[] {0, 1}, mac.transform(0, 0.4, false, true, false, 2000 * MS));
        assertArrayEquals(new double[0], mac.transform(0, 0.4, false, true, false, 2040 * MS));
        assertArrayEquals(new double[] {0, 1}, mac.transform(0, 0.7, false, true, false, 2080 * MS));

        // A gesture too light to step gets its one step once it has paused.
        assertArrayEquals(new double[0], mac.transform(0, 0.02, false, true, false, 3000 * MS));
        assertArrayEquals(new double[0], mac.transform(0, 0.02, false, true, false, 3010 * MS));
        assertEquals(0, mac.flush(3100 * MS, true, false));
        assertEquals(1, mac.flush(3200 * MS, true, false));
    }

    @Test
    void withTheGestureStepOffALightFirstContactSwitchesNoSlot() {
        MacInput mac = new MacInput();
        mac.settings.stream().filter(s -> s.id.equals("gesture_step")).forEach(s -> ((Setting.Bool) s).value = false);
        assertArrayEquals(new double[0], mac.transform(0, 0.4, false, true, false, 2000 * MS));
    }
}
