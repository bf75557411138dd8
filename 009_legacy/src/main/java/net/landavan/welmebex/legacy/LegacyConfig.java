/*
 * Holds user settings as one shared instance, loaded lazily from a JSON file through
 * LegacyConfigStore and replaced by reload or reset. Callers change the public fields directly and
 * call save to write them back. sanitize clamps or resets stored values into allowed ranges and
 * lists. The kit category comes from three fields with an order of precedence, selectedCategory,
 * then lastAutoKit, then autoKitFallback. mode is kept equal to effectiveCategory by every setter
 * that changes one of them.
 */
package net.landavan.welmebex.legacy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.landavan.welmebex.legacy.fx.FxStyle;
import net.minecraft.class_1600;

/**
 * Process-wide settings singleton stored in config/welmebex-legacy.json.
 */
public final class LegacyConfig {
  /**
   * Both cleanDiscordApplicationId and the field default fall back to this value.
   */
  static final String DEFAULT_DISCORD_APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";

  /**
   * Category values must appear here after normalisation, and nextMode cycles through them in this
   * order.
   */
  public static final List<String> MODES = Arrays.asList("uhc", "sword", "pot", "nethpot", "smp", "axe",
      "mace", "crystal", "bow", "vanilla", "shield", "speed", "dia_smp");
  /**
   * Assigned only inside the synchronized get, reload and reset.
   */
  private static LegacyConfig instance;

  public boolean nametag = true;
  public boolean tablist = true;
  public boolean fastNames = false;
  public boolean nametagKitIcon = true;
  public boolean tablistKitIcon = true;
  public boolean nametagBackground = true;
  /**
   * sanitize clamps this to -0.5..5.0.
   */
  public double nametagDistance = 0.0;
  public Sources tablistSources = new Sources();
  public Sources nametagSources = new Sources();
  public boolean clanTags = true;
  public boolean friends = true;
  public boolean notificationSounds = true;
  public boolean notificationToasts = true;
  /**
   * Only "chat" and "both" survive sanitize, and anything else becomes "toast", as for
   * notificationInviteStyle.
   */
  public String notificationPresenceStyle = "toast";
  public String notificationInviteStyle = "toast";
  /**
   * sanitize clamps this to 2..15 seconds.
   */
  public int notificationToastSeconds = 5;
  public boolean notifyFriendOnline = true;
  public boolean notifyFriendOffline = false;
  public boolean notifyClanOnline = true;
  public boolean notifyClanOffline = false;
  public boolean notifyFriendRequests = true;
  public boolean notifyClanInvites = true;
  public boolean notifyDuelInvites = true;
  public boolean notifyMatchFound = true;
  public boolean autoKit = true;
  /**
   * An auto-detected category. It outranks autoKitFallback but not selectedCategory.
   */
  public String lastAutoKit = null;
  public String selectedCategory = null;
  public String autoKitFallback = null;
  /**
   * Most recent first, holding at most 8 valid names with no case-insensitive duplicates.
   */
  public List<String> recentLookups = new ArrayList<String>();
  public boolean glow = true;
  public boolean glowSelf = true;
  public boolean glowAlly = true;
  public boolean glowEnemy = true;
  public String glowSelfMode = "custom";
  public String glowSelfColor = "#22c55e";
  public String glowAllyColor = "#38bdf8";
  public String glowEnemyColor = "#ff2f2f";
  public boolean discord = true;
  public String discordApplicationId = DEFAULT_DISCORD_APPLICATION_ID;
  /**
   * Flipped once by takeTips.
   */
  public boolean tipsShownV2 = false;
  public Menus menus = new Menus();
  /**
   * Derived value kept equal to effectiveCategory by the category setters and by sanitize.
   */
  public String mode = "uhc";

  // Hit effects (world/screen/audio) and combo counter.
  public boolean hitEffectsEnabled = true;
  public boolean hitEffectsWorld = true;
  public boolean hitEffectsScreen = true;
  public boolean hitEffectsSounds = true;
  public boolean hitEffectsComboCounter = true;
  public String hitEffectsStyle = "ember";
  public double hitEffectsIntensity = 1.0;
  public double hitEffectsVolume = 0.8;
  // Opacity of the visual effects.
  public double hitEffectsOpacity = 0.65;

