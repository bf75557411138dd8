package net.landavan.welmebex.perf.core;

/**
 * Progressive join-in / rendering-distance ramp state machine. Starts a new
 * join at a small view distance and widens one ring per step, but ONLY when the
 * frame budget has real room (see {@link Governor#hasHeadroom()}). It never
 * widens past the user's real setting.
 *
 * <p>Steps are spaced by at least {@code minStepMs} so layers fill over the
 * seconds it takes to generate/mesh them instead of snapping in one frame. A
 * slow machine widens less often and accepts a looser healthy band measured
 * against its own baseline.
 *
 * <p>Pure logic with no Minecraft types: the facade feeds it a {@link Governor}
 * and the current time, and reads back the effective distance.
 */
public final class Ramp {
    private final int start;
    private final long minStepMs;
    private final double floorMs;

    /** After this long since the join, a slow machine accepts a looser healthy band. */
    private static final long PATIENCE_MS = 20_000L;

    /** Early samples reveal the unavoidable startup rendering cost. */
    private static final long BASELINE_WINDOW_MS = 5_000L;

    private int target;
    private int current;
    private boolean active;
    private long lastStepMs;
    private long startedMs;
    private long baselineStartMs;
    private double baselineP95;
    private boolean slowMachine;

    public Ramp(int start, long minStepMs, double floorMs) {
        // Floors: start at least 2 chunks, steps at least 100 ms apart, floor at least 16.7 ms.
        this.start = Math.max(2, start);
        this.minStepMs = Math.max(100, minStepMs);
        this.floorMs = Math.max(16.7, floorMs);
    }

    /** Arm the ramp for a new join targeting the user's chosen distance. */
    public void reset(int userTarget, long nowMs) {
        target = userTarget;
        // A user target below start begins at the target, which leaves the ramp inactive.
        current = Math.min(start, target);
        active = target > current;
        lastStepMs = nowMs;
        startedMs = nowMs;
        baselineP95 = 0;
        baselineStartMs = 0L;
        slowMachine = false;
    }

    public boolean active() { return active; }

    /** The render distance to actually draw with right now (never above the real setting). */
    public int distance(int userTarget) {
        // Capped by the user's setting in case it dropped mid-ramp.
        return active ? Math.min(current, userTarget) : userTarget;
    }

    public int current() { return current; }

    /**
     * Try to advance one step. Returns true when the distance grew or the ramp
     * completed, meaning the caller should re-evaluate chunks within the new ring.
     *
     * <p>Slow machines are judged by the frame MEDIAN against their own
     * baseline, so a load spike from chunks that already streamed is not
     * grounds to stop loading more.
     */
    public boolean tick(Governor governor, long nowMs, int userTarget) {
        if (!active) return false;
        target = userTarget; // track the user's latest chosen distance
        // Lowering the setting to or below current ends the ramp and returns true, so the caller
        // re-evaluates.
        if (current >= target) { active = false; return true; }
        // The 5 s baseline window opens once the governor holds 30 samples.
        if (baselineStartMs == 0 && governor.samples() >= 30) baselineStartMs = nowMs;
        if (baselineStartMs != 0 && nowMs - baselineStartMs < BASELINE_WINDOW_MS) {
            // Holds the lowest median seen inside the window.
            baselineP95 = baselineP95 == 0 ? governor.medianMs() : Math.min(baselineP95, governor.medianMs());
            // With a 16.67 ms budget, a baseline of 13.3 ms or more marks a slow machine.
            slowMachine = baselineP95 >= governor.budgetMs() * 0.80;
        }
        // Slow machines wait twice as long between steps, e.g. 700 ms instead of 350 ms.
        long requiredStepMs = slowMachine ? minStepMs * 2L : minStepMs;
        if (nowMs - lastStepMs < requiredStepMs) return false;
        boolean room = governor.hasHeadroom();
        // Slow but stable machine: accept the current median as its own normal.
        if (!room && slowMachine && governor.samples() >= 30) {
            // Example: baseline 20 ms and floor 33.3 ms allow a step at median 24 ms or less and
            // p95 30 ms or less.
            room = governor.medianMs() <= baselineP95 * 1.20 && governor.p95Ms() <= floorMs * 0.90;
        }
        // Patience: after a long wait, a slow machine accepts up to twice its baseline median.
        if (!room && slowMachine && nowMs - startedMs > PATIENCE_MS
                && governor.medianMs() <= baselineP95 * 2.0 && governor.p95Ms() <= floorMs * 0.90) {
            room = true;
        }
        if (!room) {
            return false;
        }
        // Exactly one ring per step.
        current++;
        lastStepMs = nowMs;
        if (current >= target) active = false;
        return true;
    }

    /** Stop ramping immediately at the current distance (e.g. on disconnect). */
    public boolean finish() {
        boolean was = active;
        active = false;
        return was;
    }
}
