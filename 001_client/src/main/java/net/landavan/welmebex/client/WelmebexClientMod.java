/*
 * Fabric client entry point that loads the JSON config and auth store from the config directory,
 * then builds the stats, matchmaking, event and kit managers. It wires HUDs, screen hooks,
 * connection and tick handlers, Discord presence and client commands. The managers read the API
 * base URL through suppliers over the static config, so they see whatever config object is
 * current. Each setter below changes the shared config in place and saves it at once. Setters that
 * affect the presence text, such as the category and Discord settings, also push a new activity.
 */
package net.landavan.welmebex.client;

import java.io.IOException;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.landavan.welmebex.client.commands.WelmebexCommand;
import net.landavan.welmebex.client.commands.EventJoinCommand;
import net.landavan.welmebex.client.commands.TierlistCommand;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.config.WelmebexConfigStore;
import net.landavan.welmebex.client.discord.DiscordActivityManager;
import net.landavan.welmebex.client.gui.ui.NotificationHud;
import net.landavan.welmebex.client.gui.ui.QueueHud;
import net.landavan.welmebex.client.kits.KitCatalog;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.qol.QolFeatureRegistry;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All client-wide state lives in static fields, so other client code reaches it through these
 * static getters rather than through the instance Fabric creates.
 */
public class WelmebexClientMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("Welmebex");
    public static final String MOD_ID = "welmebex";

    /**
     * These stay null until onInitializeClient runs, so their getters return null before then.
     */
    private static EloCacheManager cacheManager;
    private static MatchmakingManager matchmakingManager;
    private static EventManager eventManager;
    private static WelmebexConfigStore configStore;
    private static ModAuthTokenStore authTokenStore;
    /**
     * Starts as defaults so getConfig and the setters have an object before the file is read.
     * Load, reload and reset replace the reference rather than copying into it, so a caller that
     * kept an earlier getConfig result does not see later reloads.
     */
    private static WelmebexConfigData config = WelmebexConfigData.defaults();
    /**
     * Created with the class and final; refreshDiscordActivity is the only place here that
     * reconfigures it, and the stopping hook shuts it down.
     */
    private static final DiscordActivityManager discordActivityManager = new DiscordActivityManager();

    /** Tick counter that fires {@link #refreshDiscordActivity()} every ~30 s while in-world. */
    private static int discordRefreshTicks = 0;

    /** Shared kit catalogue; loaded from disk, then refreshed asynchronously. */
    private static KitCatalog kitCatalog;

    /**
     * Order matters for the first half: the config and stores must exist before the managers, and
     * the kit catalogue is read from disk before its background refresh starts. Hooks registered
     * afterwards only run once the client is up.
     */
    @Override
    public void onInitializeClient() {
        LOGGER.info("Starting Welmebex Client API Fetcher!");

        // Both files, plus welmebex-kits.json below, resolve inside Fabric's config directory.
        configStore = new WelmebexConfigStore(FabricLoader.getInstance().getConfigDir().resolve("welmebex.json"));
        authTokenStore = new ModAuthTokenStore(FabricLoader.getInstance().getConfigDir().resolve("welmebex-auth.json"));
        WelmebexConfigStore.LoadResult loadResult = configStore.load();
        config = loadResult.data();
        // A backup path takes precedence over the migrated flag, so at most one of the two
        // messages is logged.
        if (loadResult.brokenBackupPath() != null) {
            LOGGER.warn("[Welmebex] Config was invalid and has been backed up to {}", loadResult.brokenBackupPath());
        } else if (loadResult.migratedOrRecovered()) {
            LOGGER.info("[Welmebex] Config migrated to version {}", Integer.valueOf(7));
        }

        // Initialize managers with the configured API base URL.
        cacheManager = new EloCacheManager(() -> config.api_base_url);
        // The stats source never blocks: it returns whatever stale cached entry exists, and on a
        // miss it starts a fetch and returns null, so callers get data on a later call once the
        // fetch lands.
        QolFeatureRegistry.setStatsSource(uuid -> {
            PlayerStats stats = cacheManager.getStale(uuid);
            if (stats == null) cacheManager.requestStats(uuid);
            return stats;
        }, () -> isAutoKitEnabled() ? getLastAutoKitCategory() : getSelectedCategory());
        matchmakingManager = new MatchmakingManager(() -> config.api_base_url);

        // Load the kit catalogue from disk first, then refresh it in the background.
        kitCatalog = new KitCatalog(FabricLoader.getInstance().getConfigDir().resolve("welmebex-kits.json"),
            () -> config.api_base_url);
        // Loading from disk first gives the catalogue contents right away; refreshAsync then
        // updates it in the background.
        kitCatalog.loadFromDisk();
        kitCatalog.refreshAsync(true);

        // Initialize event manager and start it
        eventManager = new EventManager(() -> config.api_base_url);
        eventManager.start();

        AutoKitManager.register();
        Hotkeys.init();

        // Queue HUD.
        QueueHud.init();

        // Notification HUD, attached to every screen after it initializes.
        NotificationHud.init();
        // Runs after every screen init. The notification HUD goes on every screen, but the extra
        // menu buttons only on the pause and multiplayer screens.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register(
            (client, screen, sw, sh) -> {
                NotificationHud.attach(screen);
                // Extra menu buttons on the pause and multiplayer screens.
                if (screen instanceof net.minecraft.client.gui.screens.PauseScreen
                    || screen instanceof net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen) {
                    net.landavan.welmebex.client.gui.ui.MenuButtons.attach(screen);
                }
            }
        );

        MatchPayloadSender.init();

        // Sweep the nametag layout cache at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            NametagLayoutCache.tickSweep();
        });

        // --- Discord Rich Presence ---
        refreshDiscordActivity();
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> discordActivityManager.shutdown());

        // Reset transient matchmaking status on join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (matchmakingManager != null) {
                matchmakingManager.clearTransientStatus();
            }
            if (matchmakingManager != null) matchmakingManager.onJoinServer();
            refreshDiscordActivity();
        });
        // On disconnect the social client goes offline and the presence falls back toward the
        // main-menu text.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SocialClient.markOffline();
            if (matchmakingManager != null) {
                matchmakingManager.clearTransientStatus();
            }
            refreshDiscordActivity();
        });

        // Periodically refresh the Discord activity while in-world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player != null) {
                discordRefreshTicks++;
                if (discordRefreshTicks >= 600) { // ~30 s
                    discordRefreshTicks = 0;
                    refreshDiscordActivity();
                }
            } else {
                discordRefreshTicks = 0;
            }
            SocialClient.tick(client);
            if (matchmakingManager != null) matchmakingManager.tickFfa();

            AccountLinkClient.refreshAuthTokenIfNeeded();
        });

        // --- Register client-side commands ---
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            TierlistCommand.register(dispatcher);
            WelmebexCommand.register(dispatcher);
            EventJoinCommand.register(dispatcher);
        });

        LOGGER.info("[Welmebex] Client mod initialized. Commands /tierlist and /welmebex are ready.");
    }

    public static EloCacheManager getCacheManager() { return cacheManager; }

    /** Shared kit catalogue. Returns null until {@link #onInitializeClient} runs. */
    public static KitCatalog getKitCatalog() { return kitCatalog; }
    public static MatchmakingManager getMatchmakingManager() { return matchmakingManager; }
    public static EventManager getEventManager() { return eventManager; }

    public static WelmebexConfigData getConfig() { return config; }

    public static ModAuthTokenStore getAuthTokenStore() { return authTokenStore; }

    /**
     * Returns the literal "uninitialized" before onInitializeClient has created the store.
     */
    public static String getConfigPath() {
        return configStore == null ? "uninitialized" : configStore.path().toString();
    }

    /**
     * Returns false before init. Only the loaded data is kept, so a broken-file backup or
     * migration during a reload is not logged here, unlike at startup. The presence is refreshed
     * because the selected category may have changed.
     */
    public static boolean reloadConfig() {
        if (configStore == null) return false;
        config = configStore.load().data();
        refreshDiscordActivity();
        return true;
    }

    /**
     * The config reference is replaced only when reset succeeds; on IOException the previous
     * in-memory config stays active and false is returned.
     */
    public static boolean resetConfig() {
        if (configStore == null) return false;
        try {
            config = configStore.reset();
            refreshDiscordActivity();
            return true;
        } catch (IOException ex) {
            LOGGER.warn("[Welmebex] Failed to reset config", ex);
            return false;
        }
    }

    /**
     * Persists in-place mutations of {@link #config}. Settings that were
     * written through the setter methods below already save automatically.
     */
    public static void persistConfig() {
        // Needed for code that edits fields of getConfig() directly, since those edits bypass the
        // setters and would otherwise only reach disk with the next setter call.
        saveConfig();
    }

    /**
     * A no-op before init. A failed write is only logged, so the change still applies for this
     * session but is lost on restart.
     */
    private static void saveConfig() {
        if (configStore == null) return;
        try {
            configStore.save(config);
        } catch (IOException ex) {
            LOGGER.warn("[Welmebex] Failed to save config", ex);
        }
    }

    /**
     * The category is normalized before storing and copied into the auto-kit fallback, so a manual
     * pick also becomes what auto-kit falls back to. This is the only setter that checks auto_kit
     * for null.
     */
    public static void setSelectedCategory(String category) {
        config.selected_category = PlayerStats.normalizeGamemode(category);
        if (config.auto_kit != null) {
            config.auto_kit.fallback_category = config.selected_category;
        }
        saveConfig();
        refreshDiscordActivity();
    }

    /** Records the auto-detected category AND makes it the active category. */
    public static void setAutoDetectedCategory(String category) {
        String normalized = PlayerStats.normalizeGamemode(category);
        if (normalized == null || normalized.isBlank()) return;
        config.auto_kit.last_detected_category = normalized;
        config.selected_category = normalized;
        saveConfig();
        refreshDiscordActivity();
    }

    /**
     * Only the detected value is cleared; selected_category keeps the category it last received
     * from detection, and the presence is not refreshed.
     */
    public static void clearAutoDetectedCategory() {
        config.auto_kit.last_detected_category = null;
        saveConfig();
    }

    public static String getSelectedCategory() {
        return config.selected_category;
    }

    /**
     * Clears both the manual selection and the fallback, so neither survives into the next
     * auto-kit fallback.
     */
    public static void clearSelectedCategory() {
        config.selected_category = null;
        config.auto_kit.fallback_category = null;
        saveConfig();
        refreshDiscordActivity();
    }

    public static boolean isAutoKitEnabled() {
        return config.auto_kit.enabled;
    }

    public static void setAutoKitEnabled(boolean enabled) {
        config.auto_kit.enabled = enabled;
        saveConfig();
    }

    /**
     * Each toggle method follows this pattern: flip through the setter, which saves, then read the
     * stored value back as the result.
     */
    public static boolean toggleAutoKitEnabled() {
        setAutoKitEnabled(!config.auto_kit.enabled);
        return config.auto_kit.enabled;
    }

    public static String getLastAutoKitCategory() {
        return config.auto_kit.last_detected_category;
    }

    public static String getAutoKitFallbackCategory() {
        return config.auto_kit.fallback_category;
    }

    /**
     * The fallback is normalized, and it fills selected_category only when that is null or blank;
     * an existing selection is never overwritten here.
     */
    public static void setAutoKitFallbackCategory(String category) {
        config.auto_kit.fallback_category = PlayerStats.normalizeGamemode(category);
        if (config.selected_category == null || config.selected_category.isBlank()) {
            config.selected_category = config.auto_kit.fallback_category;
        }
        saveConfig();
    }

    public static boolean isTablistEnabled() {
        return config.tablist_enabled;
    }

    public static void setTablistEnabled(boolean enabled) {
        config.tablist_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleTablistEnabled() {
        setTablistEnabled(!config.tablist_enabled);
        return config.tablist_enabled;
    }

    /**
     * Each tablist badge source is a separate flag under tablist_sources, saved immediately;
     * turning one off leaves the others unchanged.
     */
    public static boolean isMctiersTabBadgeEnabled() {
        return config.tablist_sources.mctiers;
    }

    public static void setMctiersTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.mctiers = enabled;
        saveConfig();
    }

    public static boolean toggleMctiersTabBadgeEnabled() {
        setMctiersTabBadgeEnabled(!config.tablist_sources.mctiers);
        return config.tablist_sources.mctiers;
    }

    public static boolean isPvptiersTabBadgeEnabled() {
        return config.tablist_sources.pvptiers;
    }

    public static void setPvptiersTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.pvptiers = enabled;
        saveConfig();
    }

    public static boolean togglePvptiersTabBadgeEnabled() {
        setPvptiersTabBadgeEnabled(!config.tablist_sources.pvptiers);
        return config.tablist_sources.pvptiers;
    }

    public static boolean isWelmebexTabBadgeEnabled() {
        return config.tablist_sources.welmebex;
    }

    public static void setWelmebexTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.welmebex = enabled;
        saveConfig();
    }

    public static boolean toggleWelmebexTabBadgeEnabled() {
        setWelmebexTabBadgeEnabled(!config.tablist_sources.welmebex);
        return config.tablist_sources.welmebex;
    }

    public static boolean isSubtiersTabBadgeEnabled() {
        return config.tablist_sources.subtiers;
    }

    public static void setSubtiersTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.subtiers = enabled;
        saveConfig();
    }

    public static boolean toggleSubtiersTabBadgeEnabled() {
        setSubtiersTabBadgeEnabled(!config.tablist_sources.subtiers);
        return config.tablist_sources.subtiers;
    }

    public static boolean isFlowpvpTabBadgeEnabled() {
        return config.tablist_sources.flowpvp;
    }

    public static void setFlowpvpTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.flowpvp = enabled;
        saveConfig();
    }

    public static boolean toggleFlowpvpTabBadgeEnabled() {
        setFlowpvpTabBadgeEnabled(!config.tablist_sources.flowpvp);
        return config.tablist_sources.flowpvp;
    }

    public static boolean isMcpvpTabBadgeEnabled() {
        return config.tablist_sources.mcpvp;
    }

    public static void setMcpvpTabBadgeEnabled(boolean enabled) {
        config.tablist_sources.mcpvp = enabled;
        saveConfig();
    }

    public static boolean toggleMcpvpTabBadgeEnabled() {
        setMcpvpTabBadgeEnabled(!config.tablist_sources.mcpvp);
        return config.tablist_sources.mcpvp;
    }

    /**
     * Nametag settings are kept apart from the tablist ones, so enabling nametags does not change
     * tablist_enabled.
     */
    public static boolean isNametagEnabled() {
        return config.nametag_enabled;
    }

    public static void setNametagEnabled(boolean enabled) {
        config.nametag_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleNametagEnabled() {
        setNametagEnabled(!config.nametag_enabled);
        return config.nametag_enabled;
    }

    public static boolean isFastNamesEnabled() {
        return config.nametag_fast_names;
    }

    public static void setFastNamesEnabled(boolean enabled) {
        config.nametag_fast_names = enabled;
        saveConfig();
    }

    public static boolean toggleFastNamesEnabled() {
        setFastNamesEnabled(!config.nametag_fast_names);
        return config.nametag_fast_names;
    }

    public static boolean isNametagBackgroundEnabled() {
        return config.nametag_background;
    }

    public static void setNametagBackgroundEnabled(boolean enabled) {
        config.nametag_background = enabled;
        saveConfig();
    }

    public static boolean toggleNametagBackgroundEnabled() {
        setNametagBackgroundEnabled(!config.nametag_background);
        return config.nametag_background;
    }

    /**
     * nametag_sources is a separate set of flags from tablist_sources, so a source can show on
     * nametags but not in the tab list, or the reverse.
     */
    public static boolean isWelmebexNametagBadgeEnabled() {
        return config.nametag_sources.welmebex;
    }

    public static void setWelmebexNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.welmebex = enabled;
        saveConfig();
    }

    public static boolean toggleWelmebexNametagBadgeEnabled() {
        setWelmebexNametagBadgeEnabled(!config.nametag_sources.welmebex);
        return config.nametag_sources.welmebex;
    }

    public static boolean isMctiersNametagBadgeEnabled() {
        return config.nametag_sources.mctiers;
    }

    public static void setMctiersNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.mctiers = enabled;
        saveConfig();
    }

    public static boolean toggleMctiersNametagBadgeEnabled() {
        setMctiersNametagBadgeEnabled(!config.nametag_sources.mctiers);
        return config.nametag_sources.mctiers;
    }

    public static boolean isPvptiersNametagBadgeEnabled() {
        return config.nametag_sources.pvptiers;
    }

    public static void setPvptiersNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.pvptiers = enabled;
        saveConfig();
    }

    public static boolean togglePvptiersNametagBadgeEnabled() {
        setPvptiersNametagBadgeEnabled(!config.nametag_sources.pvptiers);
        return config.nametag_sources.pvptiers;
    }

    public static boolean isSubtiersNametagBadgeEnabled() {
        return config.nametag_sources.subtiers;
    }

    public static void setSubtiersNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.subtiers = enabled;
        saveConfig();
    }

    public static boolean toggleSubtiersNametagBadgeEnabled() {
        setSubtiersNametagBadgeEnabled(!config.nametag_sources.subtiers);
        return config.nametag_sources.subtiers;
    }

    public static boolean isFlowpvpNametagBadgeEnabled() {
        return config.nametag_sources.flowpvp;
    }

    public static void setFlowpvpNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.flowpvp = enabled;
        saveConfig();
    }

    public static boolean toggleFlowpvpNametagBadgeEnabled() {
        setFlowpvpNametagBadgeEnabled(!config.nametag_sources.flowpvp);
        return config.nametag_sources.flowpvp;
    }

    public static boolean isMcpvpNametagBadgeEnabled() {
        return config.nametag_sources.mcpvp;
    }

    public static void setMcpvpNametagBadgeEnabled(boolean enabled) {
        config.nametag_sources.mcpvp = enabled;
        saveConfig();
    }

    public static boolean toggleMcpvpNametagBadgeEnabled() {
        setMcpvpNametagBadgeEnabled(!config.nametag_sources.mcpvp);
        return config.nametag_sources.mcpvp;
    }

    public static double getNametagDistance() {
        return config.nametag_distance;
    }

    /**
     * Out-of-range input is clamped rather than rejected: 7.2 is stored as 5.0, -1.0 as -0.5, and
     * 2.0 unchanged, then saved.
     */
    public static void setNametagDistance(double distance) {
        // Clamp to the range [-0.5, 5.0].
        config.nametag_distance = Math.max(-0.5, Math.min(5.0, distance));
        saveConfig();
    }

    /**
     * Marks the tips as shown and persists the change. Returns
     * {@code true} only if they had not been shown before.
     */
    public static boolean takeTips() {
        // One-shot flag: the first call flips it, saves and returns true; every later call returns
        // false. If the save fails, the flag still reads true for the rest of the session.
        if (config.tips_shown_v2) return false;
        config.tips_shown_v2 = true;
        saveConfig();
        return true;
    }

    public static boolean isFriendsEnabled() {
        return config.friends.enabled;
    }

    public static void setFriendsEnabled(boolean enabled) {
        config.friends.enabled = enabled;
        saveConfig();
    }

    public static boolean toggleFriendsEnabled() {
        setFriendsEnabled(!config.friends.enabled);
        return config.friends.enabled;
    }

    // ---- Clans ----

    public static boolean isClanTagsEnabled() {
        return config.clans.tags_enabled;
    }

    public static void setClanTagsEnabled(boolean enabled) {
        config.clans.tags_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleClanTagsEnabled() {
        setClanTagsEnabled(!config.clans.tags_enabled);
        return config.clans.tags_enabled;
    }

    public static boolean isClanGlowEnabled() {
        return config.clans.glow_enabled;
    }

    public static void setClanGlowEnabled(boolean enabled) {
        config.clans.glow_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleClanGlowEnabled() {
        setClanGlowEnabled(!config.clans.glow_enabled);
        return config.clans.glow_enabled;
    }

    /** Whether the local player gets a glow outline. */
    public static boolean isClanSelfGlowEnabled() {
        // Stored separately from glow_enabled; this accessor reads only the self flag.
        return config.clans.self_glow_enabled;
    }

    public static void setClanSelfGlowEnabled(boolean enabled) {
        config.clans.self_glow_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleClanSelfGlowEnabled() {
        setClanSelfGlowEnabled(!config.clans.self_glow_enabled);
        return config.clans.self_glow_enabled;
    }

    /** "green" or "clan". */
    public static String getClanSelfGlowMode() {
        // Any stored value other than "clan" in any letter case, including null, reads as "green".
        // For example, "CLAN" gives "clan" and "red" gives "green".
        return "clan".equalsIgnoreCase(config.clans.self_glow_mode) ? "clan" : "green";
    }

    public static void setClanSelfGlowMode(String mode) {
        // Normalized with the same rule as the getter, so after any call the stored mode is
        // exactly "clan" or "green".
        config.clans.self_glow_mode = "clan".equalsIgnoreCase(mode) ? "clan" : "green";
        saveConfig();
    }

    public static boolean isClanAllyGlowEnabled() {
        return config.clans.ally_glow_enabled;
    }

    public static void setClanAllyGlowEnabled(boolean enabled) {
        config.clans.ally_glow_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleClanAllyGlowEnabled() {
        setClanAllyGlowEnabled(!config.clans.ally_glow_enabled);
        return config.clans.ally_glow_enabled;
    }

    public static boolean isClanEnemyGlowEnabled() {
        return config.clans.enemy_glow_enabled;
    }

    public static void setClanEnemyGlowEnabled(boolean enabled) {
        config.clans.enemy_glow_enabled = enabled;
        saveConfig();
    }

    public static boolean toggleClanEnemyGlowEnabled() {
        setClanEnemyGlowEnabled(!config.clans.enemy_glow_enabled);
        return config.clans.enemy_glow_enabled;
    }

    /**
     * The colour getters and setters pass the string through verbatim; no hex parsing happens
     * here.
     */
    public static String getClanEnemyGlowColor() {
        return config.clans.enemy_color;
    }

    public static void setClanEnemyGlowColor(String hex) {
        config.clans.enemy_color = hex;
        saveConfig();
    }

    public static String getClanAllyGlowColor() {
        return config.clans.ally_color;
    }

    public static void setClanAllyGlowColor(String hex) {
        config.clans.ally_color = hex;
        saveConfig();
    }

    public static String getClanClanGlowColor() {
        return config.clans.clan_color;
    }

    public static void setClanClanGlowColor(String hex) {
        config.clans.clan_color = hex;
        saveConfig();
    }

    public static boolean isDiscordActivityEnabled() {
        return config.discord_activity.enabled;
    }

    /**
     * Unlike most toggles, this also refreshes the presence so the new enabled flag reaches the
     * activity manager at once.
     */
    public static void setDiscordActivityEnabled(boolean enabled) {
        config.discord_activity.enabled = enabled;
        saveConfig();
        refreshDiscordActivity();
    }

    public static boolean toggleDiscordActivityEnabled() {
        setDiscordActivityEnabled(!config.discord_activity.enabled);
        return config.discord_activity.enabled;
    }

    /**
     * A missing application id is reported first, without consulting the activity manager.
     */
    public static String getDiscordActivityStatus() {
        if (!config.hasDiscordApplicationId()) {
            return "missing Discord application id";
        }
        return discordActivityManager.status();
    }

    /**
     * Builds the details line first: queuing wins over everything, then an active level picks
     * server address, singleplayer or a generic line. With no level it stays "Main Menu".
     */
    public static void refreshDiscordActivity() {
        Minecraft client = Minecraft.getInstance();
        
        String details = "Main Menu";
        if (client != null) {
            if (matchmakingManager != null && matchmakingManager.isQueuing()) {
                details = "WelmeBex Matchmaking";
            } else if (client.level != null) {
                if (client.getCurrentServer() != null) {
                    details = "Playing on " + client.getCurrentServer().ip;
                } else if (client.hasSingleplayerServer()) {
                    details = "Playing Singleplayer";
                } else {
                    details = "Playing Minecraft";
                }
            }
        }

        String state;
        // A ranked queue for gamemode "nethpot" yields "Searching Ranked Nethpot". The exact
        // status text "Match found. Connecting..." overrides both lines, even if details were
        // already set from the level.
        if (matchmakingManager != null && matchmakingManager.isQueuing()) {
            String queueType = matchmakingManager.isQueuedRanked() ? "Ranked" : "Unranked";
            state = "Searching " + queueType + " " + capitalizeFirst(matchmakingManager.getQueuedGamemode());
        } else if (matchmakingManager != null && "Match found. Connecting...".equals(matchmakingManager.getStatusMessage())) {
            details = "WelmeBex Matchmaking";
            state = matchmakingManager.getStatusMessage();
        } else {
            // Example: selected_category "nethpot" gives "Viewing Nethpot rankings"; null or blank
            // gives "Browsing WelmeBex".
            state = config.selected_category != null && !config.selected_category.isBlank()
                ? "Viewing " + capitalizeFirst(config.selected_category) + " rankings"
                : "Browsing WelmeBex";
        }

        // Called even when the feature is disabled, so switching it off still reaches the manager
        // along with the current application id and text.
        discordActivityManager.configure(
            config.discord_activity.enabled,
            config.discord_activity.application_id,
            details,
            state
        );
    }

    /**
     * Returns null or empty input unchanged; otherwise upper-cases the first character and
     * lower-cases the rest, so "nethPOT" becomes "Nethpot".
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
