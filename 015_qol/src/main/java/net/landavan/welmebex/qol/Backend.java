package net.landavan.welmebex.qol;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.landavan.welmebex.qol.ui.QolScreen;

/**
 * The version adapter. Everything the UI and module code needs from the running game
 * goes through this interface; the UI never touches the game directly.
 */
public interface Backend {
    // 2D drawing for module overlays: raw strings, items and icons.

    int textWidth(String text);

    void drawText(String text, float x, float y, int color, boolean shadow);

    /**
     * Item stacks travel as plain Object so this interface names no game class. Pass only stacks
     * obtained from this backend, such as heldItem, armor, newStack or itemStack.
     */
    void drawItem(Object itemStack, int x, int y);

    int guiWidth();

    int guiHeight();

    int guiScale();

    /** Raw height of the game window. */
    int windowHeight();

    /** Brackets a batch of shape drawing. */
    void beginShapes();

    /**
     * Closes the batch opened by beginShapes. The two calls are meant to be used in pairs.
     */
    void endShapes();

    // Game state.

    boolean inWorld();

    /** True while any screen is open. */
    boolean screenOpen();

    /** Opens the given screen. */
    void openScreen(QolScreen screen);

    int fps();

    /** Ping to the current server. */
    int ping();

    // Local player.

    double x();
    double y();
    double z();
    /** Previous-tick x, for speed calculation inbetween ticks. */
    double prevX();
    /**
     * Only x and z have a previous-tick value, so any speed built from this interface covers
     * horizontal movement only.
     */
    double prevZ();
    float yaw();
    float pitch();

    /**
     * Camera mode, numbered the same way as setPerspective below.
     */
    int perspective();
    void setPerspective(int mode); // 0 first person, 1 third person back, 2 third person front

    boolean keyDown(Key key);
    /**
     * Forces the pressed state of a game key. rawKeyDown, by contrast, reads a physical key by its
     * raw code.
     */
    void setKeyDown(Key key, boolean down);

    /** Game keys the core might need to read. */
    enum Key { FORWARD, BACK, LEFT, RIGHT, JUMP, ATTACK, USE, SPRINT, SNEAK }

    /** Raw key code bound to a game key. */
    int boundKey(Key key);

    /**
     * Display name for a raw code, the same code space as boundKey and Module.keyCode.
     */
    String keyName(int rawCode);

    /**
     * Reads a physical key directly, independent of bindings. Module.keyHeld relies on this.
     */
    boolean rawKeyDown(int rawCode);

    /**
     * Sidebar lines, top to bottom, as left and right halves (the right is usually
     * empty). Empty when there is no sidebar.
     */
    List<String[]> scoreboard();

    /** Hides the vanilla sidebar while our scoreboard module draws its own. */
    void hideVanillaScoreboard(boolean hide);

    // Inventory and items.

    Object armor(int slot); // 0 boots, 3 helmet
    Object heldItem();

    float durability(Object itemStack);

    /** Remaining durability of the stack. */
    int durabilityLeft(Object itemStack);

    int stackSize(Object itemStack);

    /** One status effect icon. */
    void drawEffectIcon(int x, int y, int iconIndex, int zLevel);

    /** One icon from the HUD icon sheet. */
    void drawIcon(int x, int y, int u, int v, int w, int h, int zLevel);

    // Status bar inputs.

    int foodLevel();
    float saturationLevel();

    float maxHealth();
    float absorption();

    /** Armor points the local player currently has. */
    int armorValue();

    /** False while the vanilla status bars are not shown. */
    boolean showsBars();

    /**
     * Experience orbs near the player, for the glowing highlight module.
     *
     * @return x, y, z of each orb within the radius
     */
    List<double[]> xpOrbs(double radius, int limit);

    /** Spawns one client-side particle, by name. */
    void particle(String name, double x, double y, double z, double velX, double velY, double velZ);

    /** Hitboxes near the local player, for the combat hitboxes overlay. */
    List<double[]> hitboxes(double radius, float partialTicks);

