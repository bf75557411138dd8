/*
 * Harness for the perf tests. On first use of the class, the static block writes a broken config,
 * copies stdout into OUT line by line, builds the Client and starts the launcher, once per JVM.
 * Client overrides runTick, setLevel and reloadResourcePacks to call the mixins' handlers through
 * Mixins.handler. A reload therefore runs welmebex$once, then welmebex$start around
 * SimpleReloadInstance.create, then welmebex$seamless before the overlay is set. tick and
 * onGameThread post work to the game thread through Minecraft.execute and block until it finishes.
 * tickUntil repeats ticks until a condition holds or 20 s pass.
 */
package net.landavan.welmebex.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.perf.mixin.LoadingOverlayAccessor;
import net.landavan.welmebex.perf.mixin.MinecraftInvoker;
import net.landavan.welmebex.perf.mixin.Mixins;
import net.landavan.welmebex.perf.mixin.TextureAtlasAccessor;
import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The stand-in game with the perf mixins' handlers called where their targets would (the host applies no mixin): the
 * client started once from fabric.mod.json on a broken config file, and stdout kept so a test can wait for a trace line.
 */
final class Hooks {
    /**
     * The run folder comes from the fabric.runDir property, or target/run.
     */
    static final Path RUN = Path.of(System.getProperty("fabric.runDir", "target/run"));
    /**
     * A copy-on-write list, because whichever thread prints adds lines while tests read and clear
     * it.
     */
    static final List<String> OUT = new CopyOnWriteArrayList<>();
    static final Client MC;
    static final Launcher LAUNCHER;

