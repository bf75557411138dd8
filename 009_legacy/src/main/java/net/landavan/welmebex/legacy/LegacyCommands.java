/*
 * Parses chat messages that start with /eventjoin, /elocategory, /tierlist or /welmebex and turns
 * them into config changes, calls into the queue, social, profile, event and debug-glow code, or
 * requests to open a screen. handle() splits the message into words and picks a branch by the
 * words at fixed positions. Most settings branches change the single LegacyConfig.get() object,
 * save it and report back through say(). Screen requests only set static flags, and tick() must be
 * called afterwards to open the requested screen and clear its flag. The package-private helpers
 * such as parseToggle, applySourceSetting and applyClanToggle change a passed config without
 * saving or messaging, which the private handlers then do.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;
import java.util.UUID;

import net.landavan.welmebex.client.DebugGlowManager;
import net.minecraft.class_1600;
import net.minecraft.class_1989;
import net.minecraft.class_2346;

/**
 * Every member is static and the private constructor prevents instances, so the request flags
 * below are shared by all callers of handle() and tick().
 */
public final class LegacyCommands {
    /**
     * Compared by isDebugDeveloper(UUID); only a player whose id equals this value gets any
     * response from "/welmebex debug".
     */
    private static final UUID DEBUG_DEVELOPER_UUID = UUID.fromString("99f75c4a-daec-476b-98da-d791b1faf60d");
    /**
     * These request flags are set by handle() and cleared by tick() when it opens the matching
     * screen; a flag stays set until a tick() call reaches it, because each tick() call opens at
     * most one screen.
     */
    private static boolean openSettings;
    private static boolean openQueue;
    private static boolean openSocial;
    private static boolean openLookup;
    private static boolean openClanTools;
    /**
     * Read by tick() when openLookup is set. It may be empty, because "/welmebex lookup" with no
     * name is accepted.
     */
    private static String lookupPlayer;

    private LegacyCommands() {
    }