    // Food.

    /** Nutrition and saturation of the held item. */
    Food heldFood();

    // Brightness, read and restored by the fullbright module.

    float gamma();
    void setGamma(float gamma);

    /** Sets the local player's facing angles. */
    void setLook(float yaw, float pitch);

    // Hurt cam.

    /** The local player's hurt shake countdown, zero when idle. */
    int selfHurtTime();

    /**
     * Writing zero makes the player read as idle, per selfHurtTime.
     */
    void setSelfHurtTime(int ticks);

    float selfHealth();

    // Mouse sensitivity, zoom scales it and restores it on release.

    float sensitivity();

    /**
     * Qol.frameStart scales this for zoom and Qol.frameEnd writes the saved value back, so during
     * a zoom the reduced value only holds between those two calls.
     */
    void setSensitivity(float value);

    // Entities, handed over as plain values instead of entity references.

    List<Ent> nearby(double radius, boolean playersOnly);

    /**
     * Takes the same id as Ent.id and crosshairEntity.
     */
    Ent entity(int id);

    /**
     * An entity id, comparable with Ent.id.
     */
    int crosshairEntity();

    /** Current status effects on the local player, for the potion HUD. */
    List<Effect> effects();

    /** Registry name of the held item ("minecraft:iron_sword"). */
    String heldItemId();

    /** A stack of a given item. */
    Object newStack(String itemId);

    /** Number of items with the given id. */
    int countItem(String itemId);

    /** Current field of view. */
    float fov();

    /** Plays one of the game's own sounds at the local player, by name. */
    void playSound(String id, float volume, float pitch);

    /** Sets the local world time. */
    void setWorldTime(long day);

    /** Stops rain and thunder locally. */
    void clearWeather();

    /** One entry per registered item. */
    List<ItemInfo> allItems();

    /** A stack of a registered item. */
    Object itemStack(String id);

    String itemName(String id);

    /** Counts the items of each id into {@code out}. */
    void countItems(List<String> ids, int[] out);

    /** Opens the pause menu. */
    void openPauseMenu();

    /** True on a real remote server, false in single player. */
    boolean isMultiplayerServer();

    /** Address of the current server. */
    String currentServerIp();

    // Server switcher: the saved list and the live ping of each entry.

    List<ServerEntry> loadServers();

    /**
     * Pinging starts here, advances through tickServerPing and ends with stopServerPing. An
     * entry's ping stays -1 until it is known.
     */
    void pingServers(List<ServerEntry> servers);

    void tickServerPing();

    void stopServerPing();

    void joinServer(ServerEntry entry);

    /**
     * QolConfig keeps its file in an welmebex folder below this directory.
     */
    File configDir();

    /** Plays the vanilla UI click. */
    void click();

    /** One registered item. */
    final class ItemInfo {
        public String key;
        public String name;
        public String lower;
        /**
         * A backend item stack, like the ones from itemStack.
         */
        public Object stack;
    }

    /** Result of {@link #nearby}, plain values so the backend hands over data, not references. */
    final class Ent {
        /**
         * Uses the same id space as entity(int) and crosshairEntity.
         */
        public int id;
        public UUID uuid;
        public String name;
        public boolean player;
        public float health, maxHealth;
        public int hurtTime;
        public int armor;
        public double distance, reach;
        public double dx, dy, dz;
    }

    /** One status effect. */
    final class Effect {
        public String key;
        public String name;
        public int amplifier;
        public int duration;
        public int color;
        /** Index into the status icon sheet, -1 when missing. */
        public int icon = -1;
    }

    /** Nutrition of the held item. */
    final class Food {
        public int nutrition;
        public float saturation;
    }

    /** One server list entry, with its own label, ping and live state. */
    final class ServerEntry {
        public String name;
        public String ip;
        public int state;
        public String playersText;
        public int onlinePlayers;
        public int maxPlayers;
        /** Ping in ms, -1 until known. */
        public long ping = -1;
        /** Backend handle for this entry. */
        public Object nativeRef;
    }
}
