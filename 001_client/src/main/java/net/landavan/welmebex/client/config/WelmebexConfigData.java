/*
 * Holds every client setting as public fields, serialized by Gson under their own snake_case names
 * and grouped into nested option objects. The constructor and field initializers supply defaults,
 * so keys missing from a file keep them. sanitize repairs what a file can break: it recreates null
 * groups, clamps numbers, normalizes category, style, colour and text values, trims the favorite
 * list and stamps the current version. The config store calls sanitize before every save.
 */
package net.landavan.welmebex.client.config;

import java.util.ArrayList;
import java.util.List;

import net.landavan.welmebex.client.fx.FxStyle;
import net.landavan.welmebex.client.model.RatingDisplay;

/**
 * Raw JSON shape of the client config file.
 */
public class WelmebexConfigData {
    /**
     * Written into every sanitized instance; the store treats any other loaded value as a
     * migration, and values below 3 get Discord activity switched back on.
     */
    public static final int CURRENT_VERSION = 7;
    public static final String DEFAULT_DISCORD_APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";

    /**
     * The constructor presets this to CURRENT_VERSION and Gson runs that constructor, so a file
     * without this key loads as current and is not reported as migrated.
     */
    public int config_version;
    public String api_base_url;

    public String selected_category;

    public boolean tablist_enabled;
    public boolean nametag_enabled;
    public double nametag_distance;
    public boolean nametag_fast_names;
    public boolean nametag_background;
    public boolean nametag_kit_icon;
    public boolean tablist_kit_icon;

    /**
     * Nested groups start non-null here, but an explicit JSON null replaces them, which is why
     * sanitize recreates each one.
     */
    public AutoKit auto_kit;

    public Sources tablist_sources;
    public Sources nametag_sources;
    public DiscordActivity discord_activity;

    public Friends friends;
    public Clans clans;
    public Notify notify;
    public Menus menus;

    public HitEffects hit_effects;
    /** Rating format, cleaned by {@link RatingDisplay}. */
    public String rating_display;
    public Aura aura;

    /** Whether the guided tips were already shown. */
    public boolean tips_shown_v2;

    /**
     * These values match the nested classes' initializers and the fallbacks sanitize uses, so a
     * fresh instance only changes under RatingDisplay and FxStyle cleaning.
     */
    public WelmebexConfigData() {
        this.config_version = CURRENT_VERSION;
        this.api_base_url = "https://ratings.example";
        this.selected_category = "uhc";
        this.tablist_enabled = true;
        this.nametag_enabled = true;
        this.nametag_distance = 0.0D;
        this.nametag_fast_names = false;
        this.nametag_background = true;
        this.nametag_kit_icon = true;
        this.tablist_kit_icon = true;
        this.auto_kit = new AutoKit();
        this.tablist_sources = new Sources();
        this.nametag_sources = new Sources();
        this.discord_activity = new DiscordActivity();
        this.friends = new Friends();
        this.clans = new Clans();
        this.notify = new Notify();
        this.menus = new Menus();
        this.hit_effects = new HitEffects();
        this.rating_display = "tier";
        this.aura = new Aura();
        this.tips_shown_v2 = false;
    }

    /**
     * Running sanitize applies RatingDisplay and FxStyle cleaning, so defaults match what a loaded
     * file would become.
     */
    public static WelmebexConfigData defaults() {
        return new WelmebexConfigData().sanitize();
    }

