/*
 * Client-side Fabric entry point that loads the JSON settings and auth token store from the
 * loader's config directory, builds the shared stats, kit, matchmaking and event managers, and
 * hooks HUDs, screens, connection events, per-tick work and client commands into the game. Every
 * manager gets a supplier that reads config.api_base_url when called, so a reload or reset points
 * later requests at the new URL without rebuilding anything. The static config object holds all
 * mutable settings: each setter changes it in place and writes it out through saveConfig, and
 * those that affect rich presence then call refreshDiscordActivity. The manager getters return
 * null until onInitializeClient has run.
 */
package net.landavan.welmebex.client;

import java.io.IOException;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.landavan.welmebex.client.commands.CoreDebugCommands;
import net.landavan.welmebex.client.commands.EloCategoryCommand;
import net.landavan.welmebex.client.commands.WelmebexCommand;
import net.landavan.welmebex.client.commands.EventJoinCommand;
import net.landavan.welmebex.client.commands.TierlistCommand;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.config.WelmebexConfigStore;
import net.landavan.welmebex.client.discord.DiscordActivityManager;
import net.landavan.welmebex.client.fx.HitFxBridge;
import net.landavan.welmebex.client.gui.ui.MenuButtons;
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
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelmebexClientMod implements ClientModInitializer {
	/**
	 * Public so other classes can log under the same "Welmebex" logger name.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("Welmebex");
	public static final String MOD_ID = "welmebex";
	private static EloCacheManager cacheManager;
	private static MatchmakingManager matchmakingManager;
	private static EventManager eventManager;
	private static WelmebexConfigStore configStore;
	private static ModAuthTokenStore authTokenStore;
	/**
	 * Starts as the defaults so the getters below have a non-null object to read even before the
	 * file is loaded.
	 */
	private static WelmebexConfigData config = WelmebexConfigData.defaults();
	/**
	 * Created once and never replaced: refreshDiscordActivity reconfigures it on every call, and
	 * it is shut down when the client stops.
	 */
	private static final DiscordActivityManager discordActivityManager = new DiscordActivityManager();
	/**
	 * Counts end-of-tick callbacks while a player exists; at 600 it resets to 0 and triggers a
	 * presence refresh, which at the standard 20 ticks per second is about every 30 seconds.
	 */
	private static int discordRefreshTicks = 0;
	private static KitCatalog kitCatalog;

	@Override
	public void onInitializeClient() {
		LOGGER.info("Starting Welmebex Client API Fetcher!");
		// The settings file and the auth file are separate paths in the same config directory, so
		// resetting settings does not touch the auth file.
		configStore = new WelmebexConfigStore(FabricLoader.getInstance().getConfigDir().resolve("welmebex.json"));
		authTokenStore = new ModAuthTokenStore(
			FabricLoader.getInstance().getConfigDir().resolve("welmebex-auth.json")
		);
		// The loaded data is used in every case; a non-null backup path means the old file was
		// unreadable and was copied aside, otherwise a migration or recovery is only logged, with
		// the version number written as a fixed 7 rather than read from the data.
		WelmebexConfigStore.LoadResult loadResult = configStore.load();
		config = loadResult.data();
		if (loadResult.brokenBackupPath() != null) {
			LOGGER.warn("[Welmebex] Config was invalid and has been backed up to {}", loadResult.brokenBackupPath());
		} else if (loadResult.migratedOrRecovered()) {
			LOGGER.info("[Welmebex] Config migrated to version {}", 7);
		}

		// Built before the stats source below because that lambda captures cacheManager.
		cacheManager = new EloCacheManager(() -> config.api_base_url);
		QolFeatureRegistry.setStatsSource(
			uuid -> {
				// On a cache miss this returns null right away and asks cacheManager.requestStats
				// for the uuid, so the first lookup of an unknown player shows nothing rather than
				// blocking.
				PlayerStats stats = cacheManager.getStale(uuid);
				if (stats == null) {
					cacheManager.requestStats(uuid);
				}
				return stats;
			},
			() -> isAutoKitEnabled() ? getLastAutoKitCategory() : getSelectedCategory()
		);

		matchmakingManager = new MatchmakingManager(() -> config.api_base_url);
		kitCatalog = new KitCatalog(
			FabricLoader.getInstance().getConfigDir().resolve("welmebex-kits.json"),
			() -> config.api_base_url
		);
		// The disk copy is loaded first, so the catalog already holds the saved kits before
		// refreshAsync(true) runs.
		kitCatalog.loadFromDisk();
		kitCatalog.refreshAsync(true);
		eventManager = new EventManager(() -> config.api_base_url);
		eventManager.start();
		AutoKitManager.register();
		Hotkeys.init();
		QueueHud.init();
		NotificationHud.init();
		HitFxBridge.init();
		CoreDebugCommands.register();
		// The notification HUD is attached to every screen after it is built, while menu buttons
		// are attached only to the pause screen and the multiplayer server list.
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			NotificationHud.attach(screen);
			if (screen instanceof PauseScreen || screen instanceof JoinMultiplayerScreen) {
				MenuButtons.attach(screen);
			}
		});
		MatchPayloadSender.init();
		// The nametag layout cache is swept at the end of every client tick, in or out of a world.
		ClientTickEvents.END_CLIENT_TICK.register(
			client -> NametagLayoutCache.tickSweep()
		);
		// Sets the first presence at startup; with no level loaded yet the details read "Main
		// Menu".
		refreshDiscordActivity();
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> discordActivityManager.shutdown());
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// Stores the local player's profile id in a static on EloCacheManager so later stats
			// code can recognise the player's own entries.
			EloCacheManager.setLocalPlayerUuid(client.getUser().getProfileId());
			if (matchmakingManager != null) {
				// Transient status is cleared before onJoinServer runs, so the clear cannot wipe
				// anything onJoinServer itself sets.
				matchmakingManager.clearTransientStatus();
			}
			if (matchmakingManager != null) {
				matchmakingManager.onJoinServer();
			}
			refreshDiscordActivity();
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// On leaving a server the social client is marked offline and stale matchmaking status
			// is dropped before presence is recomputed.
			SocialClient.markOffline();
			if (matchmakingManager != null) {
				matchmakingManager.clearTransientStatus();
			}
			refreshDiscordActivity();
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The counter only advances while in a world; leaving resets it, so after a join the
			// first timed refresh comes 600 ticks later, with the join handler covering the
			// refresh at the moment of joining.
			if (client.player != null) {
				discordRefreshTicks++;
				if (discordRefreshTicks >= 600) {
					discordRefreshTicks = 0;
					refreshDiscordActivity();
				}
			} else {
				discordRefreshTicks = 0;
			}
			// These three calls run on every tick whether or not a player exists.
			SocialClient.tick(client);
			if (matchmakingManager != null) {
				matchmakingManager.tickFfa();
			}
			AccountLinkClient.refreshAuthTokenIfNeeded();
		});
		// Commands are registered from the callback, which supplies the dispatcher they are added
		// to.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			TierlistCommand.register(dispatcher);
			WelmebexCommand.register(dispatcher);
			EventJoinCommand.register(dispatcher);
			EloCategoryCommand.register(dispatcher);
		});
		LOGGER.info("[Welmebex] Client mod initialized. Commands /tierlist and /welmebex are ready.");
	}

	public static EloCacheManager getCacheManager() {
		return cacheManager;
	}

	public static KitCatalog getKitCatalog() {
		return kitCatalog;
	}

	public static MatchmakingManager getMatchmakingManager() {
		return matchmakingManager;
	}

	public static EventManager getEventManager() {
		return eventManager;
	}

	public static WelmebexConfigData getConfig() {
		return config;
	}

	public static ModAuthTokenStore getAuthTokenStore() {
		return authTokenStore;
	}

	public static String getConfigPath() {
		// Returns the literal "uninitialized" instead of failing when called before
		// onInitializeClient.
		return configStore == null ? "uninitialized" : configStore.path().toString();
	}

	/**
	 * Replaces the whole config object from disk and refreshes presence; unlike startup it
	 * discards the backup and migration info. Returns false only before initialization.
	 */
	public static boolean reloadConfig() {
		if (configStore == null) {
			return false;
		}
		config = configStore.load().data();
		refreshDiscordActivity();
		return true;
	}

	/**
	 * If reset throws, config keeps its previous value and the failure is logged and reported as
	 * false.
	 */
	public static boolean resetConfig() {
		if (configStore == null) {
			return false;
		}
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
	 * Public entry for callers that change fields on getConfig() directly and then need them
	 * written.
	 */
	public static void persistConfig() {
		saveConfig();
	}

	/**
	 * A failed save is only logged: the in-memory change stays in effect for this session but is
	 * lost on the next load.
	 */
	private static void saveConfig() {
		if (configStore == null) {
			return;
		}
		try {
			configStore.save(config);
		} catch (IOException ex) {
			LOGGER.warn("[Welmebex] Failed to save config", ex);
		}
	}

	/**
	 * The normalized value is also copied into the auto-kit fallback; this is the only setter here
	 * that checks auto_kit for null before using it.
	 */
	public static void setSelectedCategory(String category) {
		config.selected_category = PlayerStats.normalizeGamemode(category);
		if (config.auto_kit != null) {
			config.auto_kit.fallback_category = config.selected_category;
		}
		saveConfig();
		refreshDiscordActivity();
	}

	public static void setAutoDetectedCategory(String category) {
		String normalized = PlayerStats.normalizeGamemode(category);
		// A null or blank normalized name is ignored, leaving both the detected and selected
		// categories as they were.
		if (normalized == null || normalized.isBlank()) {
			return;
		}
		config.auto_kit.last_detected_category = normalized;
		// Auto-detection overwrites the manual selection too, but leaves the fallback unchanged.
		config.selected_category = normalized;
		saveConfig();
		refreshDiscordActivity();
	}

	/**
	 * Only the detected category is cleared; the selected category keeps the last detected value,
	 * and presence is not refreshed.
	 */
	public static void clearAutoDetectedCategory() {
		config.auto_kit.last_detected_category = null;
		saveConfig();
	}

	public static String getSelectedCategory() {
		return config.selected_category;
	}

	/**
	 * Clearing the selection also clears the fallback; the refresh then shows "Browsing WelmeBex"
	 * unless a queue or match state applies.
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
	 * Each toggle flips the flag through its setter, so the new value is saved, then returns the
	 * value read back after the change.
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
	 * The fallback only fills the selected category when that is null or blank; an existing
	 * selection is kept, and presence is not refreshed here.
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
	 * Each tab list badge source is an independent flag in tablist_sources with the same read,
	 * set-and-save and toggle pattern.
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
	 * Nametag settings and the nametag_sources badge flags below follow the same read,
	 * set-and-save and toggle pattern.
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

	public static void setNametagDistance(double distance) {
		// Clamps to the range -0.5 to 5.0 before saving; for example 7.2 is stored as 5.0 and -1.0
		// as -0.5.
		config.nametag_distance = Math.max(-0.5, Math.min(5.0, distance));
		saveConfig();
	}

	/**
	 * Returns true on the first call only; the flag is saved, so later calls and later sessions
	 * return false, unless that save failed.
	 */
	public static boolean takeTips() {
		if (config.tips_shown_v2) {
			return false;
		}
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

	public static boolean isClanSelfGlowEnabled() {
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

	public static String getClanSelfGlowMode() {
		// Anything other than a case-insensitive "clan", including null, reads as "green".
		return "clan".equalsIgnoreCase(config.clans.self_glow_mode) ? "clan" : "green";
	}

	public static void setClanSelfGlowMode(String mode) {
		// Normalized the same way on write, so "CLAN" is stored as "clan" and "blue" as "green".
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
	 * Glow colours are stored and returned exactly as given, with no format check in this class.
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

	public static void setDiscordActivityEnabled(boolean enabled) {
		config.discord_activity.enabled = enabled;
		saveConfig();
		// Refreshing pushes the new enabled flag to the activity manager at once instead of
		// waiting for the next timed refresh.
		refreshDiscordActivity();
	}

	public static boolean toggleDiscordActivityEnabled() {
		setDiscordActivityEnabled(!config.discord_activity.enabled);
		return config.discord_activity.enabled;
	}

	public static String getDiscordActivityStatus() {
		// Without an application id this text is returned without asking the activity manager.
		if (!config.hasDiscordApplicationId()) {
			return "missing Discord application id";
		}
		return discordActivityManager.status();
	}

	/**
	 * Details describe where the player is and state describes what they are doing; a pending
	 * match replaces both. For example, queued ranked in "sword" gives details "WelmeBex
	 * Matchmaking" and state "Searching Ranked Sword".
	 */
	public static void refreshDiscordActivity() {
		Minecraft client = Minecraft.getInstance();
		String details = "Main Menu";
		// The null check on the game instance leaves details at "Main Menu".
		if (client != null) {
			// While queuing, show matchmaking as the activity details
			if (matchmakingManager != null && matchmakingManager.isQueuing()) {
				details = "WelmeBex Matchmaking";
			} else if (client.level != null) {
				// A known server address wins over singleplayer; a loaded level with neither reads
				// "Playing Minecraft".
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
		if (matchmakingManager != null && matchmakingManager.isQueuing()) {
			String queueType = matchmakingManager.isQueuedRanked() ? "Ranked" : "Unranked";
			state = "Searching " + queueType + " " + capitalizeFirst(matchmakingManager.getQueuedGamemode());
		} else if (matchmakingManager != null && "Match found. Connecting...".equals(matchmakingManager.getStatusMessage())) {
			details = "WelmeBex Matchmaking";
			state = matchmakingManager.getStatusMessage();
		} else {
			// With a selected category of "axe" this reads "Viewing Axe rankings"; null or blank
			// gives "Browsing WelmeBex".
			state = config.selected_category == null || config.selected_category.isBlank()
				? "Browsing WelmeBex"
				: "Viewing " + capitalizeFirst(config.selected_category) + " rankings";
		}

		// Called on every refresh with the enabled flag and application id, so turning presence
		// off goes through this same call.
		discordActivityManager.configure(
			config.discord_activity.enabled,
			config.discord_activity.application_id,
			details,
			state
		);
	}

	private static String capitalizeFirst(String s) {
		// Null and empty strings come back unchanged; otherwise only the first letter is
		// upper-cased, so "sWORD" becomes "Sword".
		if (s == null || s.isEmpty()) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
}
