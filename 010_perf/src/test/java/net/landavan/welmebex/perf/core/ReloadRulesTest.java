/*
 * Checks PerfConfig loading, ResourceDiff.canKeepMeshes and PerfRuntime driven by a hand-made
 * Backend whose world and chunk flags the test sets directly. layout(x) builds a 64 by 64 atlas
 * with one stone sprite at column x, so two layouts differ only when x differs.
 */
package net.landavan.welmebex.perf.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the config file, the mesh-keep decision and PerfRuntime driven by a backend. */
class ReloadRulesTest {
    static final Path DIR = Path.of(System.getProperty("fabric.runDir", "target/run"), "rules");

    static AtlasLayout layout(int x) {
        return new AtlasLayout(64, 64, Map.of("stone", new AtlasLayout.Sprite(x, 0, 16, 16, 0, 1)));
    }

    /**
     * Fixed answers of 60 fps and render distance 8. Only the world and chunks flags change during
     * a test.
     */
    static final class Backend implements PerfBackend {
        boolean world, chunks;
        public boolean inWorld() { return world; }
        public int fpsLimit() { return 60; }
        public int renderDistance() { return 8; }
        public boolean worldHasChunks() { return chunks; }
    }

    @Test
    void brokenConfigFallsBackToDefaultsAndIsRewritten() throws Exception {
        Path file = DIR.resolve("broken/welmebex-perf.json");
        Files.createDirectories(file.getParent());
        // Broken JSON with a double comma. The load falls back to the defaults, rampStart 2 and
        // rampStepMs 350, writes them back and loses the 5.
        Files.writeString(file, "{\"rampStart\": 5,,");
        PerfConfig cfg = PerfConfig.load(file);
        assertEquals(2, cfg.rampStart);
        assertEquals(350, cfg.rampStepMs);
        assertTrue(Files.readString(file).contains("\"rampStart\": 2"));
    }

    @Test
    void meshesAreKeptOnlyForTheSameFingerprintAndEveryLayoutTheSame() {
        Map<String, AtlasLayout> old = Map.of("blocks", layout(0));
        // Meshes are kept only when both fingerprints are equal and non-null and every atlas has
        // the same layout. A sprite moved to x 16, a fingerprint that changed from 7 to 8, a null
        // old fingerprint, no atlases at all, or a missing new atlas each refuse.
        assertTrue(ResourceDiff.canKeepMeshes(old, Map.of("blocks", layout(0)), 7L, 7L));
        assertFalse(ResourceDiff.canKeepMeshes(old, Map.of("blocks", layout(16)), 7L, 7L));
        assertFalse(ResourceDiff.canKeepMeshes(old, Map.of("blocks", layout(0)), 7L, 8L));
        assertFalse(ResourceDiff.canKeepMeshes(old, Map.of("blocks", layout(0)), null, 7L));
        assertFalse(ResourceDiff.canKeepMeshes(Map.of(), Map.of(), 7L, 7L));
        assertFalse(ResourceDiff.canKeepMeshes(old, Map.of(), 7L, 7L));
    }

    @Test
    void runtimeFollowsItsConfigAndWaitsForChunksBeforeSkippingARebuild() throws Exception {
        Path file = DIR.resolve("runtime/welmebex-perf.json");
        Files.createDirectories(file.getParent());
        // Seamless reload, early title and join ramp are turned off, and the 10 ms budget is
        // passed on to the governor.
        Files.writeString(file, "{\"seamlessReload\": false, \"earlyTitle\": false, \"joinRamp\": false, \"budgetMs\": 10}");
        Backend backend = new Backend();
        PerfRuntime.resetForTest();
        PerfRuntime.init(file, backend);
        assertEquals(10, PerfRuntime.governor().budgetMs());
        // Without the early title, a non-critical listener runs at once.
        assertTrue(PerfRuntime.shouldRunListenerNow("a.StatsLoader", () -> { }), "no early title");
        PerfRuntime.beginReload(Map.of(), 1, 1, 1, 5L);
        PerfRuntime.endReload(5L);
        backend.world = true;
        // With joinRamp false, joining a world leaves the ramp inactive.
        PerfRuntime.onWorldJoin(8);
        assertFalse(PerfRuntime.ramp().active());
        assertTrue(PerfRuntime.shouldRunListenerNow("a.StatsLoader", () -> { }), "no seamless reload");

        // A task queued at priority 2 is dropped by the next beginReload. It would fail the test
        // if it were ever pumped.
        PerfRuntime.queue().submit(2, () -> fail("an earlier reload's work is dropped"));
        PerfRuntime.beginReload(Map.of("blocks", layout(0)), 2, 2, 2, 5L);
        assertTrue(PerfRuntime.queue().isEmpty());
        // The recorded atlas matches the layout passed at begin, and the fingerprint is 5 on both
        // ends. The rebuild skip then waits until the backend reports chunks and is granted for
        // one call only.
        PerfRuntime.recordAtlas("blocks", layout(0));
        PerfRuntime.endReload(5L);
        assertFalse(PerfRuntime.shouldSkipRebuild(), "no chunks yet");
        backend.chunks = true;
        assertTrue(PerfRuntime.shouldSkipRebuild());
        assertFalse(PerfRuntime.shouldSkipRebuild());
    }
}
