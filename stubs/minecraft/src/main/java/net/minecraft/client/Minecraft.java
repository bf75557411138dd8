// Stand-in for the game client: one instance (made by the constructor, as the game does); its game loop runs the tasks handed to execute and ticks the loading screen; a resource reload takes the pack folders under <fabric.runDir>/resourcepacks.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread gameThread;
    private boolean gameLoadFinished;

    protected Minecraft() {
        instance = this;
    }

    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    /** Runs the task on the game thread: at once when called there, else at the next game loop pass. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One pass of the game loop: the queued tasks, then the loading screen. */
    public void runTick(boolean tick) {
        gameThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (gui.overlay() instanceof LoadingOverlay loading) {
            loading.tick();
        }
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Reloads every resource with the pack folders, behind the loading screen; the first load has a cookie. */
    public CompletableFuture<Void> reloadResourcePacks(boolean force, GameLoadCookie cookie) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ReloadInstance reload = resourceManager.createReload(ForkJoinPool.commonPool(), this::execute,
                CompletableFuture.completedFuture(Unit.INSTANCE), packs());
        gui.setOverlay(new LoadingOverlay(this, reload, error -> {
            if (cookie != null) {
                onResourceLoadFinished(cookie);
            }
            done.complete(null);
        }, !force));
        return done;
    }

    /** The step after the first load: the title screen. */
    protected void onResourceLoadFinished(GameLoadCookie cookie) {
        if (!gameLoadFinished) {
            gameLoadFinished = true;
            gui.setScreen(new TitleScreen());
        }
    }

    private static List<Path> packs() {
        Path dir = Path.of(System.getProperty("fabric.runDir", "run"), "resourcepacks");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> packs = Files.list(dir)) {
            return packs.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