    /**
     * Repairs this instance in place and returns it for chaining; it accepts raw Gson output where
     * any object field may be null. Order matters: null groups are recreated before their fields
     * are read, and selected_category is cleaned before it serves as the fallback for
     * auto_kit.fallback_category.
     */
    public WelmebexConfigData sanitize() {
        if (auto_kit == null) auto_kit = new AutoKit();
        if (tablist_sources == null) tablist_sources = new Sources();
        if (nametag_sources == null) nametag_sources = new Sources();
        if (discord_activity == null) discord_activity = new DiscordActivity();
        if (friends == null) friends = new Friends();
        if (clans == null) clans = new Clans();
        if (notify == null) notify = new Notify();
        if (menus == null) menus = new Menus();
        if (hit_effects == null) hit_effects = new HitEffects();
        rating_display = RatingDisplay.clean(rating_display);
        if (aura == null) aura = new Aura();

        // NaN or infinity map to the lower bound; for example, an intensity of 2.0 becomes 1.5 and
        // NaN becomes 0.3.
        aura.intensity = clamp(aura.intensity, 0.3D, 1.5D);
        hit_effects.intensity = clamp(hit_effects.intensity, 0.4D, 1.5D);
        hit_effects.volume = clamp(hit_effects.volume, 0.0D, 1.0D);
        hit_effects.opacity = clamp(hit_effects.opacity, 0.15D, 1.0D);
        hit_effects.style = FxStyle.clean(hit_effects.style);
        aura.style = FxStyle.clean(aura.style);
        notify.presence_style = cleanStyle(notify.presence_style);
        notify.invite_style = cleanStyle(notify.invite_style);
        // The int widens to double for clamp and is cast back, so 20 becomes 15 and 0 becomes 2.
        notify.toast_seconds = (int) clamp(notify.toast_seconds, 2.0D, 15.0D);
        // Null or blank entries are dropped first, then entries are removed from the end, so the
        // first six remaining kits keep their order; duplicates are not removed.
        if (menus.favorite_kits == null) menus.favorite_kits = new ArrayList<>();
        menus.favorite_kits.removeIf(k -> k == null || k.isBlank());
        while (menus.favorite_kits.size() > 6) menus.favorite_kits.remove(menus.favorite_kits.size() - 1);

        // Null or blank values fall back to the default; trailing slashes are then stripped one at
        // a time, so a value ending in "//" loses both.
        api_base_url = cleanText(api_base_url, "https://ratings.example");
        while (api_base_url.endsWith("/")) {
            api_base_url = api_base_url.substring(0, api_base_url.length() - 1);
        }

        // A value such as " Sky-Wars " becomes "sky_wars"; "off", "clear" or blank fall back to
        // "uhc".
        selected_category = cleanCategory(selected_category, "uhc");
        // Falls back to the already-cleaned selected_category, so it is never null or blank
        // afterwards.
        auto_kit.fallback_category = cleanCategory(auto_kit.fallback_category, selected_category);
        // May stay null: "off", "clear" or blank clear the remembered detection instead of falling
        // back.
        auto_kit.last_detected_category = cleanOptionalCategory(auto_kit.last_detected_category);
        nametag_distance = clamp(nametag_distance, -0.5D, 5.0D);
        // Discord text fields are trimmed, and null or blank ones regain their constructor
        // defaults.
        discord_activity.application_id = cleanText(discord_activity.application_id, DEFAULT_DISCORD_APPLICATION_ID);
        discord_activity.details = cleanText(discord_activity.details, "Browsing WelmeBex");
        discord_activity.state_template = cleanText(discord_activity.state_template, "Viewing %category% rankings");
        // Any mode other than "clan", in any letter case, becomes "green".
        clans.self_glow_mode = cleanSelfGlowMode(clans.self_glow_mode);
        clans.enemy_color = cleanHexColor(clans.enemy_color);
        clans.ally_color = cleanHexColor(clans.ally_color);
        clans.clan_color = cleanHexColor(clans.clan_color);
        // Set last so a sanitized object reports the current version; the store reads the old
        // value before calling this.
        config_version = CURRENT_VERSION;
        return this;
    }

    /**
     * Checks every link for null, so it can run on an unsanitized instance.
     */
    public boolean hasDiscordApplicationId() {
        return discord_activity != null && discord_activity.application_id != null && !discord_activity.application_id.isBlank();
    }

    /**
     * Tries value, then fallback, each through cleanOptionalCategory; if both end up null, "uhc"
     * is the last resort.
     */
    private static String cleanCategory(String value, String fallback) {
        String cleaned = cleanOptionalCategory(value);
        if (cleaned != null) return cleaned;
        cleaned = cleanOptionalCategory(fallback);
        return cleaned == null ? "uhc" : cleaned;
    }

    private static String cleanOptionalCategory(String value) {
        if (value == null) return null;
        // Trims first, so only inner spaces become underscores; toLowerCase uses the default
        // locale.
        String trimmed = value.trim().toLowerCase().replace('-', '_').replace(' ', '_');
        return trimmed.isBlank() || "off".equals(trimmed) || "clear".equals(trimmed) ? null : trimmed;
    }

    private static String cleanText(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.trim();
    }

    /**
     * Case and surrounding spaces are ignored; "Chat" yields "chat", and anything unknown,
     * including null, yields "toast".
     */
    private static String cleanStyle(String value) {
        if (value == null) return "toast";
        String cleaned = value.trim().toLowerCase();
        return "chat".equals(cleaned) || "both".equals(cleaned) ? cleaned : "toast";
    }