  // Aura effects; auraEnabled is the master switch.
  public boolean auraEnabled = true;
  public boolean auraSelf = true;
  public boolean auraLightning = true;
  public boolean auraSounds = true;
  public String auraStyle = "ember";
  public double auraIntensity = 1.0;

  /**
   * The server for a built-in host: the system property welmebex.legacy.api_base_url when it is set (as for a
   * local server), else the built-in host.
   */
  static String apiBase(String builtIn) {
    return System.getProperty("welmebex.legacy.api_base_url", builtIn);
  }

  // Loads settings once; a recovered or unreadable file is logged and defaults apply.
  public static synchronized LegacyConfig get() {
    if (instance == null) {
      // Loading inside the class lock means concurrent first calls load the file only once.
      LegacyConfigStore.LoadResult result = new LegacyConfigStore(file()).load();
      instance = result.config;
      // The recovered case is checked first, so a load that both recovered and failed to read logs
      // only the recovery message.
      if (result.recovered) {
        Logger.getLogger("WelmeBex Legacy")
            .warning("Invalid settings file recovered"
                + (result.backup == null ? " without a backup." : "; backup: " + result.backup.getName()));
      } else if (result.readFailed) {
        Logger.getLogger("WelmeBex Legacy")
            .warning("Could not read settings; defaults are active in memory.");
      }
    }
    return instance;
  }

  static synchronized LegacyConfigStore.LoadResult reload() {
    LegacyConfigStore.LoadResult result = new LegacyConfigStore(file()).load();
    // References returned earlier by get still point to the old object and are not updated.
    instance = result.config;
    return result;
  }

  static synchronized LegacyConfigStore.LoadResult reset() {
    LegacyConfigStore.LoadResult result = new LegacyConfigStore(file()).reset();
    instance = result.config;
    return result;
  }

  // Keeps persisted values within the runtime's finite domain.
  void sanitize() {
    // mode is cleaned first and defaulted to "uhc" so that autoKitFallback can inherit it. It is
    // then rederived: with mode "bogus" and lastAutoKit "sword", mode becomes "uhc", then the
    // fallback becomes "uhc", then mode becomes "sword".
    mode = cleanCategory(mode);
    if (mode == null) mode = "uhc";
    selectedCategory = cleanCategory(selectedCategory);
    lastAutoKit = cleanCategory(lastAutoKit);
    autoKitFallback = cleanCategory(autoKitFallback);
    if (autoKitFallback == null) autoKitFallback = mode;
    mode = effectiveCategory();
    // NaN would pass through Math.min and Math.max unchanged, so it is reset first. An infinity is
    // reset to 0 rather than clamped to an end of the range.
    if (Double.isNaN(nametagDistance) || Double.isInfinite(nametagDistance)) nametagDistance = 0.0D;
    nametagDistance = Math.max(-0.5D, Math.min(5.0D, nametagDistance));
    if (tablistSources == null) tablistSources = new Sources();
    if (nametagSources == null) nametagSources = new Sources();
    if (menus == null) menus = new Menus();
    notificationPresenceStyle = cleanNotificationStyle(notificationPresenceStyle);
    notificationInviteStyle = cleanNotificationStyle(notificationInviteStyle);
    hitEffectsStyle = FxStyle.clean(hitEffectsStyle);
    auraStyle = FxStyle.clean(auraStyle);
    // Unlike nametagDistance, out-of-range effect values are reset to their defaults rather than
    // clamped. An intensity of 2.0 becomes 1.0, not 1.5.
    if (Double.isNaN(hitEffectsIntensity) || hitEffectsIntensity < 0.4D || hitEffectsIntensity > 1.5D)
      hitEffectsIntensity = 1.0D;
    if (Double.isNaN(hitEffectsVolume) || hitEffectsVolume < 0.0D || hitEffectsVolume > 1.0D)
      hitEffectsVolume = 0.8D;
    if (Double.isNaN(hitEffectsOpacity) || hitEffectsOpacity < 0.15D || hitEffectsOpacity > 1.0D)
      hitEffectsOpacity = 0.65D;
    if (Double.isNaN(auraIntensity) || auraIntensity < 0.3D || auraIntensity > 1.5D)
      auraIntensity = 1.0D;
    notificationToastSeconds = Math.max(2, Math.min(15, notificationToastSeconds));
    // The trimmed id must be 17 to 20 digits, or the default is used.
    discordApplicationId = cleanDiscordApplicationId(discordApplicationId);
    // Keeps the first 6 favourites in order that are lowercase slugs of 1 to 24 characters, are
    // not "all", and are not case-insensitive duplicates.
    List<String> favorites = new ArrayList<String>();
    if (menus.favoriteKits != null) {
      for (String kit : menus.favoriteKits)
        if (kit != null && kit.matches("[a-z0-9_-]{1,24}") && !"all".equals(kit)
            && !favorites.stream().anyMatch(value -> value.equalsIgnoreCase(kit))
            && favorites.size() < 6) favorites.add(kit);
    }
    menus.favoriteKits = favorites;
    // Keeps the first 8 valid player names, dropping case-insensitive repeats.
    List<String> valid = new ArrayList<String>();
    if (recentLookups != null) {
      for (String name : recentLookups)
        if (name != null && name.matches("[A-Za-z0-9_]{1,16}")
            && !valid.stream().anyMatch(value -> value.equalsIgnoreCase(name))
            && valid.size() < 8) valid.add(name);
    }
    recentLookups = valid;
  }

