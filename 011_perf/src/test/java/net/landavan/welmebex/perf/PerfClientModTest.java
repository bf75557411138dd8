/*
 * Drives the client entry point through the shared client stub in Hooks: its config file, the
 * frame governor's budget, the join view-distance ramp and the chunk throttle. The tests change
 * shared static state, so leave clears the level and player, resets the governor and restores the
 * frame-rate budget after each one.
 */
package net.landavan.welmebex.perf;

import net.minecraft.client.multiplayer.ClientLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The client entry's jobs: its config, the frame governor, the join ramp with the radius guard, the chunk throttle. */
class PerfClientModTest {
    static final Hooks.Client MC = Hooks.MC;

    /**
     * Runs after each test so the next one starts with no level, no player and a fresh governor,
     * whatever this test left behind.
     */
    @AfterEach
    void leave() {
        MC.setLevel(null);
        MC.player = null;
        PerfClientMod.GOVERNOR.reset();
        Hooks.frameRateBudget();
    }

    @Test
    void startsFromFabricModJsonAndRewritesABrokenConfigWithDefaults() throws Exception {
        assertInstanceOf(PerfClientMod.class, Hooks.LAUNCHER.entrypoints("client").get(0));
        assertEquals(0.20, PerfClientMod.CONFIG.reloadShare);
        String file = Files.readString(Hooks.RUN.resolve("config/welmebex-perf.json"));
        assertTrue(file.contains("\"debugTextMs\": 100") && file.contains("\"rampStepMs\": 350"), file);
    }

    @Test
    void governorTimesFramesAndItsBudgetFollowsTheFrameRateLimit() throws Exception {
        MC.options.framerateLimit().set(30);
        Hooks.ticks(64);
        // A 30 fps limit gives a budget of 1000 / 30, about 33.3 ms a frame; more than 30 samples
        // after 64 ticks shows the frames were actually timed.
        assertEquals(1000.0 / 30, PerfClientMod.GOVERNOR.budgetMs(), 1e-9);
        assertTrue(PerfClientMod.GOVERNOR.samples() > 30);
        MC.options.framerateLimit().set(500);
        Hooks.ticks(64);
        assertEquals(1000.0 / 60, PerfClientMod.GOVERNOR.budgetMs(), 1e-9, "unlimited counts as 60 fps");
        // Puts the limit back to 120 for later tests.
        MC.options.framerateLimit().set(120);
    }

    @Test
    void joinRampWidensTheViewDistanceWhileTheServerRadiusIsKept() throws Exception {
        Hooks.wideBudget();
        PerfClientMod.worldChange("connecting");
        Hooks.join();
        PerfClientMod.serverLogin(12);
        assertTrue(PerfClientMod.rampActive());
        // The ramp starts at 2 although the server asked for 12, and clientRadius keeps answering
        // 12 instead of the server's smaller 3.
        assertEquals(2, PerfClientMod.rampDistance(12));
        assertEquals(12, PerfClientMod.clientRadius(3), "a smaller server radius is ignored while ramping");
        Hooks.tickUntil("view distance 3");
        assertEquals(3, PerfClientMod.rampDistance(12));
        Hooks.tickUntil("[server] client information sent");
        MC.setLevel(null);
        assertEquals(2, PerfClientMod.rampDistance(12), "a disconnect starts the ramp over");
    }

    @Test
    void chunkBatchesShrinkUnderFramePressure() {
        assertEquals(1.0, PerfClientMod.chunkThrottle());
        // Forty 50 ms frames, far over the budget, push the throttle factor down to 0.2.
        for (int i = 0; i < 40; i++) PerfClientMod.GOVERNOR.frame(50);
        assertEquals(0.2, PerfClientMod.chunkThrottle(), 1e-9);
        PerfClientMod.CONFIG.chunkThrottle = false;
        assertEquals(1.0, PerfClientMod.chunkThrottle());
        PerfClientMod.CONFIG.chunkThrottle = true;
    }
}
