// Stand-in for the game client: one instance (made by the constructor, as the game does); the open screen, the player
// and world (none until the host joins one); a game thread that runs the tasks handed to execute; the resources and
// atlases; a resource reload takes the pack folders under <fabric.runDir>/resourcepacks behind a loading screen that
// each game loop pass ticks.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.TextInputManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Entity crosshairPickEntity;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();

    private final User user = new User("Player", UUID.fromString("5f3e2a10-7c4b-4d2e-9a61-0b8c3d4e5f60"), "stand-in-token");
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final TextInputManager textInputManager = new TextInputManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private boolean gameLoadFinished;
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final MouseHandler mouseHandler = new MouseHandler();
    /** The local player's game mode; none until a world is joined. */
    public MultiPlayerGameMode gameMode;
    /** What the crosshair points at; nothing in the stand-in. */
    public HitResult hitResult;
    private final ShaderManager shaderManager = new ShaderManager();
    /** No account service here: a join is only printed. */
    private final MinecraftSessionService sessionService = (profileId, token, serverId) ->
            System.out.println("[session] " + profileId + " joins server " + serverId);
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private Thread gameThread;
    private final ExecutorService gameLoop = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        gameThread = thread;
        return thread;
    });

    protected Minecraft() {
        instance = this;
    }

    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    /** Runs the task on the game thread: at once when already there, else queued. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            gameLoop.execute(task);
        }
    }

    /** Closes the open screen (calling its removed) and opens the next one, laid out for the window. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null) {
            old.removed();
        }
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isPaused() {
        return false;
    }

    public User getUser() {
        return user;
    }

    public MinecraftSessionService getMinecraftSessionService() {
        return sessionService;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /**
     * Host side of joining a world (its connection, level and local player; with no server being connected to, a
     * single-player world and its server) and of leaving it (all null).
     */
    public void setWorld(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        singleplayerServer = connection != null && currentServer == null ? new IntegratedServer() : null;
        if (connection == null) {
            currentServer = null;
        }
    }

    /** Host side of ConnectScreen: the server being joined. */
    public void connectingTo(ServerData server) {
        currentServer = server;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    /** One pass of the game loop: the loading screen, if one is up. */
    public void runTick(boolean tick) {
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
            setScreenAndShow(new TitleScreen());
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

    /** Frames drawn in the last second: the stand-in draws none. */
    public int getFps() {
        return 0;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    /** The server of the single-player world being played, else null. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Leaves the world and opens the given screen. */
    public void disconnect(Screen next, boolean keepResourcePacks) {
        setWorld(null, null, null);
        setScreenAndShow(next);
    }
}
