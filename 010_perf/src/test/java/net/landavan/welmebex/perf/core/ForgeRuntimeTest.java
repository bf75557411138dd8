/*
 * Starts the Forge build once through ForgeHost, on a config file whose values are out of range
 * and with one folder resource pack. It then checks the perf jobs through host events ("join",
 * "leave", "frames", "gui") and through direct ForgeBackend and PerfRuntime calls.
 * PerfRuntime.resetForTest runs before each test and a "leave" is sent after each. reload()
 * replays in order what the reload mixins do, so tests can see which listeners ran at once, which
 * were queued and whether the atlas was stitched.
 */
package net.landavan.welmebex.perf.core;

import net.landavan.welmebex.perf.forge.ForgeBackend;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.LanguageManager;
import net.minecraftforge.fml.host.ForgeHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The Forge build's jobs, started as the host starts it and driven through its events and ForgeBackend. */
class ForgeRuntimeTest {
    /**
     * The run folder comes from the fabric.runDir property, or target/run, with a forge subfolder
     * of its own.
     */
    static final Path RUN = Path.of(System.getProperty("fabric.runDir", "target/run"), "forge");
    static Path config;
    static List<IResourcePack> packs;
    static final Minecraft MC = Minecraft.func_71410_x();

    /** A folder pack: the backend finds its folder through its File field. */
    record Pack(String name, File folder) implements IResourcePack {
        public String func_130077_b() { return name; }
        public Set<String> func_110587_b() { return Set.of("minecraft"); }
    }

    /**
     * Has no members. Only its class name reaches ForgeBackend.listenerKey, and the paced reload
     * test expects it to run after the texture manager and before the stats runnable.
     */
    static class ParticleLoader {
    }

    @BeforeAll
    static void start() throws Exception {
        config = RUN.resolve("config/welmebex-perf.json");
        Files.createDirectories(config.getParent());
        // Every value is out of range. The clamp test expects rampStart 1 to become 2, reloadShare
        // 0.9 to become 0.5, minFps 100 to become 60 and budgetMs -3 to become 0.
        Files.writeString(config, "{\"rampStart\": 1, \"reloadShare\": 0.9, \"minFps\": 100, \"budgetMs\": -3}");
        Path folder = Files.createDirectories(RUN.resolve("resourcepacks/faithful/assets"));
        Files.writeString(folder.resolve("pack.mcmeta"), "{}");
        // The pack's File is the faithful folder, the parent of assets, and the pack holds only
        // assets/pack.mcmeta.
        packs = List.of(new Pack("faithful", folder.getParent().toFile()));
        // The config file is written before the host starts, so the first load reads these values.
        ForgeHost.start(RUN.toFile(), "net.landavan.welmebex.perf.forge.PerfForgeMod");
    }

    @BeforeEach
    void reset() {
        PerfRuntime.resetForTest();
    }

    @AfterEach
    void leave() throws Exception {
        ForgeHost.handle("leave");
    }

    /** What the reload mixins do: fingerprint, pace each listener, stitch unless skipped, close the reload. */
    static List<Object> reload(Object... listeners) {
        List<Object> ran = new ArrayList<>();
        // The packs are fingerprinted before any listener is asked, as at the start of a real
        // reload.
        ForgeBackend.beforeReload(packs);
        for (Object listener : listeners) {
            // A listener that may run now is added at once. A deferred one is handed a callback
            // that adds it later, when queued work is pumped, so ran shows the order in which
            // listeners actually ran.
            if (PerfRuntime.shouldRunListenerNow(ForgeBackend.listenerKey(listener), () -> ran.add(listener))) {
                ran.add(listener);
            }
        }
        // A two-sprite atlas is stitched unless the backend reports it can be skipped. The
        // unchanged-reload test reads PerfRuntime.atlasesRecorded to see whether this step ran.
        if (!ForgeBackend.canSkipTextureAtlas()) {
            new TextureMap("textures/atlas/blocks", Map.of("stone", new TextureAtlasSprite(0, 0, 16, 16, 1),
                    "water", new TextureAtlasSprite(16, 0, 16, 16, 32))).loadTextureAtlas(null);
        }
        // The reload is closed with the same packs, after the listeners and the atlas.
        ForgeBackend.afterReload(packs);
        return ran;
    }

    @Test
    void configIsClampedAndWrittenBack() throws Exception {
        // The values from start come back clamped, and the file on disk is rewritten with the
        // clamped minFps.
        PerfConfig cfg = PerfRuntime.config();
        assertEquals(2, cfg.rampStart);
        assertEquals(0.5, cfg.reloadShare);
        assertEquals(60, cfg.minFps);
        assertEquals(0.0, cfg.budgetMs);
        assertTrue(Files.readString(config).contains("\"minFps\": 60"));
    }