    /**
     * Returns false for null, blank or unrelated messages so the caller can let them through;
     * every recognised command returns true even when only a usage line is printed, except
     * /tierlist, which returns whatever LegacyTierlistCommand.handle gives.
     */
    public static boolean handle(String message) {
        // After trim() a non-empty message splits into at least one non-empty word, which makes
        // reading parts[0] below safe.
        if (message == null || message.trim().isEmpty()) return false;
        // Words are split on runs of whitespace, so "/welmebex   auth" gives the same parts as
        // "/welmebex auth".
        String[] parts = message.trim().split("\\s+");
        // Exactly one argument is required, and the boolean from LegacyEvents.join chooses between
        // the joining and the not-live reply.
        if (parts[0].equalsIgnoreCase("/eventjoin")) {
            if (parts.length != 2) say("/eventjoin <event_id>");
            else if (LegacyEvents.join(parts[1])) say("Joining WelmeBex event...");
            else say("This event is not live right now.");
            return true;
        }
        if (parts[0].equalsIgnoreCase("/elocategory")) {
            // The category argument sits at index 1 here, at 2 for "/welmebex category" and at 3
            // for "/welmebex settings category".
            handleCategory(parts, 1);
            return true;
        }
        if (parts[0].equalsIgnoreCase("/tierlist")) return LegacyTierlistCommand.handle(parts);
        // From here on the message starts with /welmebex; the branches below are tested in order
        // and the first match wins, so more specific word patterns must stay above broader ones
        // such as the bare settings branch and the name fallback.
        if (!parts[0].equalsIgnoreCase("/welmebex")) return false;

        // "auth" only matches with exactly two words; "/welmebex auth x" falls through to the
        // final usage line because the fallback needs exactly two words.
        if (parts.length == 2 && "auth".equalsIgnoreCase(parts[1])) {
            say(SessionAuth.status());
        } else if (parts.length >= 2 && "debug".equalsIgnoreCase(parts[1])) {
            // Any word count reaches handleDebug, which does its own length checks.
            handleDebug(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "friends".equalsIgnoreCase(parts[2])) {
            handleFriendsSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "clan".equalsIgnoreCase(parts[2])) {
            handleClanSetting(parts);
        } else if (parts.length >= 3 && "clan".equalsIgnoreCase(parts[1]) && "toggle".equalsIgnoreCase(parts[2])) {
            // "clan toggle" is matched here, ahead of the general friend/clan/msg branch below, so
            // these words never reach SocialCommandParser.
            handleClanToggle(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "sources".equalsIgnoreCase(parts[2])) {
            // Exactly six words are required: /welmebex settings sources <tablist|nametag>
            // <source> <on|off>.
            if (parts.length != 6
                    || !("tablist".equalsIgnoreCase(parts[3]) || "nametag".equalsIgnoreCase(parts[3]))
                    || !("on".equalsIgnoreCase(parts[5]) || "off".equalsIgnoreCase(parts[5]))) {
                say("/welmebex settings sources <tablist|nametag> <source> <on|off>");
            } else {
                LegacyConfig config = LegacyConfig.get();
                // parts[3] picks which of the two Sources sets changes; unlike "settings source",
                // only one set is touched and neither "all" nor "toggle" is accepted.
                LegacyConfig.Sources sources = "tablist".equalsIgnoreCase(parts[3])
                        ? config.tablistSources : config.nametagSources;
                // set() reports whether the lowercased source name was accepted, and the config is
                // saved only in that case, so an unknown name leaves the file untouched.
                if (sources.set(parts[4].toLowerCase(Locale.ROOT), "on".equalsIgnoreCase(parts[5]))) {
                    config.save();
                    say("Source setting updated.");
                } else say("Unknown source.");
            }
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "sounds".equalsIgnoreCase(parts[2])) {
            // Only "on" or "off" is accepted here; there is no toggle form for sounds.
            if (parts.length != 4 || !("on".equalsIgnoreCase(parts[3]) || "off".equalsIgnoreCase(parts[3]))) {
                say("/welmebex settings sounds <on|off>");
            } else {
                LegacyConfig config = LegacyConfig.get();
                config.notificationSounds = "on".equalsIgnoreCase(parts[3]);
                config.save();
                say("Notification sounds: " + (config.notificationSounds ? "on" : "off"));
            }
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "autokit".equalsIgnoreCase(parts[2])) {
            handleAutoKitSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "discord".equalsIgnoreCase(parts[2])) {
            handleDiscordSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1])
                && ("status".equalsIgnoreCase(parts[2]) || "reload".equalsIgnoreCase(parts[2])
                || "reset".equalsIgnoreCase(parts[2]))) {
            // Only the action word and the total word count are passed on; handleConfigCommand
            // rejects extra words itself.
            handleConfigCommand(parts[2], parts.length);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "tablist".equalsIgnoreCase(parts[2])) {
            handleTablistSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "nametag".equalsIgnoreCase(parts[2])) {
            handleNametagSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "fastnames".equalsIgnoreCase(parts[2])) {
            handleSimpleToggle(parts, "fastnames");
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "source".equalsIgnoreCase(parts[2])) {
            handleGlobalSourceSetting(parts);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "category".equalsIgnoreCase(parts[2])) {
            // The category word sits at index 3 in "/welmebex settings category <category>".
            handleCategory(parts, 3);
        } else if (parts.length >= 3 && "settings".equalsIgnoreCase(parts[1]) && "fallback".equalsIgnoreCase(parts[2])) {
            if (parts.length != 4) say("/welmebex settings fallback <category>");
            else {
                LegacyConfig config = LegacyConfig.get();
                String category = ProfileCache.normalizeMode(parts[3]);
                // The normalized name must be listed in LegacyConfig.MODES and also be accepted by
                // setAutoKitFallback; only then is the config saved.
                if (LegacyConfig.MODES.contains(category) && config.setAutoKitFallback(category)) {
                    config.save();
                    say("Auto-Kit fallback: " + config.autoKitFallback);
                } else say("Unknown category. Options: " + LegacyConfig.MODES);
            }
        } else if (parts.length >= 2 && ("settings".equalsIgnoreCase(parts[1]) || "config".equalsIgnoreCase(parts[1]))) {
            // Reached by "/welmebex settings" or "/welmebex config" followed by any words that no
            // branch above matched, so for example "/welmebex settings xyz" also opens the
            // settings screen on the next tick().
            openSettings = true;
        } else if (parts.length >= 2 && "glow".equalsIgnoreCase(parts[1])) {
            try {
                // GlowSettings.apply either returns the reply text or throws
                // IllegalArgumentException whose message is shown as is; when it throws, save()
                // and socialSettingsChanged() are skipped.
                say(GlowSettings.apply(LegacyConfig.get(), parts));
                LegacyConfig.get().save();
                SocialManager.socialSettingsChanged();
            } catch (IllegalArgumentException e) {
                say(e.getMessage());
            }
        } else if (parts.length == 2 && "link".equalsIgnoreCase(parts[1])) {
            SessionAuth.createWebLogin();
        } else if (parts.length == 2 && "confirm".equalsIgnoreCase(parts[1])) SessionAuth.createReauth();
        else if (parts.length == 2 && "social".equalsIgnoreCase(parts[1])) openSocial = true;
        else if (isClanGuiCommand(parts)) openClanTools = true;
        else if (parts.length >= 2 && ("friend".equalsIgnoreCase(parts[1]) || "friends".equalsIgnoreCase(parts[1])
                || "clan".equalsIgnoreCase(parts[1]) || "msg".equalsIgnoreCase(parts[1]))) {
            try {
                // isClanGuiCommand is tested just before this branch, so "/welmebex clan gui"
                // opens the clan screen instead of being parsed as a social request; parse errors
                // arrive as IllegalArgumentException and their message is shown.
                SocialCommandParser.Request request = SocialCommandParser.parse(parts);
                SocialManager.action(request.endpoint, request.body, request.displayAction);
            } catch (IllegalArgumentException e) {
                say(e.getMessage());
            }
        } else if (parts.length >= 2 && "reply".equalsIgnoreCase(parts[1])) {
            try {
                // The reply text is taken from the words starting at index 2.
                SocialManager.reply(SocialCommandParser.message(parts, 2));
            } catch (IllegalArgumentException e) {
                say(e.getMessage());
            }
        } else if (parts.length >= 2 && "duel".equalsIgnoreCase(parts[1])) {
            // Two words or "list" show the pending invitations; four words with accept or decline
            // answer the invitation whose id is parts[3].
            if (parts.length == 2 || (parts.length == 3 && "list".equalsIgnoreCase(parts[2]))) QueueManager.invitations();
            else if (parts.length == 4 && ("accept".equalsIgnoreCase(parts[2]) || "decline".equalsIgnoreCase(parts[2]))) {
                QueueManager.respond(parts[3], "accept".equalsIgnoreCase(parts[2]));
            } else if (parts.length == 3 && ("accept".equalsIgnoreCase(parts[2]) || "decline".equalsIgnoreCase(parts[2]))) {
                // This three-word check comes before the challenge branch, which would otherwise
                // treat "accept" or "decline" as the name of the player to challenge.
                say("/welmebex duel accept|decline <id>");
            } else if (parts.length == 3 || parts.length == 4) {
                // Three words challenge parts[2] with the effective category; four words use
                // parts[3] lowercased as the kit, e.g. "/welmebex duel Steve Sword" challenges
                // Steve with kit "sword".
                String kit = parts.length == 4 ? parts[3].toLowerCase(Locale.ROOT)
                        : LegacyConfig.get().effectiveCategory();
                QueueManager.challenge(parts[2], kit);
            } else say("/welmebex duel <player> [kit] | list | accept <id> | decline <id>");
        } else if (parts.length == 2 && "rematch".equalsIgnoreCase(parts[1])) QueueManager.rematch();
        else if (parts.length >= 2 && "queue".equalsIgnoreCase(parts[1])) {
            // The length check comes first, so parts[2] is read only when it exists.
            if (parts.length == 2 || "menu".equalsIgnoreCase(parts[2])) openQueue = true;
            else if ("join".equalsIgnoreCase(parts[2])) {
                // The mode defaults to the effective category and the join is ranked only when a
                // fifth word is "ranked", e.g. "/welmebex queue join" joins the effective category
                // unranked.
                String mode = parts.length >= 4 ? parts[3] : LegacyConfig.get().effectiveCategory();
                boolean ranked = parts.length >= 5 && "ranked".equalsIgnoreCase(parts[4]);
                QueueManager.join(mode, ranked);
            } else if ("leave".equalsIgnoreCase(parts[2])) QueueManager.leave();
            else if ("status".equalsIgnoreCase(parts[2])) say(QueueManager.status());
            else say("/welmebex queue [join <kit> [ranked] | leave | status]");
        } else if (parts.length >= 2 && "lookup".equalsIgnoreCase(parts[1])) {
            // A missing name becomes "", which skips the name check; a given name must be 1 to 16
            // letters, digits or underscores.
            String player = parts.length >= 3 ? parts[2] : "";
            if (!player.isEmpty() && !player.matches("[A-Za-z0-9_]{1,16}")) say("Invalid player name.");
            else if (parts.length == 4 && "chat".equalsIgnoreCase(parts[3]) && !player.isEmpty()) {
                // Chat output needs a name and exactly four words; the profile is fetched for the
                // effective category, and the callback hands say(result) to method_6635 of
                // class_1600.method_2965() instead of calling say directly.
                String mode = LegacyConfig.get().effectiveCategory();
                say("Loading profile...");
                ProfileCache.lookup(player, mode, result -> class_1600.method_2965()
                        .method_6635(() -> say(result)));
            } else if (parts.length <= 3) {
                // Two or three words store the name for tick(), which passes it to LookupScreen.
                lookupPlayer = player;
                openLookup = true;
            } else say("/welmebex lookup [player] [chat]");
        } else if (parts.length == 2 && "clearcache".equalsIgnoreCase(parts[1])) {
            // Clearing the cache takes exactly two words; any other word count falls through to
            // the usage line.
            ProfileCache.clear();
            say("Profile cache cleared.");
        } else if (parts.length >= 2 && "category".equalsIgnoreCase(parts[1])) {
            // The category word sits at index 2 in "/welmebex category <category>".
            handleCategory(parts, 2);
        } else {
            // Fallback: "/welmebex <name>" with a valid player name opens the lookup screen. Any
            // new one-word subcommand must be matched above, or it will be taken as a name.
            String target = directLookupTarget(parts);
            if (target != null) {
                lookupPlayer = target;
                openLookup = true;
            } else say("/elocategory [mode|clear] | /welmebex lookup <player> | link | settings | category [mode|clear] | queue | social | friend | clan | msg | reply | clearcache");
        }
        return true;
    }

