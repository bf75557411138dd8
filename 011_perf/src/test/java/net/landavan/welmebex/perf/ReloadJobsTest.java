/*
 * Runs resource reloads through the client stub with fake listeners and checks the scheduling the
 * mod adds: an early title screen on the first load, seamless in-world reloads whose applies are
 * paced over frames, a smart reload that keeps chunk meshes when only textures changed, and atlas
 * uploads spread across frames. Tests run in a fixed order because the first stands for the game's
 * initial load. Each Loader records its name in APPLIED when its apply step runs, which most
 * assertions read; leave waits for any reload to end before clearing listeners, packs and APPLIED.
 */
package net.landavan.welmebex.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.realmsclient.client.RealmsClient;
import net.landavan.welmebex.perf.mixin.Mixins;
import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.Transparency;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Reload jobs, in the game's order: the early title of the first load, then in-world reloads. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReloadJobsTest {
    static final Hooks.Client MC = Hooks.MC;
    /**
     * Filled from whatever thread runs the apply executor and read from the test thread, so it is
     * a copy-on-write list.
     */
    static final List<String> APPLIED = new CopyOnWriteArrayList<>();

    /** A listener named like a game part; its work ends when {@code work} completes, then its apply is queued. */
    record Loader(String name, CompletableFuture<Void> work, CountDownLatch queued) implements PreparableReloadListener {
        Loader(String name) {
            this(name, CompletableFuture.completedFuture(null), new CountDownLatch(1));
        }

        /**
         * Waits at the preparation barrier on the prepare executor, flattens the future that wait
         * returns, then waits for work; only then is the apply handed to the apply executor, and
         * queued counts down right after that hand-off and before the apply runs, so a test can
         * tell queued from applied.
         */
        @Override
        public CompletableFuture<Void> reload(SharedState state, Executor prepare, PreparationBarrier barrier, Executor apply) {
            return CompletableFuture.supplyAsync(() -> barrier.wait(null), prepare).thenCompose(waited -> waited)
                    .thenCompose(v -> work).thenRunAsync(() -> APPLIED.add(name), task -> {
                        apply.execute(task);
                        queued.countDown();
                    });
        }

        @Override
        public String getName() {
            return name;
        }
    }

    static Path pack(String name, String file, byte[] content) throws Exception {
        Path pack = Hooks.RUN.resolve("resourcepacks/" + name);
        Path path = pack.resolve("assets/minecraft/" + file);
        Files.createDirectories(path.getParent());
        Files.write(path, content);
        return pack;
    }

    /**
     * The size goes into the low byte of both four-byte fields after the IHDR tag and pixel is the
     * last byte, so two calls that differ only in pixel give different content with the same size.
     */
    static byte[] png(int size, int pixel) {
        byte[] png = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, (byte) size,
                0, 0, 0, (byte) size, 8, 6, 0, 0, 0, (byte) pixel};
        return png;
    }

    /**
     * A 16 by 16 sprite at horizontal offset x with the given frame count and both Transparency
     * flags false.
     */
    static TextureAtlasSprite sprite(int x, int frames) {
        return new TextureAtlasSprite(x, 0, new SpriteContents(16, 16, frames), new Transparency(false, false));
    }

    /** Asks for a reload on the game thread, as the game does. */
    static CompletableFuture<Void> reload(boolean force, GameLoadCookie cookie) {
        return Hooks.onGameThread(() -> MC.reloadResourcePacks(force, cookie));
    }

    /** A forced reload whose model work ends once the new resources are hashed, as a model bake outlasts the hash. */
    static void reloadAfterTheHash() {
        CompletableFuture<Void> models = new CompletableFuture<>();
        // Replaces the first listener, so callers need one in place; the models future completes
        // only once SmartReload's private after future completes, and that field is read after the
        // reload is requested.
        MC.listeners.set(0, new Loader("ModelManager", models, new CountDownLatch(1)));
        reload(true, null);
        ((CompletableFuture<?>) Hooks.field(SmartReload.class, "after")).thenRun(() -> models.complete(null));
    }

    @BeforeEach
    void healthyFrames() {
        Hooks.wideBudget();
    }

    @AfterEach
    void leave() throws Exception {
        // Waits for a reload still running so its late applies cannot land in the next test's
        // APPLIED.
        Hooks.tickUntil(() -> !SeamlessReload.busy(), "the reload never ended");
        MC.setLevel(null);
        MC.player = null;
        MC.listeners.clear();
        MC.packs.clear();
        APPLIED.clear();
        PerfClientMod.CONFIG.atomicSwap = true;
        Hooks.frameRateBudget();
    }

    @Test
    @Order(1)
    void earlyTitleShowsTheMenuOnceTheCriticalListenersAreDone() throws Exception {
        PerfClientMod.CONFIG.earlyTitle = true;
        Operation<GameLoadCookie> made = args -> new GameLoadCookie((RealmsClient) args[0], (GameConfig.QuickPlayData) args[1]);
        // The cookie is made through the mod's handler, which gets the original constructor as an
        // Operation to call.
        GameLoadCookie cookie = Mixins.handler(Mixins.RELOAD, "welmebex$cookie", new RealmsClient(), new GameConfig.QuickPlayData(null), made);
        CompletableFuture<Void> sounds = new CompletableFuture<>();
        MC.listeners.add(new FontManager(MC.getAtlasManager()));
        MC.listeners.add(new Loader("SoundManager", sounds, new CountDownLatch(1)));
        CompletableFuture<Void> loaded = Hooks.onGameThread(() -> {
            CompletableFuture<Void> reload = MC.reloadResourcePacks(false, cookie);
            assertInstanceOf(LoadingOverlay.class, MC.gui.overlay());
            return reload;
        });
        // The title screen must show while the sound work is still pending, with the overlay gone
        // and the whole reload not yet done.
        Hooks.tickUntil(() -> MC.gui.screen() instanceof TitleScreen, "no early title");
        assertNull(MC.gui.overlay());
        assertFalse(loaded.isDone());

        // Opening another screen through the gate handler brings the loading overlay back until
        // the whole load ends.
        Mixins.handler(Mixins.GUI, "welmebex$gate", new Screen(Component.literal("Options")) { }, new CallbackInfo("setScreen", false));
        assertInstanceOf(LoadingOverlay.class, MC.gui.overlay(), "another menu waits for the whole load");
        sounds.complete(null);
        Hooks.ticks(5);
        assertTrue(loaded.isDone());
        assertNull(MC.gui.overlay());
        // FontManager is not a Loader and records nothing, so the sound listener is the only
        // entry.
        assertEquals(List.of("SoundManager"), APPLIED);
    }

    @Test
    @Order(2)
    void seamlessReloadKeepsTheWorldOnScreenAndPacesTheAppliesMostVisibleFirst() throws Exception {
        Hooks.join();
        PerfClientMod.CONFIG.atomicSwap = false;
        // One latch shared by all 12 loaders, so the await below passes only once every apply is
        // queued.
        CountDownLatch queued = new CountDownLatch(12);
        CompletableFuture<Void> now = CompletableFuture.completedFuture(null);
        for (int i = 0; i < 10; i++) MC.listeners.add(new Loader("SoundManager" + i, now, queued));
        MC.listeners.add(new Loader("ParticleEngine", now, queued));
        MC.listeners.add(new Loader("TextureManager", now, queued));
        CompletableFuture<Void> first = reload(true, null);
        assertNull(MC.gui.overlay(), "no loading screen");
        assertTrue(queued.await(20, TimeUnit.SECONDS));
        Hooks.tickUntil("reload: ");
        // TextureManager was registered last yet applies first, and ParticleEngine second, so the
        // order follows visibility rather than registration.
        assertEquals("TextureManager", APPLIED.get(0));
        assertTrue(APPLIED.size() <= 8, "at most 8 tasks a frame");
        Hooks.tickUntil(() -> APPLIED.size() > 2, "paced");
        assertEquals("ParticleEngine", APPLIED.get(1));
        assertTrue(APPLIED.size() < 12);

        // A plain reload asked for mid-run waits for the first to finish; both run the same 12
        // listeners, which makes 24 applies in all.
        CompletableFuture<Void> second = reload(false, null);
        Hooks.tickUntil("the waiting reload starts now");
        assertTrue(first.isDone());
        Hooks.tickUntil("reload finished");
        assertTrue(second.isDone());
        assertEquals(24, APPLIED.size());
        assertNull(MC.gui.overlay());
    }

    @Test
    @Order(3)
    void smartReloadKeepsTheMeshesWhenOnlyPixelsChangedAndRebuildsOnNewGeometry() throws Exception {
        Hooks.join();
        Identifier blocks = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
        Hooks.Atlas atlas = new Hooks.Atlas(blocks);
        // The block atlas holds stone at offset 0 in a 64 by 64 sheet, with one frame.
        atlas.upload(new SpriteLoader.Preparations(64, 64, 0, Map.of(Identifier.withDefaultNamespace("block/stone"), sprite(0, 1))));
        MC.getAtlasManager().add(atlas, blocks);
        MC.packs.add(pack("base", "models/block/stone.json", "{\"parent\":\"block/cube_all\"}".getBytes()));
        pack("base", "textures/block/stone.png", png(16, 1));
        MC.listeners.add(new Loader("ModelManager"));
        CompletableFuture<Void> base = reload(true, null);
        Hooks.tickUntil(base::isDone, "not loaded");
        SmartReload.learn();
        // learn may return before the fingerprint exists, so the test polls the private field.
        Hooks.tickUntil(() -> Hooks.field(SmartReload.class, "knownFingerprint") != null, "the loaded resources never hashed");
        MC.extracted.clear();

        MC.packs.add(pack("retexture", "textures/block/stone.png", png(16, 2)));
        reloadAfterTheHash();
        Hooks.tickUntil("only pixels changed, the world stays on screen");
        // -208 is -13 × 16 and 223 is 14 × 16 − 1, so the dirty box covers chunk columns -13
        // through 13 on both axes.
        assertEquals(List.of("dirty -208..223 -208..223"), MC.extracted, "13 chunks around the player");

        // A new model file counts as geometry, so this reload falls back to allChanged and kept
        // stays at the one pixel-only reload.
        MC.packs.add(pack("remodel", "models/block/dirt.json", "{}".getBytes()));
        reloadAfterTheHash();
        Hooks.tickUntil("layout or geometry resources changed, the world is rebuilt");
        assertEquals(List.of("dirty -208..223 -208..223", "allChanged"), MC.extracted);
        assertEquals(1, SmartReload.kept);
    }

    @Test
    @Order(4)
    void atlasUploadIsSpreadOverFramesWhileAReloadRunsInTheWorld() throws Exception {
        Hooks.join();
        PerfClientMod.CONFIG.atomicSwap = false;
        CompletableFuture<Void> models = new CompletableFuture<>();
        MC.listeners.add(new Loader("ModelManager", models, new CountDownLatch(1)));
        // Sliced uploads are allowed only while a reload runs: false before, true once one is
        // requested, false again after it ends.
        assertFalse(AtlasUploads.allowed());
        reload(true, null);
        assertTrue(AtlasUploads.allowed());
        Hooks.Atlas atlas = new Hooks.Atlas(Identifier.withDefaultNamespace("textures/atlas/items.png"));
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        for (int i = 0; i < 100; i++) sprites.add(sprite(i * 16, 1));
        sprites.add(sprite(1600, 4));
        AtlasUploads.queue(atlas, sprites);
        Hooks.ticks(1);
        assertEquals(List.of(), atlas.batches, "nothing in the frame right after queueing");
        Hooks.tickUntil("100 sprites copied in 2 frames");
        // The batches add up to 100, so the four-frame sprite is not among the sliced copies, and
        // the frame right after queueing copies nothing.
        assertEquals(List.of(32, 68), atlas.batches);
        models.complete(null);
        Hooks.tickUntil("reload finished");
        assertFalse(AtlasUploads.allowed());
    }
}
