/*
 * Checks Governor, Ramp and RadiusGuard directly, with chosen frame times and clock values and no
 * host. frames() feeds a governor a run of equal frame times and returns it, so a test can build a
 * busy, calm or slow governor in one expression.
 */
package net.landavan.welmebex.perf.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the frame governor, the join ramp and the radius guard decide by. */
class FrameRulesTest {
    static Governor frames(Governor governor, int count, double ms) {
        for (int i = 0; i < count; i++) governor.frame(ms);
        return governor;
    }

    @Test
    void governorHasHeadroomOnSteadyFramesAndPressureOnHitches() {
        Governor governor = new Governor(16.0);
        // A 0 ms frame and a 2000 ms frame are both left out of the samples, so the count stays 0.
        governor.frame(0);
        governor.frame(2000);
        assertEquals(0, governor.samples(), "pauses and the splash are ignored");
        // Twenty-nine steady 10 ms frames give no headroom yet. Two more pass the 30-sample
        // minimum.
        frames(governor, 29, 10);
        assertFalse(governor.hasHeadroom(), "needs 30 samples");
        frames(governor, 2, 10);
        assertTrue(governor.hasHeadroom());
        assertEquals(1.0, governor.throttle());
        // Six 40 ms frames among 31 of 10 ms put the 95th percentile at 40 ms, 2.5 times the 16 ms
        // budget. Pressure then reads 1.0 and the throttle drops to 0.2.
        frames(governor, 6, 40);
        assertEquals(40, governor.p95Ms());
        assertEquals(1.0, governor.pressure());
        assertEquals(0.2, governor.throttle(), 1e-9);
        assertFalse(governor.hasHeadroom());
        governor.reset();
        assertEquals(0, governor.samples());
        // A 1 ms budget is raised to 4 ms.
        governor.setBudgetMs(1);
        assertEquals(4, governor.budgetMs());
    }

    @Test
    void rampWidensOneRingPerStepOnlyWithHeadroomAndEndsAtTheTarget() {
        Ramp ramp = new Ramp(2, 350, 33.3);
        ramp.reset(4, 1000);
        assertTrue(ramp.active());
        assertEquals(2, ramp.distance(4));
        Governor busy = frames(new Governor(16.0), 31, 15);
        Governor calm = frames(new Governor(16.0), 31, 5);
        // At 1200 only 200 ms have passed since the reset at 1000, which is too soon. At 1400, 400
        // ms have passed, over the 350 ms step, and the ring grows from 2 to 3.
        assertFalse(ramp.tick(calm, 1200, 4), "too soon");
        assertTrue(ramp.tick(calm, 1400, 4));
        assertEquals(3, ramp.current());
        // 25 ms frames over the 16 ms budget give no headroom, so the ramp does not step.
        assertFalse(ramp.tick(frames(new Governor(16.0), 31, 25), 2000, 4), "no headroom");
        assertTrue(ramp.tick(calm, 2400, 4));
        assertFalse(ramp.active());
        assertEquals(4, ramp.distance(4));
        ramp.reset(8, 5000);
        // After a reset for 8, a tick with target 2 finds the current distance already at the
        // target, so the ramp ends.
        assertTrue(ramp.tick(calm, 5400, 2), "a lowered setting ends the ramp");
        assertFalse(ramp.active());
        assertFalse(busy.hasHeadroom());
    }

    @Test
    void slowMachineStepsAtHalfTheRateAgainstItsOwnBaseline() {
        Ramp ramp = new Ramp(2, 350, 33.3);
        ramp.reset(8, 1000);
        // 15 ms frames stay under the 16 ms budget without headroom. The ramp then steps only 700
        // ms after the reset at 1000, twice the 350 ms step, so 1400 is refused and 1700 passes.
        Governor slow = frames(new Governor(16.0), 31, 15);
        assertFalse(ramp.tick(slow, 1000, 8));
        assertFalse(ramp.tick(slow, 1400, 8));
        assertTrue(ramp.tick(slow, 1700, 8));
        assertEquals(3, ramp.current());
        // Adding 31 frames of 40 ms lifts the median far above the 15 ms baseline, so the ramp
        // stops stepping.
        assertFalse(ramp.tick(frames(slow, 31, 40), 2400, 8), "median far above its baseline");
    }

    @Test
    void recordedRadiusWinsOnlyWhileTheRampIsSmaller() {
        RadiusGuard guard = new RadiusGuard();
        // A negative login radius is stored as 0.
        guard.login(-3);
        assertEquals(0, guard.serverRadius());
        guard.login(10);
        // The recorded 10 wins over a ramp at 4, but not outside the ramp and not over a ramp
        // already at 12.
        assertEquals(10, guard.radius(true, 4));
        assertEquals(4, guard.radius(false, 4));
        assertEquals(12, guard.radius(true, 12));
    }
}