    private static String cleanSelfGlowMode(String value) {
        if (value == null) return "green";
        String cleaned = value.trim().toLowerCase();
        return "clan".equals(cleaned) ? "clan" : "green";
    }

    /** Accepts "#1B1B1B"/"1B1B1B" and stores a canonical "#1b1b1b"; anything else clears the override. */
    private static String cleanHexColor(String value) {
        // The "#" is optional and stripped before the length check, so "#FFF" has three digits and
        // is rejected.
        if (value == null || value.isBlank()) return null;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6) return null;
        // Each of the six characters must be an ASCII hex digit; one other character rejects the
        // whole value.
        for (int i = 0; i < 6; i++) {
            char c = hex.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return null;
            }
        }
        return "#" + hex.toLowerCase();
    }

    /**
     * Non-finite input is replaced by min, so even positive infinity yields the lower bound rather
     * than max.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    public static class AutoKit {
        /** Automatic category detection; on by default. */
        public boolean enabled = true;
        public String fallback_category = "uhc";
        public String last_detected_category = null;
    }

    public static class Sources {
        public boolean welmebex = true;
        public boolean mctiers = true;
        public boolean pvptiers = true;
        public boolean subtiers = true;
        public boolean mcpvp = true;
        public boolean flowpvp = true;
    }

    public static class DiscordActivity {
        public boolean enabled = true;
        public String application_id = DEFAULT_DISCORD_APPLICATION_ID;
        public String details = "Browsing WelmeBex";
        public String state_template = "Viewing %category% rankings";
    }

    /** Friends feature switch. */
    public static class Friends {
        public boolean enabled = true;
    }

    /** Clan tag and glow controls. */
    public static class Clans {
        public boolean tags_enabled = true;
        /** Master switch for clan glow. */
        public boolean glow_enabled = true;
        /** Glow around your own player. */
        public boolean self_glow_enabled = true;
        /** "green" or "clan" (your clan's own colour). */
        public String self_glow_mode = "green";
        public boolean ally_glow_enabled = true;
        public boolean enemy_glow_enabled = true;
        /** Colour overrides as "#rrggbb" hex; null = no override. */
        public String enemy_color = null;
        public String ally_color = null;
        public String clan_color = null;
    }

    /** Notification settings. */
    public static class Notify {
        public boolean toasts = true;
        public boolean friend_online = true;
        public boolean friend_offline = false;
        public boolean clan_online = true;
        public boolean clan_offline = false;
        /** How friend online/offline changes are announced: "toast" (default), "chat", or "both". */
        public String presence_style = "toast";
        /** How invitations arrive: "toast" (default), "chat", or "both". */
        public String invite_style = "toast";
        /** Notification when a queue match is found. */
        public boolean match_found = true;
        /** Plays a sound with notifications. */
        public boolean sound = true;
        /** How long toasts stay on screen, in seconds (2..15). */
        public int toast_seconds = 5;
    }

    /** Main menu personalisation. */
    public static class Menus {
        /** Compact menu layout. */
        public boolean compact = false;
        public boolean button_queue = true;
        public boolean button_friends = true;
        public boolean button_clan = true;
        public boolean button_lookup = true;
        public boolean button_settings = true;
        /** Status badges. */
        public boolean badges = true;
        /** Favorite kit categories, at most 6. */
        public List<String> favorite_kits = new ArrayList<>();
    }

    /** Hit feedback and combo effects. */
    public static class HitEffects {
        public boolean enabled = true;
        public boolean world = true;
        public boolean screen = true;
        public boolean sounds = true;
        public boolean combo_counter = true;
        /** Effect strength (0.4..1.5). */
        public double intensity = 1.0D;
        /** Hit-sound volume, 0..1. */
        public double volume = 0.8D;
        /** Full-screen post shader. */
        public boolean post = true;
        /** Post shader opacity, 0.15..1.0. */
        public double opacity = 0.65D;
        /** FX style, cleaned by {@link FxStyle}. */
        public String style = "ember";
    }

    /** Player aura effects. */
    public static class Aura {
        public boolean enabled = true;
        /** Also shows the aura on your own player. */
        public boolean self = true;
        /** FX style, cleaned by {@link FxStyle}. */
        public String style = "ember";
        public boolean lightning = true;
        public boolean sounds = true;
        /** Aura intensity (0.3..1.5). */
        public double intensity = 1.0D;
    }
}