    @Test
    void framesFeedTheGovernorAndTheBudgetFollowsTheFpsLimit() throws Exception {
        // At a 30 fps limit, 70 frames pass the 64 samples the governor needs, and the budget
        // becomes 1000/30, about 33.33 ms.
        MC.field_71474_y.field_74350_i = 30;
        ForgeHost.handle("frames 70 1");
        assertTrue(PerfRuntime.governor().samples() >= 64);
        assertEquals(1000.0 / 30, PerfRuntime.governor().budgetMs(), 1e-9);
        MC.field_71474_y.field_74350_i = 120;
        // After 64 more frames at a 120 fps limit, the budget follows to 1000/120, about 8.33 ms.
        ForgeHost.handle("frames 64 0");
        assertEquals(1000.0 / 120, PerfRuntime.governor().budgetMs(), 1e-9);
    }

    @Test
    void joinArmsTheRampAndGuardUntilLeave() throws Exception {
        // While the ramp runs at render distance 8, the distance starts at 2 (the clamped
        // rampStart), and the guard answers 8 for ramping at distance 2.
        ForgeHost.handle("join");
        assertTrue(PerfRuntime.ramp().active());
        assertEquals(2, PerfRuntime.ramp().distance(8));
        assertEquals(8, PerfRuntime.guard().radius(true, 2));
        ForgeHost.handle("leave");
        assertFalse(PerfRuntime.ramp().active());
    }

    @Test
    void chunkUploadsGetATighterDeadline() {
        int before = PerfRuntime.throttledChunkUploads;
        long now = System.nanoTime();
        // A deadline 50 ms away is pulled in to at most 12 ms from now and counted as throttled. A
        // deadline only 1000 ns away is returned unchanged.
        long deadline = PerfRuntime.chunkUploadDeadlineNs(now + 50_000_000L);
        assertTrue(deadline - System.nanoTime() <= 12_000_000L, "capped at 12 ms at most");
        assertEquals(before + 1, PerfRuntime.throttledChunkUploads);
        assertEquals(now + 1000, PerfRuntime.chunkUploadDeadlineNs(now + 1000));
    }

    @Test
    void firstReloadDefersNonCriticalListenersUntilAMenuOpens() throws Exception {
        SoundHandler sounds = new SoundHandler();
        FontRenderer font = new FontRenderer();
        // On the first reload the sound handler is held back while the font renderer runs at once.
        List<Object> ran = reload(sounds, font, new TextureManager());
        assertFalse(ran.contains(sounds));
        assertTrue(ran.contains(font));
        // The title screen event does not release the deferred sounds; only the "gui menu" event
        // does.
        ForgeHost.handle("gui title");
        assertFalse(ran.contains(sounds));
        ForgeHost.handle("gui menu");
        assertTrue(ran.contains(sounds));
    }

    @Test
    void inWorldReloadIsPacedOverFramesMostVisibleFirst() throws Exception {
        // One reload outside a world comes first, so the reload after the join counts as an
        // in-world reload.
        reload();
        ForgeHost.handle("join");
        Runnable stats = () -> { };
        ParticleLoader particles = new ParticleLoader();
        TextureManager textures = new TextureManager();
        List<Object> ran = reload(stats, textures, particles);
        // Only the texture manager ran at once, and the other two wait in PerfRuntime's queue.
        assertEquals(List.of(textures), ran);
        assertEquals(2, PerfRuntime.queue().size());
        // The config's widest budget: on a busy machine these frames overrun 120 fps, which reads as pressure.
        PerfRuntime.config().budgetMs = 50;
        PerfRuntime.governor().setBudgetMs(50);
        try {
            // With the 50 ms budget, thirty frames drain the queue, particles before stats.
            ForgeHost.handle("frames 30 1");
        } finally {
            // Reset in finally, so the 50 ms value is undone even when the frames event throws.
            PerfRuntime.config().budgetMs = 0;
        }
        assertEquals(List.of(textures, particles, stats), ran);
    }

    @Test
    void unchangedReloadSkipsSoundsLanguageAndTheAtlas() {
        reload(new SoundHandler(), new LanguageManager());
        int recorded = PerfRuntime.atlasesRecorded;
        int skipped = PerfRuntime.skippedListeners;
        // The first reload records the fingerprint and the atlas. This identical reload runs
        // neither listener, counts two as skipped and leaves atlasesRecorded unchanged.
        List<Object> ran = reload(new SoundHandler(), new LanguageManager());
        assertTrue(ran.isEmpty());
        assertEquals(skipped + 2, PerfRuntime.skippedListeners);
        assertEquals(recorded, PerfRuntime.atlasesRecorded, "the atlas was not stitched again");
    }

    @Test
    void mipmapOnlyReloadKeepsTheWorldMeshes() throws Exception {
        // Two reloads outside a world, then a join and a reload with
        // MC.field_71474_y.field_151442_I at 2 instead of 4. The option is restored in finally.
        reload();
        reload();
        ForgeHost.handle("join");
        MC.field_71474_y.field_151442_I = 2;
        try {
            reload();
        } finally {
            MC.field_71474_y.field_151442_I = 4;
        }
        // The skip is granted once: the first call answers true and the second answers false.
        assertTrue(PerfRuntime.shouldSkipRebuild());
        assertFalse(PerfRuntime.shouldSkipRebuild(), "one rebuild is skipped");
    }
}