  private static String cleanNotificationStyle(String value) {
    return "chat".equals(value) || "both".equals(value) ? value : "toast";
  }

  private static String cleanDiscordApplicationId(String value) {
    if (value == null) return DEFAULT_DISCORD_APPLICATION_ID;
    String cleaned = value.trim();
    return cleaned.matches("[0-9]{17,20}") ? cleaned : DEFAULT_DISCORD_APPLICATION_ID;
  }

  public boolean isFavoriteKit(String category) {
    if (category == null || menus == null || menus.favoriteKits == null) return false;
    for (String favorite : menus.favoriteKits) if (category.equalsIgnoreCase(favorite)) return true;
    return false;
  }

  /**
   * Returns true for both adding and removing, and false only when the input is rejected. With 6
   * favourites, toggling a new kit drops the oldest at index 0 and appends the new one.
   */
  public boolean toggleFavoriteKit(String category) {
    if (category == null || !category.matches("[a-z0-9_-]{1,24}") || "all".equals(category))
      return false;
    if (menus == null) menus = new Menus();
    if (menus.favoriteKits == null) menus.favoriteKits = new ArrayList<String>();
    for (int i = 0; i < menus.favoriteKits.size(); i++) {
      if (category.equalsIgnoreCase(menus.favoriteKits.get(i))) {
        menus.favoriteKits.remove(i);
        return true;
      }
    }
    if (menus.favoriteKits.size() >= 6) menus.favoriteKits.remove(0);
    menus.favoriteKits.add(category);
    return true;
  }

  public static final class Menus {
    public boolean compact = false;
    public boolean queue = true;
    public boolean friends = true;
    public boolean clan = true;
    public boolean lookup = true;
    public boolean settings = true;
    public boolean badges = true;
    public List<String> favoriteKits = new ArrayList<String>();
  }

  public static final class Sources {
    public boolean welmebex = true;
    public boolean mctiers = true;
    public boolean pvptiers = true;
    public boolean subtiers = true;
    public boolean mcpvp = true;
    public boolean pvphq = true;