    static {
        try {
            Files.createDirectories(RUN.resolve("config"));
            // Written before Launcher.start, so the client's first config load reads this
            // incomplete JSON.
            Files.writeString(RUN.resolve("config/welmebex-perf.json"), "{\"reloadShare\": 0.3,");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PrintStream out = System.out;
        // Every byte still goes to the real stdout. Bytes gather until a newline, and the gathered
        // bytes then become one OUT entry. Synchronized so bytes from two threads do not mix
        // inside one buffer. A carriage return before the newline stays in the line, which does
        // not affect contains checks.
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                OUT.add(line.toString());
                line.reset();
            }
        }, true));
        // MC exists before the launcher starts the mod.
        MC = new Client();
        LAUNCHER = Launcher.start();
    }

    private Hooks() {
    }

    /** Runs game-loop passes until a line printed from now on holds {@code text}; fails after 20 s. */
    static void tickUntil(String text) throws InterruptedException {
        // Cleared before waiting, so an older line cannot satisfy the check, and again after, so
        // the next wait starts empty.
        OUT.clear();
        tickUntil(() -> OUT.stream().anyMatch(line -> line.contains(text)), "never printed: " + text);
        OUT.clear();
    }

    static void tickUntil(BooleanSupplier done, String failure) throws InterruptedException {
        // The condition is checked before each pass, so a condition already true returns without a
        // tick. The deadline is checked only after a failed check, and the failure message
        // includes every line in OUT. Each pass sleeps 2 ms.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(failure + "\n" + OUT);
            tick();
        }
    }

    static void ticks(int count) throws InterruptedException {
        // Sleeps 2 ms after each pass.
        for (int i = 0; i < count; i++, Thread.sleep(2)) tick();
    }

    /** One game loop pass, on the game thread. */
    static void tick() {
        // MC::execute as the executor queues the pass on the game thread. join blocks the caller
        // and rethrows any failure wrapped in a CompletionException.
        CompletableFuture.runAsync(() -> MC.runTick(true), MC::execute).join();
    }

    /** Runs the task on the game thread, where the game does what it asks, and gives its result. */
    static <T> T onGameThread(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, MC::execute).join();
    }

    /** A field of the object, or a static one of the class given. */
    static Object field(Object target, String name) {
        try {
            // A Class argument reads a static field of that class. Otherwise the search starts at
            // the object's class and walks up the superclasses. When no class up to the root
            // declares the name, the NoSuchFieldException becomes an IllegalStateException.
            for (Class<?> type = target instanceof Class<?> owner ? owner : target.getClass(); ; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException e) {
                    if (type.getSuperclass() == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // Unlike field, only the direct superclass is searched, which fits Overlay, whose
            // fields are declared by LoadingOverlay.
            Field field = target.getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Frames are judged against the config's widest budget (50 ms) until {@link #frameRateBudget}: on a busy machine
     * this loop's passes overrun the 120 fps budget (8 ms), which the governor reads as pressure that holds paced work.
     */
    static void wideBudget() {
        PerfClientMod.CONFIG.budgetMs = 50;
        PerfClientMod.GOVERNOR.setBudgetMs(50);
    }

    /** Back to the budget of the frame-rate limit (read again every 64 frames; 60 fps until then). */
    static void frameRateBudget() {
        PerfClientMod.CONFIG.budgetMs = 0;
        PerfClientMod.GOVERNOR.setBudgetMs(1000.0 / 60);
    }

    static void join() {
        // The level is set first, and the player and the extractor get that same level.
        ClientLevel level = new ClientLevel();
        MC.setLevel(level);
        MC.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Player"), new ClientPacketListener());
        MC.extractor.setLevel(level);
    }

    /** Minecraft with MinecraftMixin, MinecraftReloadMixin, ReloadableResourceManagerMixin, GuiMixin and MinecraftInvoker. */
    static final class Client extends Minecraft implements MinecraftInvoker {
        /**
         * Tests fill these. Each reload that is not cancelled builds a new manager from packs, and
         * the previous manager stays in place until then.
         */
        final List<PreparableReloadListener> listeners = new ArrayList<>();
        final List<Path> packs = new ArrayList<>();
        final List<String> extracted = new CopyOnWriteArrayList<>();
        /**
         * The list is handed to Mixins.extractor and is copy-on-write, so the test thread can read
         * it while the game thread runs.
         */
        final LevelExtractor extractor = Mixins.extractor(extracted);
        /**
         * An empty manager until the first reload.
         */
        ResourceManager resources = new MultiPackResourceManager(List.of());

        @Override
        public ResourceManager getResourceManager() {
            return resources;
        }

        @Override
        public void runTick(boolean tick) {
            super.runTick(tick);
            // The frame handler runs after super.runTick, with a CallbackInfo that cannot be
            // cancelled.
            Mixins.handler(Mixins.MINECRAFT, "welmebex$frame", tick, new CallbackInfo("runTick", false));
        }

        @Override
        public void setLevel(ClientLevel level) {
            // The handler sees the new level before super stores it.
            Mixins.handler(Mixins.MINECRAFT, "welmebex$setLevel", level, new CallbackInfo("setLevel", false));
            super.setLevel(level);
        }

        @Override
        @SuppressWarnings("unchecked")
        public CompletableFuture<Void> reloadResourcePacks(boolean force, GameLoadCookie cookie) {
            // Cancellable: when welmebex$once cancels, its return value is handed back and nothing
            // else is built.
            CallbackInfoReturnable<CompletableFuture<Void>> once = new CallbackInfoReturnable<>("reloadResourcePacks", true);
            Mixins.handler(Mixins.RELOAD, "welmebex$once", force, cookie, once);
            if (once.isCancelled()) return once.getReturnValue();
            resources = new MultiPackResourceManager(packs);
            // Performs the original SimpleReloadInstance.create, unpacking the six arguments in
            // the order welmebex$start passes them to original.call.
            Operation<ReloadInstance> create = args -> SimpleReloadInstance.create((ResourceManager) args[0],
                    (List<PreparableReloadListener>) args[1], (Executor) args[2], (Executor) args[3],
                    (CompletableFuture<Unit>) args[4], (boolean) args[5]);
            // Receives what the real call site would pass: the common ForkJoinPool for background
            // work, this client's execute for game work, an already completed wait future and
            // profiling off.
            ReloadInstance reload = Mixins.handler(Mixins.RESOURCES, "welmebex$start", resources, listeners,
                    ForkJoinPool.commonPool(), (Executor) this::execute, CompletableFuture.completedFuture(Unit.INSTANCE),
                    false, create);
            CompletableFuture<Void> done = new CompletableFuture<>();
            // On finish, allChanged runs only while a level is set, and the cookie is finished
            // only when one was given. done completes normally even when the overlay reports an
            // error, and !force becomes fadeIn.
            LoadingOverlay overlay = new Overlay(this, reload, error -> {
                if (level != null) extractor.allChanged();
                if (cookie != null) onResourceLoadFinished(cookie);
                done.complete(null);
            }, !force);
            CallbackInfo setOverlay = new CallbackInfo("setOverlay", true);
            // When welmebex$seamless cancels, the overlay is never installed on gui.
            Mixins.handler(Mixins.GUI, "welmebex$seamless", overlay, setOverlay);
            if (!setOverlay.isCancelled()) gui.setOverlay(overlay);
            return done;
        }

        @Override
        public void welmebex$onResourceLoadFinished(GameLoadCookie cookie) {
            // Forwards to the game's onResourceLoadFinished so the mixins can reach it through
            // MinecraftInvoker.
            onResourceLoadFinished(cookie);
        }

        @Override
        public CompletableFuture<Void> welmebex$reload(boolean force, GameLoadCookie cookie) {
            return reloadResourcePacks(force, cookie);
        }
    }

    /**
     * Reads and writes LoadingOverlay's private fields by name through field and set.
     */
    static final class Overlay extends LoadingOverlay implements LoadingOverlayAccessor {
        Overlay(Minecraft mc, ReloadInstance reload, java.util.function.Consumer<java.util.Optional<Throwable>> onFinish,
                boolean fadeIn) {
            super(mc, reload, onFinish, fadeIn);
        }

        /**
         * The field is looked up by name on every call, so a field that does not exist fails only
         * when an accessor is used.
         */
        public ReloadInstance welmebex$reload() { return (ReloadInstance) field(this, "reload"); }
        public long welmebex$fadeOutStart() { return (long) field(this, "fadeOutStart"); }
        public long welmebex$fadeInStart() { return (long) field(this, "fadeInStart"); }
        public void welmebex$setFadeInStart(long value) { set(this, "fadeInStart", value); }
    }

    /** TextureAtlas with TextureAtlasAccessor and TextureAtlasUploadMixin's upload target. */
    static final class Atlas extends TextureAtlas implements TextureAtlasAccessor, AtlasUploads.Target {
        /**
         * Each upload call records only the size of the batch it was given, so tests can check how
         * sprites were split.
         */
        final List<Integer> batches = new CopyOnWriteArrayList<>();

        Atlas(Identifier id) {
            super(id);
        }

        @SuppressWarnings("unchecked")
        public Map<Identifier, TextureAtlasSprite> welmebex$sprites() { return (Map<Identifier, TextureAtlasSprite>) field(this, "texturesByName"); }
        public int welmebex$width() { return (int) field(this, "width"); }
        public int welmebex$height() { return (int) field(this, "height"); }
        public void welmebex$uploadSprites(List<TextureAtlasSprite> sprites) { batches.add(sprites.size()); }
        public String welmebex$name() { return "test atlas"; }
    }
}