    /**
     * Matches only the exact three words "/welmebex clan gui" in any case; a null array or any
     * extra word gives false.
     */
    static boolean isClanGuiCommand(String[] parts) {
        return parts != null && parts.length == 3
                && "/welmebex".equalsIgnoreCase(parts[0])
                && "clan".equalsIgnoreCase(parts[1])
                && "gui".equalsIgnoreCase(parts[2]);
    }

    /**
     * Returns parts[1] only when the command has exactly two words and that word fits the
     * player-name pattern, e.g. "/welmebex Alex_2" gives "Alex_2" while "/welmebex a-b" or
     * "/welmebex a b" give null and the caller prints usage.
     */
    static String directLookupTarget(String[] parts) {
        if (parts == null || parts.length != 2) return null;
        String candidate = parts[1];
        return candidate != null && candidate.matches("[A-Za-z0-9_]{1,16}") ? candidate : null;
    }

    private static void handleDebug(String[] parts) {
        // Players who fail isDebugDeveloper() get no reply at all, not even usage, and handle()
        // still reports the message as handled.
        if (!isDebugDeveloper()) return;
        if (parts.length < 3) {
            say("/welmebex debug enable|disable|status|clear|glow <player>|unglow <player>");
            return;
        }
        // The action is lowercased here so the checks below can use equals; enable, disable, clear
        // and status need exactly three words, and with extra words they drop to the final usage
        // line.
        String action = parts[2].toLowerCase(Locale.ROOT);
        if ("enable".equals(action) && parts.length == 3) {
            DebugGlowManager.setEnabled(true);
            say("Debug glow enabled for this session.");
        } else if ("disable".equals(action) && parts.length == 3) {
            DebugGlowManager.setEnabled(false);
            say("Debug glow disabled and cleared.");
        } else if ("clear".equals(action) && parts.length == 3) {
            DebugGlowManager.clear();
            say("Debug glow targets cleared.");
        } else if ("status".equals(action) && parts.length == 3) {
            say("Debug glow: " + (DebugGlowManager.isEnabled() ? "on" : "off")
                    + " | targets: " + DebugGlowManager.size());
        } else if ("glow".equals(action) || "unglow".equals(action)) {
            // glow and unglow are refused while debug glow is off, before the name is even
            // checked; otherwise the name must fit the player-name pattern and be found by
            // findOnlinePlayer.
            if (!DebugGlowManager.isEnabled()) say("Debug glow is disabled. Use /welmebex debug enable first.");
            else if (parts.length != 4 || !parts[3].matches("[A-Za-z0-9_]{1,16}")) {
                say("/welmebex debug glow|unglow <player>");
            } else {
                class_2346 entry = findOnlinePlayer(parts[3]);
                if (entry == null) say("Player must be online and visible in tablist.");
                else {
                    // The id and name come from the found entry, so the stored UUID and the echoed
                    // name use the entry's spelling rather than the typed one.
                    UUID uuid = entry.method_9671().getId();
                    String name = entry.method_9671().getName();
                    if ("glow".equals(action)) {
                        DebugGlowManager.add(uuid);
                        say("Debug glow added: " + name);
                    } else {
                        DebugGlowManager.remove(uuid);
                        say("Debug glow removed: " + name);
                    }
                }
            }
        } else say("/welmebex debug enable|disable|status|clear|glow <player>|unglow <player>");
    }