    /**
     * "flowpvp" is an alias for the pvphq flag, and unknown ids read as disabled. A null id throws
     * NullPointerException in the switch.
     */
    public boolean enabled(String id) {
      switch (id) {
        case "welmebex": return welmebex;
        case "mctiers": return mctiers;
        case "pvptiers": return pvptiers;
        case "subtiers": return subtiers;
        case "mcpvp": return mcpvp;
        case "flowpvp":
        case "pvphq": return pvphq;
        default: return false;
      }
    }

    /**
     * An unknown id changes nothing and returns false.
     */
    public boolean set(String id, boolean enabled) {
      switch (id) {
        case "welmebex":
          welmebex = enabled;
          return true;
        case "mctiers":
          mctiers = enabled;
          return true;
        case "pvptiers":
          pvptiers = enabled;
          return true;
        case "subtiers":
          subtiers = enabled;
          return true;
        case "mcpvp":
          mcpvp = enabled;
          return true;
        case "flowpvp":
        case "pvphq":
          pvphq = enabled;
          return true;
        default:
          return false;
      }
    }
  }

  private static File file() {
    // A new File is built on each call, so load, reload, reset and save all resolve the same
    // relative path.
    return new File(class_1600.method_2965().field_3762, "config/welmebex-legacy.json");
  }

  public void save() {
    // A failed save is only logged, and the values in memory stay as they are.
    if (!new LegacyConfigStore(file()).save(this))
      Logger.getLogger("WelmeBex Legacy")
          .warning("Could not save settings.");
  }

  /**
   * Returns true only on the first call. It does not save, so the flag persists only through a
   * later save.
   */
  boolean takeTips() {
    if (tipsShownV2) return false;
    tipsShownV2 = true;
    return true;
  }

  /**
   * Returns false for invalid names or when the name already sits exactly at the head. Otherwise
   * case-insensitive copies are removed, the name is put first and the list is cut to 8. For
   * example, ["Bob", "alice"] plus "Alice" gives ["Alice", "Bob"]. The list is not saved here.
   */
  boolean rememberLookup(String name) {
    if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return false;
    if (recentLookups == null) recentLookups = new ArrayList<String>();
    if (!recentLookups.isEmpty() && recentLookups.get(0).equals(name)) return false;
    recentLookups.removeIf(value -> value != null && value.equalsIgnoreCase(name));
    recentLookups.add(0, name);
    while (recentLookups.size() > 8) recentLookups.remove(recentLookups.size() - 1);
    return true;
  }

  public String effectiveCategory() {
    if (selectedCategory != null) return selectedCategory;
    if (lastAutoKit != null) return lastAutoKit;
    // With all three fields null, "uhc" is used.
    return autoKitFallback == null ? "uhc" : autoKitFallback;
  }

  /**
   * An unknown category leaves every field unchanged.
   */
  public boolean selectCategory(String category) {
    String value = cleanCategory(category);
    if (value == null) return false;
    selectedCategory = value;
    mode = effectiveCategory();
    return true;
  }

  public void clearSelectedCategory() {
    selectedCategory = null;
    mode = effectiveCategory();
  }

  void setAutoDetectedCategory(String category) {
    // An invalid category clears lastAutoKit rather than keeping the previous value.
    lastAutoKit = cleanCategory(category);
    mode = effectiveCategory();
  }

  public boolean setAutoKitFallback(String category) {
    String value = cleanCategory(category);
    if (value == null) return false;
    autoKitFallback = value;
    mode = effectiveCategory();
    return true;
  }

  private static String cleanCategory(String value) {
    if (value == null) return null;
    // A category is first normalised by ProfileCache.normalizeMode and must then appear in MODES,
    // or null is returned.
    String normalized = ProfileCache.normalizeMode(value);
    return MODES.contains(normalized) ? normalized : null;
  }

  public void nextMode() {
    int index = MODES.indexOf(effectiveCategory());
    // An effective category not in the list (index -1) advances to the second entry. The last
    // entry wraps to the first. The result is stored as selectedCategory, so it overrides
    // auto-detection, and it is saved at once.
    selectedCategory = MODES.get((Math.max(0, index) + 1) % MODES.size());
    mode = effectiveCategory();
    save();
  }
}
