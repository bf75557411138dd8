/*
 * Checks TaskQueue, Priorities, CriticalSet and ReloadPacer on their own, with explicit budgets
 * and millisecond clock values. The queue runs lower priority numbers first and keeps submission
 * order within one number. The pacer admits work from a per-class cost estimate, the governor's
 * pressure and the time since work last ran.
 */
package net.landavan.welmebex.perf.core;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules deferred reload work runs by: queue order, listener classes, the pacer's admission. */
class SchedulingRulesTest {
    @Test
    void queueRunsLowestPriorityFirstFifoAndSurvivesAThrowingTask() {
        TaskQueue queue = new TaskQueue();
        List<String> ran = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        queue.submit(2, () -> ran.add("late"));
        // The throwing task's error goes to the error consumer. The pump counts it among the four
        // tasks and carries on.
        queue.submit(0, () -> { throw new IllegalStateException("boom"); });
        queue.submit(0, () -> ran.add("first"));
        queue.submit(1, () -> ran.add("second"));
        assertEquals(0, queue.peekPriority());
        // A 60 s budget covers all four tasks, and the result is the number run.
        assertEquals(4, queue.pump(60_000_000_000L, System::nanoTime, errors::add));
        assertEquals(List.of("first", "second", "late"), ran);
        assertEquals("boom", errors.get(0).getMessage());
        queue.submit(1, () -> ran.add("once"));
        queue.submit(1, () -> ran.add("dropped"));
        // With a zero budget one task still runs. "dropped" stays queued until clear() discards
        // it.
        assertEquals(1, queue.pump(0, System::nanoTime, errors::add), "a spent budget still runs one task");
        queue.clear();
        // On an empty queue runOne returns 0.0 and peekPriority returns -1.
        assertEquals(0.0, queue.runOne(System::nanoTime, errors::add));
        assertEquals(-1, queue.peekPriority());
        assertEquals(List.of("first", "second", "late", "once"), ran);
    }

    @Test
    void listenerClassesAreRankedAndOnlyExactSimpleNamesAreCritical() {
        // TextureManager ranks 0, ParticleManager 1, and SoundManager and null both rank 2.
        assertEquals(0, Priorities.of("net.minecraft.client.renderer.texture.TextureManager"));
        assertEquals(1, Priorities.of("a.ParticleManager"));
        assertEquals(2, Priorities.of("a.SoundManager"));
        assertEquals(2, Priorities.of(null));
        assertTrue(CriticalSet.isCritical("a.b.FontManager"));
        // A critical name matches on the simple name whether or not a package comes before it, and
        // the lowercase fontrenderer counts too. A longer simple name that merely contains
        // FontManager does not.
        assertTrue(CriticalSet.isCritical("fontrenderer"));
        assertFalse(CriticalSet.isCritical("a.MyFontManager"));
        assertFalse(CriticalSet.isCritical(null));
    }

    @Test
    void pacerAdmitsCheapWorkAndEscapesStarvation() {
        ReloadPacer pacer = new ReloadPacer();
        // An unmeasured class 1 is estimated at 0.5 ms. At 1000 that fits a 0.5 ms slice, and at
        // 1500 it does not fit a 0.4 ms slice. At 3000, 2 s after the last run, it is let through
        // anyway.
        assertEquals(0.5, pacer.estimate(1));
        assertTrue(pacer.mayRun(1, 0.5, 0, 1000));
        assertFalse(pacer.mayRun(1, 0.4, 0, 1500));
        assertTrue(pacer.mayRun(1, 0.4, 0, 3000), "nothing ran for 2 s");
        // Priority 7 is clamped to the top class, 2. Of the costs 1, 5, 2, 4 and 3, the estimate
        // is the third highest, 3.
        for (double ms : new double[] {1, 5, 2, 4, 3}) pacer.record(7, ms);
        assertEquals(3, pacer.estimate(2), "third highest of the class, out-of-range priorities clamp");
    }

    @Test
    void pacerStopsUnderPressureAndTricklesAfterAMinute() {
        ReloadPacer pacer = new ReloadPacer();
        // Pressure 0.5 blocks even a 10 ms slice at 0 and at 59 000. At 61 000, past one minute,
        // one task passes; then 62 000 is refused and 64 000 allowed.
        assertFalse(pacer.mayRun(0, 10, 0.5, 0));
        assertFalse(pacer.mayRun(0, 10, 0.5, 59_000));
        assertTrue(pacer.mayRun(0, 10, 0.5, 61_000));
        assertFalse(pacer.mayRun(0, 10, 0.5, 62_000));
        assertTrue(pacer.mayRun(0, 10, 0.5, 64_000));
    }

    @Test
    void sliceGrowsToTheCapThenLetsOneBigTaskThroughPerWindowAndHalvesOnHitches() {
        ReloadPacer pacer = new ReloadPacer();
        // Three 5 ms costs give class 2 an estimate of 5 ms.
        for (int i = 0; i < 3; i++) pacer.record(2, 5.0);
        // Twelve calm frames, each after a run, grow the slice to its cap: the 16 ms budget times
        // the 0.2 share, 3.2 ms.
        for (int i = 0; i < 12; i++) {
            pacer.noteRan();
            pacer.frame(10, 16.0, 0, 0.2);
        }
        assertEquals(3.2, pacer.sliceMs(), 1e-9);
        // The 5 ms task exceeds the 3.2 ms slice, but one per window passes. It is allowed at 10
        // 000, refused at 10 100 and allowed again at 10 400.
        assertTrue(pacer.mayRun(2, 0.1, 0, 10_000));
        assertFalse(pacer.mayRun(2, 0.1, 0, 10_100));
        assertTrue(pacer.mayRun(2, 0.1, 0, 10_400));
        // A 20 ms frame over the 16 ms budget halves the slice to 1.6 ms.
        pacer.frame(20, 16.0, 0, 0.2);
        assertEquals(1.6, pacer.sliceMs(), 1e-9);
    }
}