    /**
     * Returns the first entry from method_9656() of method_2960() whose method_9671() name equals
     * the given name ignoring case; entries with a null method_9671() are skipped, and null is
     * returned when method_2960() is null or nothing matches.
     */
    private static class_2346 findOnlinePlayer(String name) {
        class_1600 client = class_1600.method_2965();
        if (client.method_2960() == null) return null;
        for (class_2346 entry : client.method_2960().method_9656()) {
            if (entry.method_9671() != null && name.equalsIgnoreCase(entry.method_9671().getName())) return entry;
        }
        return null;
    }

    /**
     * Each link of the chain is null-checked and any null gives false; otherwise the id from
     * method_6669() is compared with DEBUG_DEVELOPER_UUID.
     */
    private static boolean isDebugDeveloper() {
        class_1600 client = class_1600.method_2965();
        return client.field_10310 != null && client.method_5568() != null
                && client.method_5568().method_6669() != null
                && isDebugDeveloper(client.method_5568().method_6669().getId());
    }

    /**
     * Calls equals on the constant, so a null uuid simply gives false.
     */
    static boolean isDebugDeveloper(UUID uuid) {
        return DEBUG_DEVELOPER_UUID.equals(uuid);
    }

    private static void handleFriendsSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // Only three words (toggle) or four (an explicit mode) are accepted.
        if (parts.length > 4) {
            say("/welmebex settings friends [on|off|toggle]");
            return;
        }
        // The old value is kept so that friendPresenceSettingChanged is called only on an actual
        // change; "/welmebex settings friends on" while already on saves but sends no notice.
        boolean wasEnabled = config.friends;
        try {
            // Three words pass null, which parseToggle treats as toggle; when parseToggle throws,
            // config.friends has not been written and nothing is saved.
            config.friends = applyFriendsSetting(config, parts.length == 3 ? null : parts[3]);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings friends [on|off|toggle]");
            return;
        }
        config.save();
        if (wasEnabled != config.friends) SocialManager.friendPresenceSettingChanged(config.friends);
        say("Friends: " + (config.friends ? "on" : "off"));
    }

    /**
     * Writes the parsed value into config.friends and returns it, leaving saving to the caller; a
     * null config throws IllegalArgumentException just like a bad mode word.
     */
    static boolean applyFriendsSetting(LegacyConfig config, String mode) {
        if (config == null) throw new IllegalArgumentException("Missing config");
        config.friends = parseToggle(mode, config.friends);
        return config.friends;
    }

    private static void handleClanSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // With exactly three words the current clan flags are only listed; the self color reads
        // "clan" when glowSelfMode is "clan" and "green" for any other stored value.
        if (parts.length == 3) {
            say("Clan tags: " + (config.clanTags ? "on" : "off")
                    + " | Glow: " + (config.glow ? "on" : "off")
                    + " | Self: " + (config.glowSelf ? "on" : "off")
                    + " | Ally: " + (config.glowAlly ? "on" : "off")
                    + " | Enemy: " + (config.glowEnemy ? "on" : "off")
                    + " | Self color: " + ("clan".equalsIgnoreCase(config.glowSelfMode) ? "clan" : "green"));
            return;
        }
        // The lowercased setting word is used for both dispatch and the reply text.
        String setting = parts[3].toLowerCase(Locale.ROOT);
        if ("selfcolor".equals(setting)) {
            if (parts.length == 4) {
                say("Same-clan color: " + ("clan".equalsIgnoreCase(config.glowSelfMode) ? "clan" : "green"));
                return;
            }
            if (parts.length != 5) {
                say("/welmebex settings clan selfcolor <green|clan>");
                return;
            }
            // Four words only report the color and five set it; save() runs only after
            // applyClanSelfColor returns, so a bad word changes nothing.
            try {
                say("Same-clan color: " + applyClanSelfColor(config, parts[4]));
                config.save();
            } catch (IllegalArgumentException e) {
                say("/welmebex settings clan selfcolor <green|clan>");
            }
            return;
        }
        // At most five words are allowed: /welmebex settings clan <setting> [on|off|toggle].
        if (parts.length > 5) {
            say("/welmebex settings clan tags|glow|selfglow|allyglow|enemyglow [on|off|toggle]");
            return;
        }
        try {
            // Unknown setting names and bad toggle words both throw from applyClanFeatureSetting,
            // so save() and socialSettingsChanged() run only after a valid change.
            boolean enabled = applyClanFeatureSetting(config, setting,
                    parts.length == 4 ? null : parts[4]);
            config.save();
            SocialManager.socialSettingsChanged();
            say("Clan " + setting + ": " + (enabled ? "on" : "off"));
        } catch (IllegalArgumentException e) {
            say("/welmebex settings clan tags|glow|selfglow|allyglow|enemyglow [on|off|toggle]");
        }
    }

    /**
     * The first switch reads the current flag and the second writes the new one, so an unknown key
     * or a bad mode throws before any field changes; e.g. glowAlly false with mode null gives
     * true, which is stored and returned.
     */
    static boolean applyClanFeatureSetting(LegacyConfig config, String setting, String mode) {
        if (config == null || setting == null) throw new IllegalArgumentException("Missing clan setting");
        String key = setting.toLowerCase(Locale.ROOT);
        boolean current;
        switch (key) {
            case "tags" -> current = config.clanTags;
            case "glow" -> current = config.glow;
            case "selfglow" -> current = config.glowSelf;
            case "allyglow" -> current = config.glowAlly;
            case "enemyglow" -> current = config.glowEnemy;
            default -> throw new IllegalArgumentException("Unknown clan setting");
        }
        boolean enabled = parseToggle(mode, current);
        switch (key) {
            case "tags" -> config.clanTags = enabled;
            case "glow" -> config.glow = enabled;
            case "selfglow" -> config.glowSelf = enabled;
            case "allyglow" -> config.glowAlly = enabled;
            case "enemyglow" -> config.glowEnemy = enabled;
            default -> throw new IllegalArgumentException("Unknown clan setting");
        }
        return enabled;
    }

    /**
     * Maps the typed word to the stored mode and returns the word shown to the player: "clan" is
     * stored as "clan" and "green" as "custom"; anything else, including null, throws and leaves
     * glowSelfMode unchanged.
     */
    static String applyClanSelfColor(LegacyConfig config, String mode) {
        if (config == null || mode == null) throw new IllegalArgumentException("Missing self color mode");
        if ("clan".equalsIgnoreCase(mode)) {
            config.glowSelfMode = "clan";
            return "clan";
        }
        if ("green".equalsIgnoreCase(mode)) {
            config.glowSelfMode = "custom";
            return "green";
        }
        throw new IllegalArgumentException("Expected green or clan");
    }

    /**
     * "tags" and "glow" each flip a single flag and return its new value; "all" sets all five clan
     * flags to one shared value.
     */
    static boolean applyClanToggle(LegacyConfig config, String target) {
        if (config == null || target == null) throw new IllegalArgumentException("Missing clan toggle");
        switch (target.toLowerCase(Locale.ROOT)) {
            case "tags" -> {
                config.clanTags = !config.clanTags;
                return config.clanTags;
            }
            case "glow" -> {
                config.glow = !config.glow;
                return config.glow;
            }
            case "all" -> {
                // All five flags are switched off only when tags and glow are both on; otherwise
                // all are switched on, e.g. tags on and glow off gives true, whatever the three
                // glow sub-flags held before.
                boolean enabled = !config.clanTags || !config.glow;
                config.clanTags = config.glow = config.glowSelf = config.glowAlly = config.glowEnemy = enabled;
                return enabled;
            }
            default -> throw new IllegalArgumentException("Unknown clan toggle");
        }
    }

    private static void handleClanToggle(String[] parts) {
        if (parts.length != 4) {
            say("/welmebex clan toggle <tags|glow|all>");
            return;
        }
        // The lowercased target also picks the reply label: "all" is reported as "Clan features",
        // the others as "Clan tags" or "Clan glow".
        String target = parts[3].toLowerCase(Locale.ROOT);
        try {
            boolean enabled = applyClanToggle(LegacyConfig.get(), target);
            LegacyConfig.get().save();
            SocialManager.socialSettingsChanged();
            say(("all".equals(target) ? "Clan features" : "Clan " + target) + ": "
                    + (enabled ? "on" : "off"));
        } catch (IllegalArgumentException e) {
            say("/welmebex clan toggle <tags|glow|all>");
        }
    }

    private static void handleAutoKitSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // Three words or "status" print the Auto-Kit summary; the "Manual" part is appended only
        // when a category was selected by hand.
        if (parts.length == 3 || (parts.length == 4 && "status".equalsIgnoreCase(parts[3]))) {
            say("Auto-Kit: " + (config.autoKit ? "on" : "off")
                    + " | Detected: " + (config.lastAutoKit == null ? "none" : config.lastAutoKit)
                    + " | Current: " + config.effectiveCategory()
                    + " | Fallback: " + config.autoKitFallback
                    + (config.selectedCategory == null ? "" : " | Manual: " + config.selectedCategory));
            return;
        }
        if (parts.length >= 4 && "fallback".equalsIgnoreCase(parts[3])) {
            if (parts.length != 5) {
                say("/welmebex settings autokit fallback <category>");
                return;
            }
            // The normalized category is saved only when setAutoKitFallback accepts it.
            String category = ProfileCache.normalizeMode(parts[4]);
            if (!config.setAutoKitFallback(category)) {
                say("Unknown category. Options: " + LegacyConfig.MODES);
                return;
            }
            config.save();
            say("Auto-Kit fallback: " + config.autoKitFallback);
            return;
        }
        // Any fourth word other than status or fallback must be on, off or toggle, where toggle
        // flips config.autoKit.
        if (parts.length != 4) {
            say("/welmebex settings autokit <on|off|toggle|status|fallback <category>>");
            return;
        }
        try {
            config.autoKit = parseToggle(parts[3], config.autoKit);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings autokit <on|off|toggle|status|fallback <category>>");
            return;
        }
        config.save();
        say("Auto-Kit: " + (config.autoKit ? "on" : "off"));
    }

    private static void handleDiscordSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // Three words or "status" only report the flag and LegacyDiscord.status() without changing
        // anything.
        if (parts.length == 3 || (parts.length == 4 && "status".equalsIgnoreCase(parts[3]))) {
            say("Discord activity: " + (config.discord ? "on" : "off")
                    + " | Status: " + LegacyDiscord.status());
            return;
        }
        // "refresh" asks LegacyDiscord to refresh without touching config.discord.
        if (parts.length == 4 && "refresh".equalsIgnoreCase(parts[3])) {
            LegacyDiscord.refresh();
            say("Discord activity refresh requested.");
            return;
        }
        if (parts.length != 4) {
            say("/welmebex settings discord <on|off|toggle|status|refresh>");
            return;
        }
        try {
            config.discord = parseToggle(parts[3], config.discord);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings discord <on|off|toggle|status|refresh>");
            return;
        }
        config.save();
        // A refresh is requested after every successful on, off or toggle, even when the value did
        // not change.
        LegacyDiscord.refresh();
        say("Discord activity: " + (config.discord ? "on" : "off"));
    }

    private static void handleConfigCommand(String action, int argumentCount) {
        // argumentCount is the full word count, so 3 means nothing follows status, reload or
        // reset.
        if (argumentCount != 3) {
            say("/welmebex settings status|reload|reset");
            return;
        }
        if ("status".equalsIgnoreCase(action)) {
            LegacyConfig config = LegacyConfig.get();
            say("Config loaded | Category: " + config.effectiveCategory()
                    + " | Tablist: " + (config.tablist ? "on" : "off")
                    + " | Nametag: " + (config.nametag ? "on" : "off")
                    + " | Auto-Kit: " + (config.autoKit ? "on" : "off"));
            return;
        }
        // Both reset and reload replace the in-memory config, after which the friend presence hook
        // is told the new friends value whether or not it changed.
        LegacyConfigStore.LoadResult result = "reset".equalsIgnoreCase(action)
                ? LegacyConfig.reset()
                : LegacyConfig.reload();
        SocialManager.friendPresenceSettingChanged(LegacyConfig.get().friends);
        // The reply is chosen from the LoadResult flags in order: reset looks only at saved, while
        // reload checks readFailed, then recovered (naming the backup when one exists), then
        // saved.
        if ("reset".equalsIgnoreCase(action)) {
            say(result.saved ? "Config reset to defaults."
                    : "Defaults active, but the config file could not be written.");
        } else if (result.readFailed) {
            say("Config could not be read; defaults are active in memory and the file was left untouched.");
        } else if (result.recovered) {
            String backup = result.backup == null ? "" : " Backup: " + result.backup.getName() + ".";
            say("Invalid config; defaults loaded." + backup
                    + (result.saved ? "" : " Defaults could not be saved."));
        } else {
            say(result.saved
                    ? "Config reloaded."
                    : "Config loaded, but the normalized file could not be saved.");
        }
    }

    private static void handleTablistSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // Only three words (toggle) or four (an explicit mode) are accepted, and a failed parse
        // leaves config.tablist unsaved and unchanged.
        if (parts.length > 4) {
            say("/welmebex settings tablist [on|off|toggle]");
            return;
        }
        try {
            config.tablist = parseToggle(parts.length == 3 ? null : parts[3], config.tablist);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings tablist [on|off|toggle]");
            return;
        }
        config.save();
        say("Tablist: " + (config.tablist ? "on" : "off"));
    }

    private static void handleNametagSetting(String[] parts) {
        LegacyConfig config = LegacyConfig.get();
        // The distance and background subcommands are checked before the plain nametag toggle,
        // whose parser would otherwise reject these words as bad toggle values.
        if (parts.length >= 4 && "distance".equalsIgnoreCase(parts[3])) {
            if (parts.length == 4) {
                // Locale.ROOT keeps a dot as the decimal separator, e.g. 1.5 prints as "1.50".
                say(String.format(Locale.ROOT, "Nametag distance: %.2f",
                        config.nametagDistance));
                return;
            }
            if (parts.length != 5) {
                say("/welmebex settings nametag distance <-0.5..5.0>");
                return;
            }
            try {
                // parseNametagDistance throws for non-numbers and out-of-range values; in both
                // cases the old distance stays and nothing is saved.
                config.nametagDistance = parseNametagDistance(parts[4]);
            } catch (IllegalArgumentException e) {
                say("Nametag distance must be between -0.5 and 5.0.");
                return;
            }
            config.save();
            say(String.format(Locale.ROOT, "Nametag distance set to %.2f",
                    config.nametagDistance));
            return;
        }
        if (parts.length >= 4 && "background".equalsIgnoreCase(parts[3])) {
            if (parts.length > 5) {
                say("/welmebex settings nametag background [on|off|toggle]");
                return;
            }
            try {
                config.nametagBackground = parseToggle(parts.length == 4 ? null : parts[4],
                        config.nametagBackground);
            } catch (IllegalArgumentException e) {
                say("/welmebex settings nametag background [on|off|toggle]");
                return;
            }
            config.save();
            say("Name background: " + (config.nametagBackground ? "on" : "off"));
            return;
        }
        if (parts.length > 4) {
            say("/welmebex settings nametag [on|off|toggle]");
            return;
        }
        try {
            config.nametag = parseToggle(parts.length == 3 ? null : parts[3], config.nametag);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings nametag [on|off|toggle]");
            return;
        }
        config.save();
        say("Nametag: " + (config.nametag ? "on" : "off"));
    }

    /**
     * The setting argument only appears in the usage text; the flag changed here is
     * config.fastNames in every case.
     */
    private static void handleSimpleToggle(String[] parts, String setting) {
        LegacyConfig config = LegacyConfig.get();
        if (parts.length > 4) {
            say("/welmebex settings " + setting + " [on|off|toggle]");
            return;
        }
        try {
            config.fastNames = parseToggle(parts.length == 3 ? null : parts[3], config.fastNames);
        } catch (IllegalArgumentException e) {
            say("/welmebex settings " + setting + " [on|off|toggle]");
            return;
        }
        config.save();
        say("Fast Names: " + (config.fastNames ? "on" : "off"));
    }

    private static void handleGlobalSourceSetting(String[] parts) {
        // Exactly five words are required: /welmebex settings source <source|all> <on|off|toggle>.
        if (parts.length != 5) {
            say("/welmebex settings source <source|all> <on|off|toggle>");
            return;
        }
        LegacyConfig config = LegacyConfig.get();
        String source = parts[3].toLowerCase(Locale.ROOT);
        try {
            boolean enabled = applySourceSetting(config, source, parts[4]);
            config.save();
            // The reply shows "pvphq" when "flowpvp" was typed, matching the alias in
            // applySourceSetting.
            say("Source " + ("flowpvp".equals(source) ? "pvphq" : source) + ": "
                    + (enabled ? "on" : "off"));
        } catch (IllegalArgumentException e) {
            say("Unknown source or toggle. Use welmebex, mctiers, pvptiers, "
                    + "subtiers, mcpvp, pvphq or all with on|off|toggle.");
        }
    }

    /**
     * Changes one source, or all six with "all", in both the tablist and nametag sets at once;
     * "flowpvp" is accepted as another name for "pvphq", and any other name throws before anything
     * changes.
     */
    static boolean applySourceSetting(LegacyConfig config, String rawSource, String mode) {
        if (config == null || rawSource == null) throw new IllegalArgumentException("Missing source");
        String source = rawSource.toLowerCase(Locale.ROOT);
        if ("flowpvp".equals(source)) source = "pvphq";
        String[] names = {"welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        boolean all = "all".equals(source);
        boolean valid = all;
        for (String name : names) if (name.equals(source)) valid = true;
        if (!valid) throw new IllegalArgumentException("Unknown source");

        // The current value counts as on only when it is on in both sets, so toggling a mixed
        // state turns it on everywhere; e.g. mctiers on in tablist but off in nametag gives false,
        // toggle gives true, and both sets get mctiers on.
        boolean current = all
                ? allSourcesEnabled(config.tablistSources) && allSourcesEnabled(config.nametagSources)
                : config.tablistSources.enabled(source) && config.nametagSources.enabled(source);
        boolean enabled = parseToggle(mode, current);
        if (all) {
            setAllSources(config.tablistSources, enabled);
            setAllSources(config.nametagSources, enabled);
        } else {
            config.tablistSources.set(source, enabled);
            config.nametagSources.set(source, enabled);
        }
        return enabled;
    }

    /**
     * True only when each of the six names is enabled in this set; a single disabled name makes it
     * false.
     */
    private static boolean allSourcesEnabled(LegacyConfig.Sources sources) {
        String[] names = {"welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        for (String name : names) if (!sources.enabled(name)) return false;
        return true;
    }

    /**
     * Writes the same value for each of the six names, with no check of what set() returns.
     */
    private static void setAllSources(LegacyConfig.Sources sources, boolean enabled) {
        String[] names = {"welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        for (String name : names) sources.set(name, enabled);
    }

    /**
     * null and "toggle" flip current, while "on" and "off" set it, all ignoring case; e.g. current
     * true with null gives false. Any other word throws IllegalArgumentException, which the
     * callers in this class turn into a reply.
     */
    static boolean parseToggle(String value, boolean current) {
        if (value == null || "toggle".equalsIgnoreCase(value)) return !current;
        if ("on".equalsIgnoreCase(value)) return true;
        if ("off".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException("Expected on, off, or toggle");
    }

    /**
     * NumberFormatException and the NullPointerException from a null value are both
     * RuntimeExceptions and become IllegalArgumentException; Double.isFinite is needed because NaN
     * would pass the range comparisons. Example: "5.0" and "-0.5" pass, "5.01" and "1e9" throw,
     * "2.5e0" gives 2.5.
     */
    static double parseNametagDistance(String value) {
        final double distance;
        try {
            distance = Double.parseDouble(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid distance", e);
        }
        if (!Double.isFinite(distance) || distance < -0.5 || distance > 5.0) {
            throw new IllegalArgumentException("Distance is outside the allowed range");
        }
        return distance;
    }

    /**
     * argumentIndex is where the category word sits: a word count equal to it means no argument
     * and reports the current category, one more sets or clears it, e.g. "/elocategory" (one word,
     * index 1) reports and "/welmebex category sword" (three words, index 2) tries to set "sword".
     */
    private static void handleCategory(String[] parts, int argumentIndex) {
        LegacyConfig config = LegacyConfig.get();
        if (parts.length == argumentIndex) {
            say("Category: " + config.effectiveCategory()
                    + (config.selectedCategory == null ? " (auto/fallback)" : " (manual)"));
            return;
        }
        if (parts.length != argumentIndex + 1) {
            say("Usage: /elocategory [category|clear] or /welmebex category [category|clear]");
            return;
        }
        String raw = parts[argumentIndex].toLowerCase(Locale.ROOT);
        // Both "clear" and "off" drop the manual choice, so effectiveCategory() falls back to the
        // auto or fallback category.
        if ("clear".equals(raw) || "off".equals(raw)) {
            config.clearSelectedCategory();
            config.save();
            say("Category: " + config.effectiveCategory() + " (auto/fallback)");
            return;
        }
        String category = ProfileCache.normalizeMode(raw);
        // The normalized name must be listed in MODES and accepted by selectCategory; only then is
        // the config saved.
        if (LegacyConfig.MODES.contains(category) && config.selectCategory(category)) {
            config.save();
            say("Category: " + config.effectiveCategory() + " (manual)");
        } else {
            say("Unknown category. Options: " + LegacyConfig.MODES + ", clear");
        }
    }

    /**
     * Opens at most one screen per call, checking the flags in this fixed order: clan tools,
     * lookup, social, queue, settings. Each flag is cleared before its screen is created, and any
     * lower flags wait for later calls; every screen goes to method_2928 of
     * class_1600.method_2965().
     */
    public static void tick() {
        if (openClanTools) {
            openClanTools = false;
            class_1600.method_2965().method_2928(new LegacyClanScreen(null));
        } else if (openLookup) {
            openLookup = false;
            class_1600.method_2965().method_2928(new LookupScreen(null, lookupPlayer));
        } else if (openSocial) {
            openSocial = false;
            class_1600.method_2965().method_2928(new SocialScreen());
        } else if (openQueue) {
            openQueue = false;
            class_1600.method_2965().method_2928(new QueueScreen());
        } else if (openSettings) {
            openSettings = false;
            class_1600.method_2965().method_2928(new LegacySettingsScreen());
        }
    }

    /**
     * Prefixes every reply with "[WelmeBex] " and sends it through field_10310.method_8428; when
     * field_10310 is null the message is dropped without any notice, so replies from handle() are
     * lost in that state.
     */
    private static void say(String message) {
        if (class_1600.method_2965().field_10310 != null) {
            class_1600.method_2965().field_10310.method_8428(
                    new class_1989("[WelmeBex] " + message));
        }
    }
}
