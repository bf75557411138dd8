/*
 * Client entry point for the mod: at start-up it loads the JSON config and auth-token stores, then
 * builds the shared managers and registers screen, connection, tick, stop and command hooks. The
 * managers get a supplier that reads config.api_base_url at call time, so a reloaded or reset
 * config is picked up without rebuilding them. The one static config object is shared by every
 * accessor below; each setter changes it, then queues an async save, and some also push a new
 * Discord activity. The managers stay null until onInitializeClient has run, and until then the
 * save and reload helpers do nothing.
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
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_500;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelmebexClientMod implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("Welmebex");
	public static final String MOD_ID = "welmebex";

	private static EloCacheManager cacheManager;
	private static MatchmakingManager matchmakingManager;
	private static EventManager eventManager;
	private static WelmebexConfigStore configStore;
	private static ModAuthTokenStore authTokenStore;
	/**
	 * Starts as defaults and is replaced as a whole on load, reload and reset, so other code
	 * should read it through getConfig each time rather than keep a reference.
	 */
	private static WelmebexConfigData config = WelmebexConfigData.defaults();
	private static final DiscordActivityManager discordActivityManager = new DiscordActivityManager();
	/**
	 * Counts client ticks while field_1724 is non-null; at 600 (20 × 30) it triggers a Discord
	 * refresh and starts again from zero.
	 */
	private static int discordRefreshTicks = 0;
	private static KitCatalog kitCatalog;

	@Override
	public void onInitializeClient() {
		LOGGER.info("Starting Welmebex Client API Fetcher!");

		// The settings and the auth token live in two separate files in the loader's config
		// directory.
		configStore = new WelmebexConfigStore(FabricLoader.getInstance().getConfigDir().resolve("welmebex.json"));
		authTokenStore = new ModAuthTokenStore(FabricLoader.getInstance().getConfigDir().resolve("welmebex-auth.json"));
		WelmebexConfigStore.LoadResult loadResult = configStore.load();
		// The reporter is installed before any save is queued, so a failed async write is logged
		// rather than lost.
		configStore.writer().setErrorReporter((file, error) ->
			LOGGER.warn("[Welmebex] Failed to save config {}", file, error));
		config = loadResult.data();
		// A backed-up broken file takes precedence in the log; the migration message is only
		// written when no backup was made.
		if (loadResult.brokenBackupPath() != null) {
			LOGGER.warn("[Welmebex] Config was invalid and has been backed up to {}", loadResult.brokenBackupPath());
		} else if (loadResult.migratedOrRecovered()) {
			LOGGER.info("[Welmebex] Config migrated to version {}", 8);
		}

		// The lambda is evaluated on each request, so a new api_base_url after reloadConfig
		// reaches this manager too.
		cacheManager = new EloCacheManager(() -> config.api_base_url);
		QolFeatureRegistry.setStatsSource(
			uuid -> {
				// Returns the stale cached entry right away; on a miss it asks for the stats and
				// returns null, so a caller only sees data on a later call once the request has
				// filled the cache.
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
			() -> config.api_base_url);
		// Disk data is loaded first so the catalog has entries while the async refresh is still
		// running.
		kitCatalog.loadFromDisk();
		kitCatalog.refreshAsync(true);
		eventManager = new EventManager(() -> config.api_base_url);
		eventManager.start();
		AutoKitManager.register();
		Hotkeys.init();
		QueueHud.init();
		NotificationHud.init();
		// Every screen gets the notification overlay; only the two screen types below also get the
		// menu buttons.
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			NotificationHud.attach(screen);
			// The pause and multiplayer screens get the WelmeBex menu buttons.
			if (screen instanceof class_433
				|| screen instanceof class_500) {
				MenuButtons.attach(screen);
			}
		});
		MatchPayloadSender.init();
		// Sets an initial Discord activity before any world or queue exists.
		refreshDiscordActivity();

		// Saves are async, so on shutdown flush writes any pending config; a failed flush is only
		// logged.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			discordActivityManager.shutdown();
			if (configStore != null && !configStore.flush()) {
				LOGGER.warn("[Welmebex] Could not write the config while stopping");
			}
		});

		// Queue status is cleared first so onJoinServer starts from a clean state, and the Discord
		// refresh comes last so it sees the result of both calls.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (matchmakingManager != null) {
				// Drop any stale queue status before the join is handled.
				matchmakingManager.clearTransientStatus();
			}
			if (matchmakingManager != null) {
				matchmakingManager.onJoinServer();
			}
			refreshDiscordActivity();
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Social presence goes offline and queue status is dropped before the activity is
			// recomputed, so the refresh no longer reports a queue.
			SocialClient.markOffline();
			if (matchmakingManager != null) {
				matchmakingManager.clearTransientStatus();
			}
			refreshDiscordActivity();
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// While field_1724 is null the counter stays at zero, so the periodic refresh counts a
			// full 600 ticks from the point it becomes non-null again.
			if (client.field_1724 != null) {
				if (++discordRefreshTicks >= 20 * 30) {
					discordRefreshTicks = 0;
					refreshDiscordActivity();
				}
			} else {
				discordRefreshTicks = 0;
			}
			// These three run on every tick whether or not field_1724 is set.
			SocialClient.tick(client);
			if (matchmakingManager != null) {
				matchmakingManager.tickFfa();
			}
			AccountLinkClient.refreshAuthTokenIfNeeded();
		});

		// Runs whenever the client command dispatcher is built, registering all three command
		// trees on it.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			TierlistCommand.register(dispatcher);
			WelmebexCommand.register(dispatcher);
			EventJoinCommand.register(dispatcher);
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

	public static net.landavan.welmebex.client.auth.ModAuthTokenStore getAuthTokenStore() {
		return authTokenStore;
	}

	public static String getConfigPath() {
		// Before initialization there is no store, so a placeholder text is returned instead of a
		// path.
		return configStore == null ? "uninitialized" : configStore.path().toString();
	}

	/**
	 * Replaces the whole config with what load returns; load problems are not logged here, and
	 * false means only that the mod has not been initialized.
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
	 * On IOException the current config object is kept and false is returned.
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
	 * Public entry for callers that changed the config object directly through getConfig.
	 */
	public static void persistConfig() {
		saveConfig();
	}

	/**
	 * Does nothing before initialization; otherwise the write is queued and happens off the
	 * calling thread.
	 */
	private static void saveConfig() {
		if (configStore == null) return;
		configStore.saveAsync(config);
	}

	/**
	 * The normalized value is also copied into auto_kit.fallback_category when auto_kit exists, so
	 * both stay in step.
	 */
	public static void setSelectedCategory(String category) {
		config.selected_category = PlayerStats.normalizeGamemode(category);
		if (config.auto_kit != null) {
			config.auto_kit.fallback_category = config.selected_category;
		}
		saveConfig();
		refreshDiscordActivity();
	}

	/**
	 * Null or blank results are ignored; a save and refresh only happen when the detected or
	 * selected value differs. Example: last "axe", selected "axe", detect "sword" gives both
	 * "sword" and one save; detecting "sword" again then writes nothing.
	 */
	public static void setAutoDetectedCategory(String category) {
		String normalized = PlayerStats.normalizeGamemode(category);
		if (normalized == null || normalized.isBlank()) return;
		if (!normalized.equals(config.auto_kit.last_detected_category)
			|| !normalized.equals(config.selected_category)) {
			config.auto_kit.last_detected_category = normalized;
			config.selected_category = normalized;
			saveConfig();
			refreshDiscordActivity();
		}
	}

	/**
	 * The early return skips a save when nothing was detected.
	 */
	public static void clearAutoDetectedCategory() {
		if (config.auto_kit.last_detected_category == null) return;
		config.auto_kit.last_detected_category = null;
		saveConfig();
	}

	public static String getSelectedCategory() {
		return config.selected_category;
	}

	/**
	 * Clears the fallback too, so no category is left to fall back to.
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
	 * Like every toggle here, it flips the flag through the setter, so the change is saved, then
	 * returns the new value.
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
	 * The fallback also becomes the selected category only when none is selected. Example:
	 * selected null, fallback "mace" gives selected "mace"; selected "sword" stays "sword".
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
	 * Each tab-list badge source has its own flag in tablist_sources; these getters, setters and
	 * toggles change one flag and save.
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
	 * Nametag display and its per-source badge flags follow the same get, set, toggle and save
	 * pattern as the tab list.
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
		// Clamped to the range -0.5 to 5.0: 7.0 becomes 5.0, -2.0 becomes -0.5 and 1.25 is kept.
		config.nametag_distance = Math.max(-0.5, Math.min(5.0, distance));
		saveConfig();
	}

	/**
	 * Returns true the first time the tips should be shown and marks them
	 * shown in the config; later calls return false.
	 */
	public static boolean takeTips() {
		// The flag is set before the save is queued, so a second call in the same session returns
		// false even if the write has not finished.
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

	/** Self-glow color source: "green" or "clan". */
	public static String getClanSelfGlowMode() {
		// Any stored value other than "clan" in any letter case, including null, reads as "green".
		return "clan".equalsIgnoreCase(config.clans.self_glow_mode) ? "clan" : "green";
	}

	public static void setClanSelfGlowMode(String mode) {
		// The stored value is normalized the same way, so the file only ever gets "clan" or
		// "green" from this setter.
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

	public static String getClanEnemyGlowColor() {
		return config.clans.enemy_color;
	}

	public static void setClanEnemyGlowColor(String hex) {
		// The text is stored as given, with no format check.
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
	 * The refresh runs right away so turning the feature on or off takes effect without waiting
	 * for the 600-tick timer.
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

	public static String getDiscordActivityStatus() {
		// A missing application id is reported before the manager is asked for its own status.
		if (!config.hasDiscordApplicationId()) {
			return "missing Discord application id";
		}
		return discordActivityManager.status();
	}

	public static void refreshDiscordActivity() {
		// Details default to "Main Menu"; a queue wins over being in a world, and inside a world
		// method_1558 being non-null wins over method_1542.
		class_310 client = class_310.method_1551();
		String details = "Main Menu";
		if (client != null) {
			if (matchmakingManager != null && matchmakingManager.isQueuing()) {
				details = "WelmeBex Matchmaking";
			} else if (client.field_1687 != null) {
				if (client.method_1558() != null) {
					details = "Playing on " + client.method_1558().field_3761;
				} else if (client.method_1542()) {
					details = "Playing Singleplayer";
				} else {
					details = "Playing Minecraft";
				}
			}
		}

		String state;
		// Example: queued ranked in "SWORD" gives "Searching Ranked Sword"; with no queue and no
		// selected category the state is "Browsing WelmeBex".
		if (matchmakingManager != null && matchmakingManager.isQueuing()) {
			String queueType = matchmakingManager.isQueuedRanked() ? "Ranked" : "Unranked";
			state = "Searching " + queueType + " " + capitalizeFirst(matchmakingManager.getQueuedGamemode());
		} else if (matchmakingManager != null && "Match found. Connecting...".equals(matchmakingManager.getStatusMessage())) {
			details = "WelmeBex Matchmaking";
			state = matchmakingManager.getStatusMessage();
		} else {
			state = config.selected_category == null || config.selected_category.isBlank()
				? "Browsing WelmeBex"
				: "Viewing " + capitalizeFirst(config.selected_category) + " rankings";
		}
		// The enabled flag is passed on every call, so a disabled activity is still handled by the
		// manager rather than skipped here.
		discordActivityManager.configure(
			config.discord_activity.enabled,
			config.discord_activity.application_id,
			details,
			state
		);
	}

	/**
	 * Lowercases everything after the first character: "nethpot" becomes "Nethpot" and "UHC"
	 * becomes "Uhc"; null and empty strings are returned unchanged.
	 */
	private static String capitalizeFirst(String s) {
		if (s == null || s.isEmpty()) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
}
