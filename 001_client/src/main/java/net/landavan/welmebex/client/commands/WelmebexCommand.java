/*
 * Registers the client-only "/welmebex" Brigadier tree and runs the handlers it routes to. Backend
 * routes pass their arguments to AccountLinkClient or to the cache manager from WelmebexClientMod,
 * then turn the reply's JSON body into styled chat lines with Gson. Settings routes instead read
 * and write WelmebexClientMod flags at once and report the stored value. The only shared mutable
 * state is clanMembersCache, which formatClanResult fills from "members" and "status" replies and
 * CLAN_MEMBER_SUGGESTIONS reads during tab completion. register must be given the client
 * dispatcher before any route can run; every other member is private and reached through the tree.
 */
package net.landavan.welmebex.client.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import net.landavan.welmebex.client.AccountLinkClient;
import net.landavan.welmebex.client.DebugGlowManager;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.FriendMarkerManager;
import net.landavan.welmebex.client.SocialClient;
import net.landavan.welmebex.client.gui.WelmebexConfigScreen;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Client-side "/welmebex" command tree. Every handler is static and keeps no state except the clan
 * member name cache. Handlers that call the backend send a "working" line first and return 1 at
 * once. The real result arrives later and is printed from a callback that Minecraft.execute
 * schedules back onto the client thread, so a return of 1 means the request was started, not that
 * it succeeded.
 */
public final class WelmebexCommand {

    /**
     * isDebugDeveloper compares the local player's UUID against this constant, and that single
     * check decides three things: whether the debug node is visible, whether the main help lists
     * it, and whether executeDebug or executeDebugAction do anything at all. A player with any
     * other UUID gets return code 0 and no feedback from those two handlers.
     */
    private static final UUID DEBUG_DEVELOPER_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    /**
     * Holds clan member names from the most recent successful "members" or "status" reply, so kick
     * and role completion can offer members who are not in the tab list. formatClanResult clears
     * it before refilling, so it holds at most 20 names after "members" and 16 after "status", and
     * it is empty at the start of each session. A concurrent sorted set lets the suggestion
     * provider iterate while a callback refills it, without a ConcurrentModificationException.
     * Names that differ only in case are kept as separate entries.
     */
    private static final Set<String> clanMembersCache = new ConcurrentSkipListSet<>();

    /**
     * Completion words for "settings category" and "settings autokit fallback". They only guide
     * tab completion: Brigadier accepts any single word, and executeCategory runs it through
     * PlayerStats.normalizeGamemode. "clear" and "off" are not gamemodes. executeCategory checks
     * for them first and clears the selected category, while the fallback route passes them to
     * normalizeGamemode like any other word.
     */
    private static final List<String> CATEGORY_SUGGESTIONS = List.of(
            "uhc", "sword", "axe", "crystal", "nethpot", "pot", "shield", "bow",
            "bed", "creeper", "debuff", "dia_smp", "elytra", "mace", "manhunt",
            "minecart", "og_vanilla", "speed", "trident", "vanilla", "clear", "off"
    );
    /**
     * Keys offered for the first argument of "settings source". They are the same lower-case keys
     * that setSource switches on, including "all", which sets every source together. A word
     * outside this list still reaches setSource, which answers with the usage line and returns 0.
     */
    private static final List<String> TIERLIST_SOURCE_SUGGESTIONS = List.of(
            "welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "flowpvp", "all"
    );
    private static final List<String> NAMETAG_SOURCE_SUGGESTIONS = List.of(
            "welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "flowpvp", "all"
    );
    /**
     * Mode words for "settings autokit <mode>". Picking "default" on this route sends a null
     * category to executeAutoKit, which answers with a usage line and returns 0. A fallback
     * category is set through the separate "fallback <category>" route instead.
     */
    private static final List<String> AUTOKIT_SUGGESTIONS = List.of(
            "on", "off", "toggle", "default"
    );
    private static final List<String> CONFIG_SUGGESTIONS = List.of("reload", "reset");
    /**
     * The five modes executeDiscordActivity handles. It lower-cases the word before matching, so
     * "ON" works as well, and any other word gets a usage line.
     */
    private static final List<String> DISCORD_ACTIVITY_SUGGESTIONS = List.of("on", "off", "toggle", "status", "refresh");
    /**
     * Words shared by every on/off route. applyToggle reads them case-insensitively, and any word
     * that is neither "on" nor "off", a typo included, flips the current value exactly like
     * "toggle".
     */
    private static final List<String> TOGGLE_SUGGESTIONS = List.of("on", "off", "toggle");
    /**
     * Role words offered after "clan role <player>". The client never checks the typed role
     * against this list. The word goes unchanged to AccountLinkClient.clanAction as the role
     * argument, and a rejected role comes back as the reply's error text.
     */
    private static final List<String> CLAN_ROLE_SUGGESTIONS = List.of("co_leader", "commander", "recruiter", "member");
    /**
     * The same-clan glow color has only two outcomes. setClanSelfColor stores "clan" when the word
     * equals "clan" ignoring case, and "green" for any other word.
     */
    private static final List<String> CLAN_SELF_COLOR_SUGGESTIONS = List.of("green", "clan");
    /**
     * Suggests tab list names whose lower-cased form starts with the lower-cased text typed so
     * far. For example, with "Steve" and "stone" online, typing "ST" becomes "st", and both names
     * are offered with their own spelling. When there is no connection, no names are offered.
     */
    private static final SuggestionProvider<FabricClientCommandSource> PLAYER_SUGGESTIONS = (context, builder) -> {
        Minecraft client = Minecraft.getInstance();
        // getConnection is null when no world or server is joined, so it is checked before the
        // player list is read.
        if (client.getConnection() != null) {
            Collection<PlayerInfo> entries = client.getConnection().getOnlinePlayers();
            // The typed prefix is lower-cased once here, and each name is lower-cased in the loop,
            // which makes the match case-insensitive on both sides.
            String remaining = builder.getRemaining().toLowerCase();

            for (PlayerInfo entry : entries) {
                String name = entry.getProfile().name();
                // A profile may carry no name, so null names are skipped rather than lower-cased.
                if (name != null && name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(name);
                }
            }
        }
        // buildFuture is reached on every path, so Brigadier always receives a completed
        // suggestion set, which is empty when nothing matched or there was no connection.
        return builder.buildFuture();
    };

    /**
     * Suggests clan members for kick and role from two places. The first is online tab list
     * players whose cached stats carry the same clan tag as the local player. The second is every
     * name in clanMembersCache. Both passes use the same case-insensitive prefix test. Nothing is
     * suggested without a local player and a connection, even when the cache holds names.
     */
    private static final SuggestionProvider<FabricClientCommandSource> CLAN_MEMBER_SUGGESTIONS = (context, builder) -> {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.getConnection() != null) {
            String remaining = builder.getRemaining().toLowerCase();
            java.util.UUID selfUuid = client.player.getUUID();
            // getCached only reads the cache and makes no request. If the local player's stats are
            // not cached yet, selfClanTag stays null and the online pass adds nobody; the cache
            // pass below still runs.
            PlayerStats selfStats = WelmebexClientMod.getCacheManager().getCached(selfUuid);
            String selfClanTag = (selfStats != null && selfStats.getClan() != null) ? selfStats.getClan().getTag() : null;
            
            Collection<PlayerInfo> entries = client.getConnection().getOnlinePlayers();
            for (PlayerInfo entry : entries) {
                String name = entry.getProfile().name();
                if (name != null && name.toLowerCase().startsWith(remaining)) {
                    java.util.UUID playerUuid = entry.getProfile().id();
                    PlayerStats stats = WelmebexClientMod.getCacheManager().getCached(playerUuid);
                    // A player counts as a clan mate only when all of these hold: their stats are
                    // cached, they have a clan, and its tag equals the local tag ignoring case.
                    // For example, tags "ABC" and "abc" match. Online players whose stats were
                    // never fetched are left out of this pass.
                    if (stats != null && stats.getClan() != null && selfClanTag != null && stats.getClan().getTag().equalsIgnoreCase(selfClanTag)) {
                        builder.suggest(name);
                    }
                }
            }
            
            // The cache pass adds members who are offline or not cached. It only has entries after
            // "clan members" or "clan status" has succeeded in this session, and it tests the same
            // lower-cased prefix.
            for (String name : clanMembersCache) {
                if (name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(name);
                }
            }
        }
        return builder.buildFuture();
    };
    /**
     * Filters the fixed category list by prefix. The list is already lower case, so lower-casing
     * the typed text is enough: "CR" becomes "cr" and offers "crystal" and "creeper". An empty
     * prefix offers all twenty-two entries, including "clear" and "off".
     */
    private static final SuggestionProvider<FabricClientCommandSource> CATEGORY_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String category : CATEGORY_SUGGESTIONS) {
            if (category.startsWith(remaining)) {
                builder.suggest(category);
            }
        }
        return builder.buildFuture();
    };
    /**
     * Same prefix filter over the source keys. Typing "m" offers "mctiers" and "mcpvp", and an
     * empty prefix offers all seven keys.
     */
    private static final SuggestionProvider<FabricClientCommandSource> TIERLIST_SOURCE_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String source : TIERLIST_SOURCE_SUGGESTIONS) {
            if (source.startsWith(remaining)) {
                builder.suggest(source);
            }
        }
        return builder.buildFuture();
    };
    private static final SuggestionProvider<FabricClientCommandSource> NAMETAG_SOURCE_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String source : NAMETAG_SOURCE_SUGGESTIONS) {
            if (source.startsWith(remaining)) {
                builder.suggest(source);
            }
        }
        return builder.buildFuture();
    };
    /**
     * Prefix filter over the autokit modes. "t" offers only "toggle", and "d" offers only
     * "default".
     */
    private static final SuggestionProvider<FabricClientCommandSource> AUTOKIT_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : AUTOKIT_SUGGESTIONS) {
            if (option.startsWith(remaining)) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    };
    private static final SuggestionProvider<FabricClientCommandSource> CONFIG_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : CONFIG_SUGGESTIONS) {
            if (option.startsWith(remaining)) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    };
    /**
     * Prefix filter over the Discord modes. "s" offers "status" alone, and "r" offers "refresh".
     */
    private static final SuggestionProvider<FabricClientCommandSource> DISCORD_ACTIVITY_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : DISCORD_ACTIVITY_SUGGESTIONS) {
            if (option.startsWith(remaining)) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    };

    /**
     * Prefix filter over on/off/toggle. "o" matches both "on" and "off", so one more letter is
     * needed to tell them apart.
     */
    private static final SuggestionProvider<FabricClientCommandSource> TOGGLE_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : TOGGLE_SUGGESTIONS) {
            if (option.startsWith(remaining)) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    };

    /**
     * Prefix filter over the role words. "c" offers "co_leader" and "commander", and "m" offers
     * "member".
     */
    private static final SuggestionProvider<FabricClientCommandSource> CLAN_ROLE_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : CLAN_ROLE_SUGGESTIONS) {
            if (option.startsWith(remaining)) builder.suggest(option);
        }
        return builder.buildFuture();
    };

    /**
     * Prefix filter for the same-clan color mode. "c" completes to "clan", and "g" to "green".
     */
    private static final SuggestionProvider<FabricClientCommandSource> CLAN_SELF_COLOR_COMPLETIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (String option : CLAN_SELF_COLOR_SUGGESTIONS) {
            if (option.startsWith(remaining)) builder.suggest(option);
        }
        return builder.buildFuture();
    };

    /**
     * The class holds only static handlers and suggestion providers, so the constructor is hidden
     * and no instance is ever made.
     */
    private WelmebexCommand() {
    }

    /**
     * Builds the whole command tree once. Every literal is matched before the trailing "player"
     * argument at the root, so "/welmebex <name>" runs a lookup only when the name is not also a
     * subcommand word. For example, a player named "link" must be looked up with "/welmebex lookup
     * link". The clan "role" route passes role as the eighth argument, so it calls the
     * nine-argument executeClanAction directly. "enemy add <target> [duration]" passes the
     * duration word through unparsed. Clan "list" sends the same "status" action as clan "status".
     * Clan "color" takes a greedy string, so the value may contain spaces. "settings status"
     * prints the main help page. "settings nametag distance" rejects values outside -0.5 to 5.0
     * during parsing, so setNametagDistance never receives a value outside that range. Routes with
     * an optional mode pass null when the mode is left out, and applyToggle treats null as
     * "toggle".
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Bare "/welmebex" prints the main help. The "debug" node carries a requires filter, so
        // only the debug player sees it or can complete it.
        dispatcher.register(ClientCommands.literal("welmebex")
                .executes(context -> showHelp(context.getSource()))
                .then(ClientCommands.literal("lookup")
                        .executes(context -> showLookupHelp(context.getSource()))
                        .then(ClientCommands.argument("player", StringArgumentType.word())
                                .suggests(PLAYER_SUGGESTIONS)
                                .executes(context -> {
                                    // executeLookup returns nothing because its answer arrives
                                    // later through the cache manager callback, so the lambda
                                    // supplies the 1 itself.
                                    executeLookup(context.getSource(), StringArgumentType.getString(context, "player"));
                                    return 1;
                                })))
                .then(ClientCommands.literal("link")
                        .executes(context -> executeAccountLink(context.getSource())))
                .then(ClientCommands.literal("msg")
                        .executes(context -> showMsgHelp(context.getSource()))
                        .then(ClientCommands.argument("player", StringArgumentType.word())
                                .suggests(PLAYER_SUGGESTIONS)
                                .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> executePrivateMessage(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                StringArgumentType.getString(context, "message")
                                        )))))
                .then(ClientCommands.literal("reply")
                        .executes(context -> showReplyHelp(context.getSource()))
                        .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                .executes(context -> executeReply(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "message")
                                ))))
                .then(ClientCommands.literal("debug")
                        .requires(source -> isDebugDeveloper())
                        .executes(context -> showDebugHelp(context.getSource()))
                        .then(ClientCommands.literal("enable")
                                .executes(context -> executeDebug(context.getSource(), "enable", null)))
                        .then(ClientCommands.literal("disable")
                                .executes(context -> executeDebug(context.getSource(), "disable", null)))
                        .then(ClientCommands.literal("status")
                                .executes(context -> executeDebug(context.getSource(), "status", null)))
                        .then(ClientCommands.literal("clear")
                                .executes(context -> executeDebug(context.getSource(), "clear", null)))
                        .then(ClientCommands.literal("glow")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeDebug(
                                                context.getSource(),
                                                "glow",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("unglow")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeDebug(
                                                context.getSource(),
                                                "unglow",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.argument("action", StringArgumentType.greedyString())
                                .executes(context -> executeDebugAction(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "action")
                                ))))
                .then(ClientCommands.literal("friends")
                        .executes(context -> showFriendsHelp(context.getSource()))
                        .then(ClientCommands.literal("add")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeFriendAction(
                                                context.getSource(),
                                                "add",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("accept")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeFriendAction(
                                                context.getSource(),
                                                "accept",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("deny")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeFriendAction(
                                                context.getSource(),
                                                "deny",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeFriendAction(
                                                context.getSource(),
                                                "remove",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("status")
                                .executes(context -> executeFriendAction(
                                        context.getSource(),
                                        "status",
                                        null
                                ))
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeFriendAction(
                                                context.getSource(),
                                                "status",
                                                StringArgumentType.getString(context, "player")
                                        ))))
                        .then(ClientCommands.literal("list")
                                .executes(context -> executeFriendAction(
                                        context.getSource(),
                                        "list",
                                        null
                                ))))
                .then(ClientCommands.literal("clan")
                        .executes(context -> showClanHelp(context.getSource()))
                        .then(ClientCommands.literal("create")
                                .then(ClientCommands.argument("tag", StringArgumentType.word())
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "create",
                                                        StringArgumentType.getString(context, "tag"),
                                                        StringArgumentType.getString(context, "name"),
                                                        null,
                                                        null,
                                                        null
                                                )))))
                        .then(ClientCommands.literal("invite")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "invite",
                                                null,
                                                null,
                                                StringArgumentType.getString(context, "player"),
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("accept")
                                .then(ClientCommands.argument("tag", StringArgumentType.word())
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "accept",
                                                StringArgumentType.getString(context, "tag"),
                                                null,
                                                null,
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("decline")
                                .then(ClientCommands.argument("tag", StringArgumentType.word())
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "decline",
                                                StringArgumentType.getString(context, "tag"),
                                                null,
                                                null,
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("invites")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "pending_invites",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("leave")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "leave",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("members")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "members",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("kick")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(CLAN_MEMBER_SUGGESTIONS)
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "kick",
                                                null,
                                                null,
                                                StringArgumentType.getString(context, "player"),
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("role")
                                .then(ClientCommands.argument("player", StringArgumentType.word())
                                        .suggests(CLAN_MEMBER_SUGGESTIONS)
                                        .then(ClientCommands.argument("role", StringArgumentType.word())
                                                .suggests(CLAN_ROLE_COMPLETIONS)
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "set_role",
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "player"),
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "role"),
                                                        null
                                                )))))
                        .then(ClientCommands.literal("ally")
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("target", StringArgumentType.word())
                                                .suggests(PLAYER_SUGGESTIONS)
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "ally_add",
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "target")
                                                ))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("target", StringArgumentType.word())
                                                .suggests(PLAYER_SUGGESTIONS)
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "ally_remove",
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "target")
                                                ))))
                                .then(ClientCommands.literal("list")
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "ally_list",
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("enemy")
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("target", StringArgumentType.word())
                                                .suggests(PLAYER_SUGGESTIONS)
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "enemy_add",
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "target")
                                                ))
                                                .then(ClientCommands.argument("duration", StringArgumentType.word())
                                                        .executes(context -> executeClanAction(
                                                                context.getSource(),
                                                                "enemy_add",
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                StringArgumentType.getString(context, "target"),
                                                                null,
                                                                StringArgumentType.getString(context, "duration")
                                                        )))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("target", StringArgumentType.word())
                                                .suggests(PLAYER_SUGGESTIONS)
                                                .executes(context -> executeClanAction(
                                                        context.getSource(),
                                                        "enemy_remove",
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        StringArgumentType.getString(context, "target")
                                                ))))
                                .then(ClientCommands.literal("list")
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "enemy_list",
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        ))))
                        .then(ClientCommands.literal("relations")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "relations",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("chat")
                                .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> executeClanMessage(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "message")
                                        ))))
                        .then(ClientCommands.literal("status")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "status",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("list")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "status",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                )))
                        .then(ClientCommands.literal("color")
                                .then(ClientCommands.argument("hex", StringArgumentType.greedyString())
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "color",
                                                null,
                                                null,
                                                null,
                                                StringArgumentType.getString(context, "hex"),
                                                null
                                        ))))
                        .then(ClientCommands.literal("info")
                                .executes(context -> executeClanAction(
                                        context.getSource(),
                                        "info",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                ))
                                .then(ClientCommands.argument("query", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> executeClanAction(
                                                context.getSource(),
                                                "info",
                                                null,
                                                null,
                                                null,
                                                null,
                                                StringArgumentType.getString(context, "query")
                                        ))))
                        .then(ClientCommands.literal("toggle")
                                .then(ClientCommands.literal("tags")
                                        .executes(context -> toggleClanTags(context.getSource())))
                                .then(ClientCommands.literal("glow")
                                        .executes(context -> toggleClanGlow(context.getSource())))
                                .then(ClientCommands.literal("all")
                                        .executes(context -> toggleClanAll(context.getSource())))))
                .then(ClientCommands.literal("settings")
                        .executes(context -> showSettingsHelp(context.getSource()))
                        .then(ClientCommands.literal("gui")
                                .executes(context -> openSettingsGui(context.getSource())))
                        .then(ClientCommands.literal("status")
                                .executes(context -> showHelp(context.getSource())))
                        .then(ClientCommands.literal("reload")
                                .executes(context -> executeConfig(context.getSource(), "reload")))
                        .then(ClientCommands.literal("reset")
                                .executes(context -> executeConfig(context.getSource(), "reset")))
                        .then(ClientCommands.literal("tablist")
                                .executes(context -> toggleTablist(context.getSource()))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(TOGGLE_COMPLETIONS)
                                        .executes(context -> setTablist(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode")
                                        ))))
                        .then(ClientCommands.literal("nametag")
                                .executes(context -> toggleNametag(context.getSource()))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(TOGGLE_COMPLETIONS)
                                        .executes(context -> setNametag(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode")
                                        )))
                                .then(ClientCommands.literal("distance")
                                        .then(ClientCommands.argument("distance", DoubleArgumentType.doubleArg(-0.5D, 5.0D))
                                                .executes(context -> setNametagDistance(
                                                        context.getSource(),
                                                        DoubleArgumentType.getDouble(context, "distance")
                                                ))))
                                .then(ClientCommands.literal("background")
                                        .executes(context -> toggleNametagBackground(context.getSource()))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setNametagBackground(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                )))))
                        .then(ClientCommands.literal("fastnames")
                                .executes(context -> toggleFastNames(context.getSource()))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(TOGGLE_COMPLETIONS)
                                        .executes(context -> setFastNames(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode")
                                        ))))
                        .then(ClientCommands.literal("source")
                                .executes(context -> showSettingsHelp(context.getSource()))
                                .then(ClientCommands.argument("source", StringArgumentType.word())
                                        .suggests(TIERLIST_SOURCE_COMPLETIONS)
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setSource(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "source"),
                                                        StringArgumentType.getString(context, "mode")
                                                )))))
                        .then(ClientCommands.literal("category")
                                .executes(context -> showCurrentCategory(context.getSource()))
                                .then(ClientCommands.argument("category", StringArgumentType.word())
                                        .suggests(CATEGORY_COMPLETIONS)
                                        .executes(context -> executeCategory(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "category")
                                        ))))
                        .then(ClientCommands.literal("autokit")
                                .executes(context -> showAutoKit(context.getSource()))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(AUTOKIT_COMPLETIONS)
                                        .executes(context -> executeAutoKit(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode"),
                                                null
                                        )))
                                .then(ClientCommands.literal("fallback")
                                        .then(ClientCommands.argument("category", StringArgumentType.word())
                                                .suggests(CATEGORY_COMPLETIONS)
                                                .executes(context -> executeAutoKit(
                                                        context.getSource(),
                                                        "default",
                                                        StringArgumentType.getString(context, "category")
                                                )))))
                        .then(ClientCommands.literal("discord")
                                .executes(context -> showDiscordActivity(context.getSource()))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(DISCORD_ACTIVITY_COMPLETIONS)
                                        .executes(context -> executeDiscordActivity(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode")
                                        ))))
                        .then(ClientCommands.literal("friends")
                                .executes(context -> setFriends(context.getSource(), null))
                                .then(ClientCommands.argument("mode", StringArgumentType.word())
                                        .suggests(TOGGLE_COMPLETIONS)
                                        .executes(context -> setFriends(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mode")
                                        ))))
                        .then(ClientCommands.literal("clan")
                                .executes(context -> showSettingsClanHelp(context.getSource()))
                                .then(ClientCommands.literal("tags")
                                        .executes(context -> setClanTags(context.getSource(), null))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setClanTags(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))
                                .then(ClientCommands.literal("glow")
                                        .executes(context -> setClanGlow(context.getSource(), null))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setClanGlow(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))
                                .then(ClientCommands.literal("selfglow")
                                        .executes(context -> setClanSelfGlow(context.getSource(), null))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setClanSelfGlow(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))
                                .then(ClientCommands.literal("selfcolor")
                                        .executes(context -> showClanSelfColorStatus(context.getSource()))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(CLAN_SELF_COLOR_COMPLETIONS)
                                                .executes(context -> setClanSelfColor(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))
                                .then(ClientCommands.literal("allyglow")
                                        .executes(context -> setClanAllyGlow(context.getSource(), null))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setClanAllyGlow(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))
                                .then(ClientCommands.literal("enemyglow")
                                        .executes(context -> setClanEnemyGlow(context.getSource(), null))
                                        .then(ClientCommands.argument("mode", StringArgumentType.word())
                                                .suggests(TOGGLE_COMPLETIONS)
                                                .executes(context -> setClanEnemyGlow(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "mode")
                                                ))))))
                .then(ClientCommands.argument("player", StringArgumentType.word())
                        .executes(context -> {
                            // Unlike the lookup route, this shorthand has no suggests call, so
                            // typing a name here gets no tab completion from PLAYER_SUGGESTIONS.
                            // The lookup it starts is the same call to executeLookup.
                            executeLookup(context.getSource(), StringArgumentType.getString(context, "player"));
                            return 1;
                        })));
    }

    /**
     * The help pages share one frame: a blank line and a thick separator, a title, a thin
     * separator, the usage lines, then a separator and a blank line. They change no state and
     * return 1.
     */
    private static int showLookupHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Lookup Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex lookup <player>", "Lookup stats for a specific player."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Printed for bare "msg". The route sends nothing until both a player word and a greedy
     * message are present.
     */
    private static int showMsgHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Message Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex msg <player> <message>", "Send a live PM to an online friend."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Printed for bare "reply". The route needs only a message, because executeReply picks the
     * target itself.
     */
    private static int showReplyHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Reply Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex reply <message>", "Reply to the last PM sender."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * The six fixed debug lines come first, then one line for each DebugCommandRegistry entry, so
     * registry actions appear in help without being listed here. Only the debug player reaches
     * this page, because the node's requires filter hides it from everyone else.
     */
    private static int showDebugHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Debug Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex debug enable", "Enable debug glow."));
        source.sendFeedback(helpLine("/welmebex debug disable", "Disable debug glow."));
        source.sendFeedback(helpLine("/welmebex debug status", "Show debug glow status."));
        source.sendFeedback(helpLine("/welmebex debug clear", "Clear debug glow targets."));
        source.sendFeedback(helpLine("/welmebex debug glow <player>", "Add debug glow target."));
        source.sendFeedback(helpLine("/welmebex debug unglow <player>", "Remove debug glow target."));
        // Each registry entry supplies its own usage text, appended after "/welmebex debug ". This
        // matches how the greedy "action" argument hands the rest of the line to
        // DebugCommandRegistry.dispatch.
        for (DebugCommandRegistry.Entry entry : DebugCommandRegistry.entries()) {
            source.sendFeedback(helpLine("/welmebex debug " + entry.usage(), entry.description()));
        }
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Printed for bare "friends". "status" is shown with an optional player because the route runs
     * both with and without a name.
     */
    private static int showFriendsHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Friends Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex friends add <player>", "Send a friend request."));
        source.sendFeedback(helpLine("/welmebex friends accept <player>", "Accept a friend request."));
        source.sendFeedback(helpLine("/welmebex friends deny <player>", "Deny a friend request."));
        source.sendFeedback(helpLine("/welmebex friends remove <player>", "Remove a friend."));
        source.sendFeedback(helpLine("/welmebex friends status [player]", "Show friend online status."));
        source.sendFeedback(helpLine("/welmebex friends list", "List all friends."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Printed for bare "clan". Every line is fixed text, so this page must be edited by hand
     * whenever a clan route in register is added or renamed.
     */
    private static int showClanHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Clan Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex clan create <tag> <name>", "Create a new clan."));
        source.sendFeedback(helpLine("/welmebex clan invite <player>", "Invite a player to your clan."));
        source.sendFeedback(helpLine("/welmebex clan accept <tag>", "Accept a clan invite."));
        source.sendFeedback(helpLine("/welmebex clan leave", "Leave your current clan."));
        source.sendFeedback(helpLine("/welmebex clan members", "List clan members."));
        source.sendFeedback(helpLine("/welmebex clan kick <player>", "Kick a player from your clan."));
        source.sendFeedback(helpLine("/welmebex clan role <player> <role>", "Set role for clan member."));
        source.sendFeedback(helpLine("/welmebex clan ally add|remove <target>", "Add/remove allied clan/player."));
        source.sendFeedback(helpLine("/welmebex clan enemy add|remove <target>", "Add/remove enemy clan/player."));
        source.sendFeedback(helpLine("/welmebex clan relations", "Show clan relations."));
        source.sendFeedback(helpLine("/welmebex clan chat <message>", "Send a message to your clan."));
        source.sendFeedback(helpLine("/welmebex clan status", "Show online status of clan members."));
        source.sendFeedback(helpLine("/welmebex clan list", "List all clans status."));
        source.sendFeedback(helpLine("/welmebex clan color <hex>", "Set clan color."));
        source.sendFeedback(helpLine("/welmebex clan info [query]", "Show details about a clan or player's clan."));
        source.sendFeedback(helpLine("/welmebex clan toggle tags|glow|all", "Toggle clan visual options."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Printed for bare "settings clan". Five of these settings flip when their mode word is left
     * out, because their routes pass null and applyToggle treats null as toggle. "selfcolor" on
     * its own shows the current mode instead.
     */
    private static int showSettingsClanHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Settings Clan Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex settings clan tags [on|off|toggle]", "Control clan nametag display."));
        source.sendFeedback(helpLine("/welmebex settings clan glow [on|off|toggle]", "Control clan glow display."));
        source.sendFeedback(helpLine("/welmebex settings clan selfglow [on|off|toggle]", "Control same-clan member glow."));
        source.sendFeedback(helpLine("/welmebex settings clan allyglow [on|off|toggle]", "Control allied clan member glow."));
        source.sendFeedback(helpLine("/welmebex settings clan enemyglow [on|off|toggle]", "Control enemy clan member glow."));
        source.sendFeedback(helpLine("/welmebex settings clan selfcolor <green|clan>", "Set same-clan glow color mode."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Prints the stored mode string from getClanSelfGlowMode. setClanSelfColor only ever stores
     * "green" or "clan".
     */
    private static int showClanSelfColorStatus(FabricClientCommandSource source) {
        source.sendFeedback(TierColors.prefix()
                .append(Component.literal("Same clan color: ").withStyle(ChatFormatting.GRAY))
                .append(TierColors.commandValue(WelmebexClientMod.getClanSelfGlowMode())));
        return 1;
    }

    /**
     * Main help, reached by bare "/welmebex" and by "settings status". After the fixed usage lines
     * it prints a live snapshot read from WelmebexClientMod as the page is built. The snapshot
     * covers the selected category, the tablist and nametag master switches with each source's
     * badge flag, and the Discord activity flag with its status text.
     */
    private static int showHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Help"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex lookup <player>", "Show every available source in one clean view."));
        source.sendFeedback(helpLine("/welmebex link", "Link this Minecraft account to your WelmeBex Discord account."));
        // Uses the same test as the debug node's requires filter, so the help shows the debug line
        // exactly when the player can use it.
        if (isDebugDeveloper()) {
            source.sendFeedback(helpLine("/welmebex debug enable|disable|glow <player>", "Runtime-only debug glow tools."));
        }
        source.sendFeedback(helpLine("/welmebex msg <player> <message>", "Send a live-only PM to an online friend."));
        source.sendFeedback(helpLine("/welmebex reply <message>", "Reply to the last PM sender in this session."));
        source.sendFeedback(helpLine("/welmebex friends add|accept|deny|remove|list|status", "Manage WelmeBex friends."));
        source.sendFeedback(helpLine("/welmebex clan create|invite|accept|leave|color|info|status|list", "Manage your WelmeBex clan."));
        source.sendFeedback(helpLine("/welmebex clan members|kick|role|ally|enemy|relations", "Manage roles and clan relations."));
        source.sendFeedback(helpLine("/welmebex clan chat <message>", "Send live-only chat to online clan members."));
        source.sendFeedback(helpLine("/welmebex clan toggle tags|glow|all", "Toggle clan nametag and glow features."));
        source.sendFeedback(helpLine("/welmebex settings", "Open the settings help page."));
        source.sendFeedback(TierColors.thinSeparator());
        // categoryLabel prints "disabled" when no category is selected, so a cleared category
        // shows as a word rather than as a blank.
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Active category: "))
                .append(categoryLabel(WelmebexClientMod.getSelectedCategory())));
        // The first value is the master tablist switch, followed by each source's own tab badge
        // flag. These are separate flags, so a source can read ON while the master switch reads
        // OFF.
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Tablist: "))
                .append(toggleState(WelmebexClientMod.isTablistEnabled()))
                .append(TierColors.commandMuted("  WelmeBex: "))
                .append(toggleState(WelmebexClientMod.isWelmebexTabBadgeEnabled()))
                .append(TierColors.commandMuted("  MCTiers: "))
                .append(toggleState(WelmebexClientMod.isMctiersTabBadgeEnabled()))
                .append(TierColors.commandMuted("  PvPTiers: "))
                .append(toggleState(WelmebexClientMod.isPvptiersTabBadgeEnabled()))
                .append(TierColors.commandMuted("  Subtiers: "))
                .append(toggleState(WelmebexClientMod.isSubtiersTabBadgeEnabled()))
                .append(TierColors.commandMuted("  MCPVP: "))
                .append(toggleState(WelmebexClientMod.isMcpvpTabBadgeEnabled()))
                .append(TierColors.commandMuted("  FlowPvP: "))
                .append(toggleState(WelmebexClientMod.isFlowpvpTabBadgeEnabled())));
        // Same layout for nametags: the master switch first, then each source's nametag badge
        // flag. setSource changes each of these together with the matching tab flag.
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Nametag: "))
                .append(toggleState(WelmebexClientMod.isNametagEnabled()))
                .append(TierColors.commandMuted("  WelmeBex: "))
                .append(toggleState(WelmebexClientMod.isWelmebexNametagBadgeEnabled()))
                .append(TierColors.commandMuted("  MCTiers: "))
                .append(toggleState(WelmebexClientMod.isMctiersNametagBadgeEnabled()))
                .append(TierColors.commandMuted("  PvPTiers: "))
                .append(toggleState(WelmebexClientMod.isPvptiersNametagBadgeEnabled()))
                .append(TierColors.commandMuted("  Subtiers: "))
                .append(toggleState(WelmebexClientMod.isSubtiersNametagBadgeEnabled()))
                .append(TierColors.commandMuted("  MCPVP: "))
                .append(toggleState(WelmebexClientMod.isMcpvpNametagBadgeEnabled()))
                .append(TierColors.commandMuted("  FlowPvP: "))
                .append(toggleState(WelmebexClientMod.isFlowpvpNametagBadgeEnabled())));
        // The status text is whatever getDiscordActivityStatus returns at print time, shown as is.
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Discord Activity: "))
                .append(toggleState(WelmebexClientMod.isDiscordActivityEnabled()))
                .append(TierColors.commandMuted("  Status: "))
                .append(TierColors.commandValue(WelmebexClientMod.getDiscordActivityStatus())));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Prints a pending line, then starts the link request. thenAccept runs on whichever thread
     * completes the future, so the reply goes through Minecraft.execute and is printed on the
     * client thread. The result formats itself through asText; this method does not tell success
     * from failure.
     */
    private static int executeAccountLink(FabricClientCommandSource source) {
        source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Creating account link...")));
        AccountLinkClient.createLink().thenAccept(result -> Minecraft.getInstance().execute(() ->
                source.sendFeedback(TierColors.prefix().append(result.asText()))
        ));
        return 1;
    }

    /**
     * No local check is made that the target is online, a friend, or a real name; the backend
     * decides, and its error text is printed in danger style. The pending line goes out first so
     * the player sees activity before the reply. A success line prints the target as typed, not as
     * the server spells it.
     */
    private static int executePrivateMessage(FabricClientCommandSource source, String player, String message) {
        source.sendFeedback(TierColors.prefix()
                .append(TierColors.commandMuted("Sending PM to "))
                .append(TierColors.commandValue(player))
                .append(TierColors.commandMuted("...")));
        AccountLinkClient.privateMessage(player, message).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (!result.success()) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger(result.error())));
                return;
            }
            source.sendFeedback(TierColors.prefix()
                    .append(TierColors.commandSuccess("PM delivered to "))
                    .append(TierColors.commandValue(player)));
        }));
        return 1;
    }

    /**
     * Takes its target from SocialClient.lastReplyTarget. A null or blank target stops here with a
     * message and returns 0, before any request is made. Otherwise it reuses
     * executePrivateMessage, so the feedback matches msg exactly.
     */
    private static int executeReply(FabricClientCommandSource source, String message) {
        String target = SocialClient.lastReplyTarget();
        if (target == null || target.isBlank()) {
            source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger("No PM sender to reply to in this session.")));
            return 0;
        }
        return executePrivateMessage(source, target, message);
    }

    /**
     * Sends clan chat and, on success, reports how many online members received it, using the
     * reply's "delivered" field.
     */
    private static int executeClanMessage(FabricClientCommandSource source, String message) {
        source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Sending clan chat...")));
        AccountLinkClient.clanMessage(message).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (!result.success()) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger(result.error())));
                return;
            }
            int delivered = 0;
            // delivered stays at 0 in three cases: a parse failure, a body that is not a JSON
            // object, or a missing field. A successful send therefore always prints a number. For
            // example, body {"delivered":3} prints "3 online member(s)", and an empty body prints
            // 0.
            try {
                com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(result.body()).getAsJsonObject();
                delivered = root.has("delivered") ? root.get("delivered").getAsInt() : 0;
            } catch (Exception ignored) {
            }
            source.sendFeedback(TierColors.prefix()
                    .append(TierColors.commandSuccess("Clan chat delivered to "))
                    .append(TierColors.commandValue(String.valueOf(delivered)))
                    .append(TierColors.commandSuccess(" online member(s).")));
        }));
        return 1;
    }

    /**
     * Runs the fixed debug actions synchronously against DebugGlowManager. A non-debug player gets
     * 0 and no message. Every other path returns 1, including the refusal messages for glow and
     * unglow.
     */
    private static int executeDebug(FabricClientCommandSource source, String action, String player) {
        if (!isDebugDeveloper()) {
            return 0;
        }
        switch (action) {
            case "enable" -> {
                DebugGlowManager.setEnabled(true);
                source.sendFeedback(TierColors.prefix().append(TierColors.commandSuccess("Debug glow enabled for this session.")));
            }
            case "disable" -> {
                DebugGlowManager.setEnabled(false);
                source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Debug glow disabled and cleared.")));
            }
            case "clear" -> {
                DebugGlowManager.clear();
                source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Debug glow targets cleared.")));
            }
            case "status" -> source.sendFeedback(TierColors.prefix()
                    .append(TierColors.commandLabel("Debug glow: "))
                    .append(toggleState(DebugGlowManager.isEnabled()))
                    .append(TierColors.commandMuted("  targets: "))
                    .append(TierColors.commandValue(String.valueOf(DebugGlowManager.size()))));
            // glow and unglow share their checks. Debug glow must be enabled first, and the name
            // must then match someone in the current tab list, since the manager is given a UUID
            // and here only a tab list entry supplies one.
            case "glow", "unglow" -> {
                if (!DebugGlowManager.isEnabled()) {
                    source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger("Debug glow is disabled. Use /welmebex debug enable first.")));
                    return 1;
                }
                // Matching ignores case, so "steve" finds "Steve". The confirmation prints the
                // profile name, so the player sees the real spelling.
                PlayerInfo entry = findExactOnlinePlayer(player);
                if (entry == null) {
                    source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger("Player must be online and visible in tablist.")));
                    return 1;
                }
                java.util.UUID uuid = entry.getProfile().id();
                if ("glow".equals(action)) {
                    DebugGlowManager.add(uuid);
                    source.sendFeedback(TierColors.prefix().append(TierColors.commandSuccess("Debug glow added: ")).append(TierColors.commandValue(entry.getProfile().name())));
                } else {
                    DebugGlowManager.remove(uuid);
                    source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Debug glow removed: ")).append(TierColors.commandValue(entry.getProfile().name())));
                }
            }
            // register only passes enable, disable, status, clear, glow and unglow, so this line
            // is reached only if some other caller passes a different word.
            default -> source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger("Unknown debug action.")));
        }
        return 1;
    }

    /**
     * Runs one action of the debug registry (effects, fake Elo, aura, styles). Checked again here,
     * like executeDebug, so nothing runs unless the current player is the debug player.
     */
    private static int executeDebugAction(FabricClientCommandSource source, String line) {
        if (!isDebugDeveloper()) {
            return 0;
        }
        // The anonymous Output maps the registry's four message kinds onto chat styles. info
        // becomes muted, success uses the success style, error uses the danger style, and value
        // prints "label: " followed by the value. Each call sends one prefixed line at once, so
        // one registry action may print several lines.
        DebugCommandRegistry.dispatch(line, new DebugCommandRegistry.Output() {
            @Override
            public void info(String message) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted(message)));
            }

            @Override
            public void success(String message) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandSuccess(message)));
            }

            @Override
            public void error(String message) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger(message)));
            }

            @Override
            public void value(String label, String text) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel(label + ": ")).append(TierColors.commandValue(text)));
            }
        });
        return 1;
    }

    /**
     * The null checks make it return false, instead of throwing, when there is no client instance
     * or no local player yet.
     */
    private static boolean isDebugDeveloper() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null && DEBUG_DEVELOPER_UUID.equals(client.player.getUUID());
    }

    /**
     * Sends the action word as given. player is null for "list" and for "status" without a name.
     * On success, formatFriendResult turns the body into text and, for "list", also refreshes
     * friend markers, so markers change only after a successful list request.
     */
    private static int executeFriendAction(FabricClientCommandSource source, String action, String player) {
        source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Friends " + action + "...")));
        AccountLinkClient.friendsAction(action, player).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (!result.success()) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger(result.error())));
                return;
            }
            source.sendFeedback(TierColors.prefix().append(formatFriendResult(action, result.body())));
        }));
        return 1;
    }

    /**
     * Seven-argument overload used by most clan routes. It passes null for role and duration.
     */
    private static int executeClanAction(FabricClientCommandSource source, String action, String tag, String name, String player, String color, String query) {
        return executeClanAction(source, action, tag, name, player, color, query, null, null);
    }

    /**
     * The pending line shows the action as the tree named it, for example "ally_list", even when
     * the request goes out under another name. Errors print the backend's error text, and success
     * text comes from formatClanResult.
     */
    private static int executeClanAction(FabricClientCommandSource source, String action, String tag, String name, String player, String color, String query, String role, String duration) {
        source.sendFeedback(TierColors.prefix().append(TierColors.commandMuted("Clan " + action + "...")));
        // ally_list and enemy_list are client-side views. Both request "relations", and the
        // original action is kept for formatClanResult, which filters rows by relation_type. For
        // example, "clan enemy list" sends "relations" and then shows only enemy rows.
        String apiAction = "ally_list".equals(action) || "enemy_list".equals(action) ? "relations" : action;
        AccountLinkClient.clanAction(apiAction, tag, name, player, color, query, role, duration).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (!result.success()) {
                source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger(result.error())));
                return;
            }
            source.sendFeedback(TierColors.prefix().append(formatClanResult(action, result.body())));
            // After a successful ally or enemy change, the whole stats cache of the cache manager
            // is cleared, not only the target's entry, so cached stats for every player are
            // dropped. A failed request returns above and leaves the cache untouched.
            if ("ally_add".equals(action) || "ally_remove".equals(action) || "enemy_add".equals(action) || "enemy_remove".equals(action)) {
                WelmebexClientMod.getCacheManager().clearCache();
            }
        }));
        return 1;
    }

    /**
     * toggleClanTagsEnabled flips the stored flag and returns the new value, which is what gets
     * printed.
     */
    private static int toggleClanTags(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleClanTagsEnabled();
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Clan tags: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Same pattern for the clan glow flag.
     */
    private static int toggleClanGlow(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleClanGlowEnabled();
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Clan glow: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Sets all five clan flags to one value. The target is ON when either tags or glow is off, and
     * OFF only when both are on; the self, ally and enemy glow flags play no part in the choice.
     * Example: tags on and glow off gives ON for all five, and both on gives OFF for all five.
     */
    private static int toggleClanAll(FabricClientCommandSource source) {
        boolean enabled = !WelmebexClientMod.isClanTagsEnabled() || !WelmebexClientMod.isClanGlowEnabled();
        WelmebexClientMod.setClanTagsEnabled(enabled);
        WelmebexClientMod.setClanGlowEnabled(enabled);
        WelmebexClientMod.setClanSelfGlowEnabled(enabled);
        WelmebexClientMod.setClanAllyGlowEnabled(enabled);
        WelmebexClientMod.setClanEnemyGlowEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Clan features: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Builds the chat text for a friends reply. Only "list" and "status" read the body; every
     * other action gets a fixed success line naming the action.
     */
    private static net.minecraft.network.chat.MutableComponent formatFriendResult(String action, String body) {
        if ("list".equals(action)) {
            try {
                com.google.gson.JsonArray friends = com.google.gson.JsonParser.parseString(body)
                        .getAsJsonObject()
                        .getAsJsonArray("friends");
                // A LinkedHashSet keeps the server's order and drops duplicate UUIDs before the
                // set goes to FriendMarkerManager.
                Set<UUID> acceptedFriends = new LinkedHashSet<>();
                // An empty or absent array still calls replaceFriends, with an empty set, so
                // friend markers are cleared when the server reports no friends.
                if (friends == null || friends.isEmpty()) {
                    FriendMarkerManager.replaceFriends(acceptedFriends);
                    return TierColors.commandMuted("No friends yet.");
                }

                net.minecraft.network.chat.MutableComponent text = TierColors.commandTitle("Friends").append(Component.literal("\n"));
                // At most the first 8 rows are shown. The marker set is built from those same 8
                // rows.
                for (int i = 0; i < Math.min(8, friends.size()); i++) {
                    com.google.gson.JsonObject friend = friends.get(i).getAsJsonObject();
                    // A row counts toward markers only when its status is exactly "accepted" and
                    // it carries a "uuid" field. A row without "status" throws here, before
                    // replaceFriends is called, so the outer catch prints the generic line and the
                    // markers stay as they were.
                    if ("accepted".equals(friend.get("status").getAsString())
                            && friend.has("uuid")) {
                        // A malformed UUID string is left out of the marker set, but the row is
                        // still displayed.
                        try {
                            acceptedFriends.add(UUID.fromString(friend.get("uuid").getAsString()));
                        } catch (Exception ignored) {
                        }
                    }
                    // Each row needs name, status and direction. If any is missing, the row throws
                    // and the whole reply falls back to the generic line, even when earlier rows
                    // were fine.
                    text.append(TierColors.commandValue(friend.get("name").getAsString()))
                            .append(TierColors.commandMuted("  " + friend.get("status").getAsString()
                                    + " / " + friend.get("direction").getAsString() + "\n"));
                }
                // Markers are replaced only after every shown row has parsed, so a partly bad
                // reply leaves the previous markers in place.
                FriendMarkerManager.replaceFriends(acceptedFriends);
                return text;
            } catch (Exception ignored) {
                // Any parse failure ends here, such as a body that is not a JSON object. The line
                // is success-styled because the request itself did succeed.
                return TierColors.commandSuccess("Friends loaded.");
            }
        }
        // Status view: each friend's name followed by online or offline, built from the same
        // "friends" array.
        if ("status".equals(action)) {
            try {
                com.google.gson.JsonArray friends = com.google.gson.JsonParser.parseString(body)
                        .getAsJsonObject()
                        .getAsJsonArray("friends");
                net.minecraft.network.chat.MutableComponent text = TierColors.commandTitle("Friend Status").append(Component.literal("\n"));
                // The empty check runs after the title is built, so an empty list returns the
                // muted line alone and the title is dropped.
                if (friends == null || friends.isEmpty()) {
                    return TierColors.commandMuted("No friends to show.");
                }
                // At most 12 rows are printed; later friends are left out of the status view.
                for (int i = 0; i < Math.min(12, friends.size()); i++) {
                    com.google.gson.JsonObject friend = friends.get(i).getAsJsonObject();
                    // A missing "online" field counts as offline rather than failing the row.
                    boolean online = friend.has("online") && friend.get("online").getAsBoolean();
                    text.append(TierColors.commandValue(friend.get("name").getAsString()))
                            .append(TierColors.commandMuted("  "))
                            .append(online
                                    ? TierColors.commandSuccess("online")
                                    : TierColors.commandDanger("offline"))
                            .append(Component.literal("\n"));
                }
                return text;
            } catch (Exception ignored) {
                return TierColors.commandSuccess("Friend status loaded.");
            }
        }
        // Actions such as add, accept, deny and remove ignore the body and print this line. For
        // example, a successful "friends add Alex" prints "Friends action completed: add".
        return TierColors.commandSuccess("Friends action completed: " + action);
    }

    /**
     * Chooses a display for a clan reply by testing in a fixed order: pending invites first, then
     * decline. If the body has a "clan" object, it then tries members, the relation views, status,
     * a "role" field, a "relation" object, and finally a one-line clan summary. A body that is not
     * JSON, has no clan object, or throws while being read ends in the generic line at the bottom.
     */
    private static net.minecraft.network.chat.MutableComponent formatClanResult(String action, String body) {
        try {
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
            // Needs the "invites" key. A pending_invites reply without it goes on to the checks
            // below and, lacking a clan object, ends in the generic line.
            if ("pending_invites".equals(action) && root.has("invites")) {
                com.google.gson.JsonArray invites = root.getAsJsonArray("invites");
                if (invites == null || invites.isEmpty()) {
                    return TierColors.commandMuted("No pending clan invites.");
                }
                net.minecraft.network.chat.MutableComponent text = TierColors.commandTitle("Pending Clan Invites").append(Component.literal("\n"));
                // Unlike the other lists, invites have no row cap; each invite gets its own line.
                for (int i = 0; i < invites.size(); i++) {
                    com.google.gson.JsonObject inv = invites.get(i).getAsJsonObject();
                    // Missing fields fall back to "?" for the tag and the inviter, and "Clan" for
                    // the name. The tag fallback also goes into the button commands.
                    String tag = inv.has("tag") ? inv.get("tag").getAsString() : "?";
                    String name = inv.has("name") ? inv.get("name").getAsString() : "Clan";
                    String invitedBy = inv.has("invited_by") ? inv.get("invited_by").getAsString() : "?";
                    
                    // The clickable buttons run the same "/welmebex clan accept|decline <tag>"
                    // commands a player would type, so their behavior follows whatever those
                    // routes do.
                    Component acceptBtn = Component.literal("[Accept]").setStyle(
                        Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/welmebex clan accept " + tag))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(Component.literal("Accept")))
                    );
                    
                    // Built the same way as the accept button, but red and running decline.
                    Component declineBtn = Component.literal("[Decline]").setStyle(
                        Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/welmebex clan decline " + tag))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(Component.literal("Decline")))
                    );
                    
                    // Each row reads "[TAG] Name from inviter", followed by the two buttons and a
                    // newline.
                    text.append(TierColors.commandValue("[" + tag + "] " + name))
                        .append(TierColors.commandMuted(" from " + invitedBy + " "))
                        .append(acceptBtn)
                        .append(Component.literal(" "))
                        .append(declineBtn)
                        .append(Component.literal("\n"));
                }
                return text;
            }
            // decline prints a fixed line whatever the body holds. The body must still parse as a
            // JSON object, or the catch turns it into the generic line.
            if ("decline".equals(action)) {
                return TierColors.commandSuccess("Clan invite declined.");
            }
            // Everything below needs a "clan" object. A JSON null, a string or a missing key under
            // "clan" skips to the generic line.
            if (root.has("clan") && root.get("clan").isJsonObject()) {
                // members and status both refill clanMembersCache, so kick and role completion
                // reflect whichever of the two ran last.
                if ("members".equals(action) && root.has("members")) {
                    com.google.gson.JsonArray members = root.getAsJsonArray("members");
                    net.minecraft.network.chat.MutableComponent text = TierColors.commandTitle("Clan Members").append(Component.literal("\n"));
                    // The cache is cleared before rows are read. If a row throws partway, the
                    // cache keeps the names read so far and the reply falls back to the generic
                    // line.
                    clanMembersCache.clear();
                    // At most 20 members are shown and cached, and each row must have role and
                    // status as well as name.
                    for (int i = 0; i < Math.min(20, members.size()); i++) {
                        com.google.gson.JsonObject member = members.get(i).getAsJsonObject();
                        // Names are stored with the server's spelling, which is what completion
                        // later inserts.
                        String mName = member.get("name").getAsString();
                        clanMembersCache.add(mName);
                        text.append(TierColors.commandValue(mName))
                                .append(TierColors.commandMuted("  " + member.get("role").getAsString() + " / " + member.get("status").getAsString() + "\n"));
                    }
                    return text;
                }
                if (("relations".equals(action) || "ally_list".equals(action) || "enemy_list".equals(action)) && root.has("relations")) {
                    com.google.gson.JsonArray relations = root.getAsJsonArray("relations");
                    // A null filter means the plain relations view shows both kinds of relation.
                    String filterType = "ally_list".equals(action) ? "ally" : "enemy_list".equals(action) ? "enemy" : null;
                    net.minecraft.network.chat.MutableComponent text = null;
                    int count = 0;
                    
                    if (relations != null) {
                        for (int i = 0; i < relations.size(); i++) {
                            com.google.gson.JsonObject relation = relations.get(i).getAsJsonObject();
                            // relation_type is read before filtering, so every row, kept or not,
                            // must have it.
                            String type = relation.get("relation_type").getAsString();
                            
                            // Rows of the other type are skipped before counting, so the cap of 20
                            // applies only to rows that are shown.
                            if (filterType != null && !filterType.equals(type)) continue;
                            
                            // The title is created with the first kept row. A filtered view with
                            // no matches therefore reaches the "No ..." line rather than printing
                            // a bare title.
                            if (text == null) {
                                String title = "ally_list".equals(action) ? "Clan Allies" : "enemy_list".equals(action) ? "Clan Enemies" : "Clan Relations";
                                text = TierColors.commandTitle(title).append(Component.literal("\n"));
                            }
                            count++;
                            
                            String targetType = relation.get("target_type").getAsString();
                            // Clan targets are labelled by tag and player targets by name; any
                            // target_type other than "clan" is read as a player.
                            String label = "clan".equals(targetType) ? relation.get("tag").getAsString() : relation.get("name").getAsString();
                            // Any relation_type other than "enemy" is drawn as an ally. The expiry
                            // prints as the raw expires_at string, and a missing or JSON null
                            // value prints "permanent".
                            text.append("enemy".equals(type) ? TierColors.commandDanger("enemy ") : TierColors.commandAccent("ally "))
                                    .append(TierColors.commandValue(label))
                                    .append(TierColors.commandMuted(relation.has("expires_at") && !relation.get("expires_at").isJsonNull() 
                                            ? " until " + relation.get("expires_at").getAsString() 
                                            : " permanent"))
                                    .append(Component.literal("\n"));
                                    
                            // The check comes after the row is appended, so no more than 20 rows
                            // are printed.
                            if (count >= 20) break;
                        }
                    }
                    
                    // text is still null when the array is absent or every row was filtered out.
                    // The message names the view that was asked for.
                    if (text == null) {
                        return TierColors.commandMuted("ally_list".equals(action) ? "No clan allies set." : "enemy_list".equals(action) ? "No clan enemies set." : "No clan relations set.");
                    }
                    return text;
                }
                // Status view: at most 16 rows. It refills clanMembersCache like members does and
                // treats a missing "online" field as offline.
                if ("status".equals(action) && root.has("members")) {
                    com.google.gson.JsonArray members = root.getAsJsonArray("members");
                    net.minecraft.network.chat.MutableComponent text = TierColors.commandTitle("Clan Status").append(Component.literal("\n"));
                    clanMembersCache.clear();
                    for (int i = 0; i < Math.min(16, members.size()); i++) {
                        com.google.gson.JsonObject member = members.get(i).getAsJsonObject();
                        String mName = member.get("name").getAsString();
                        clanMembersCache.add(mName);
                        boolean online = member.has("online") && member.get("online").getAsBoolean();
                        text.append(TierColors.commandValue(mName))
                                .append(TierColors.commandMuted("  "))
                                .append(online ? TierColors.commandSuccess("online") : TierColors.commandDanger("offline"))
                                .append(Component.literal("\n"));
                    }
                    return text;
                }
                // This test comes before the relation and summary checks, so any reply with a clan
                // object and a "role" field is read as a role change, whichever action produced
                // it.
                if (root.has("role")) {
                    return TierColors.commandSuccess("Role updated: ").append(TierColors.commandValue(root.get("role").getAsString()));
                }
                // Relation replies are labelled by tag, then by name, then "?".
                if (root.has("relation")) {
                    com.google.gson.JsonObject relation = root.getAsJsonObject("relation");
                    String label = relation.has("tag") ? relation.get("tag").getAsString() : relation.has("name") ? relation.get("name").getAsString() : "?";
                    return TierColors.commandSuccess("Relation updated: ").append(TierColors.commandValue(label));
                }
                // Default for create, accept, leave, info and similar replies: one line with tag,
                // name and member count, with "?" or "Clan" for missing fields. Example: tag ABC,
                // name Foxes and member_count 5 print "[ABC] Foxes · 5 members".
                com.google.gson.JsonObject clan = root.getAsJsonObject("clan");
                String tag = clan.has("tag") ? clan.get("tag").getAsString() : "?";
                String name = clan.has("name") ? clan.get("name").getAsString() : "Clan";
                String count = clan.has("member_count") ? String.valueOf(clan.get("member_count").getAsInt()) : "?";
                return TierColors.commandSuccess("[" + tag + "] ").append(TierColors.commandValue(name)).append(TierColors.commandMuted(" · " + count + " members"));
            }
        } catch (Exception ignored) {
        }
        // Reached when parsing throws, when there is no clan object, or when no branch above
        // returned. It is success-styled because only successful replies are passed in.
        return TierColors.commandSuccess("Clan action completed: " + action);
    }

    /**
     * Prints a pending line, then looks the player up by UUID when the name matches someone in the
     * tab list, and by name otherwise. Both callbacks are moved onto the client thread.
     * handleLookupResponse receives the name as typed, not the tab list spelling.
     */
    private static void executeLookup(FabricClientCommandSource source, String playerName) {
        source.sendFeedback(TierColors.prefix()
                .append(TierColors.commandMuted("Looking up "))
                .append(TierColors.commandValue(playerName))
                .append(TierColors.commandMuted("...")));

        // The tab list match ignores case, so "steve" reaches requestStats with Steve's UUID.
        PlayerInfo onlineEntry = findExactOnlinePlayer(playerName);
        if (onlineEntry != null) {
            WelmebexClientMod.getCacheManager().requestStats(
                    onlineEntry.getProfile().id(),
                    stats -> Minecraft.getInstance().execute(() -> handleLookupResponse(source, playerName, stats))
            );
            // Returning here makes sure only one request is sent; the by-name path is for players
            // who are not in the tab list.
            return;
        }

        // The name goes to requestStatsByName exactly as typed, and the reply is still checked
        // against it in handleLookupResponse.
        WelmebexClientMod.getCacheManager().requestStatsByName(
                playerName,
                stats -> Minecraft.getInstance().execute(() -> handleLookupResponse(source, playerName, stats))
        );
    }

    /**
     * A null result means nothing was found. A result whose name differs from the typed one,
     * ignoring case, is rejected rather than shown. Example: typing "Alex" and getting stats for
     * "Alex_2" prints "No exact match for Alex".
     */
    private static void handleLookupResponse(FabricClientCommandSource source, String requestedName, PlayerStats stats) {
        if (stats == null) {
            source.sendFeedback(TierColors.prefix().append(TierColors.commandDanger("Player not found or no data available.")));
            return;
        }

        if (!stats.getName().equalsIgnoreCase(requestedName)) {
            source.sendFeedback(TierColors.prefix()
                    .append(TierColors.commandDanger("No exact match for "))
                    .append(TierColors.commandValue(requestedName))
                    .append(TierColors.commandDanger(".")));
            return;
        }

        sendLookupOutput(source, stats);
    }

    /**
     * Returns the first tab list entry whose name equals the request ignoring case, or null when
     * there is no connection or no match. Lookup and debug glow both use it, so they resolve names
     * the same way.
     */
    private static PlayerInfo findExactOnlinePlayer(String requestedName) {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            return null;
        }
        for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
            String onlineName = entry.getProfile().name();
            if (onlineName != null && onlineName.equalsIgnoreCase(requestedName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Prints a lookup card: the player's name, then how many gamemodes each outside source
     * reports, then one line per gamemode from getAllAvailableGamemodes, in that set's iteration
     * order.
     */
    private static void sendLookupOutput(FabricClientCommandSource source, PlayerStats stats) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Lookup"));
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Player: "))
                .append(TierColors.commandValue(stats.getName())));
        source.sendFeedback(TierColors.thinSeparator());
        // Each count is the size of that source's gamemode collection, so 0 means the source has
        // no entries for this player.
        source.sendFeedback(Component.empty()
                .append(TierColors.commandLabel("Sources: "))
                .append(TierColors.commandMuted("MC "))
                .append(TierColors.commandValue(String.valueOf(stats.getMctiersGamemodes().size())))
                .append(TierColors.commandMuted("  PvP "))
                .append(TierColors.commandValue(String.valueOf(stats.getPvptiersGamemodes().size())))
                .append(TierColors.commandMuted("  Sub "))
                .append(TierColors.commandValue(String.valueOf(stats.getSubtiersGamemodes().size())))
                .append(TierColors.commandMuted("  MCPVP "))
                .append(TierColors.commandValue(String.valueOf(stats.getMcpvpGamemodes().size())))
                .append(TierColors.commandMuted("  Flow "))
                .append(TierColors.commandValue(String.valueOf(stats.getFlowpvpGamemodes().size()))));

        Set<String> allGamemodes = stats.getAllAvailableGamemodes();
        // An empty gamemode set prints one muted line instead of per-mode rows.
        if (allGamemodes.isEmpty()) {
            source.sendFeedback(TierColors.commandMuted("  No tierlist data available."));
        } else {
            for (String gamemode : allGamemodes) {
                PlayerStats.GamemodeStats eloStats = stats.getVisibleWelmebexEloStats(gamemode);
                PlayerStats.GamemodeStats mcStats = stats.getMctiersGamemode(gamemode);
                PlayerStats.GamemodeStats pvpStats = stats.getPvptiersGamemode(gamemode);
                PlayerStats.GamemodeStats subStats = stats.getSubtiersGamemode(gamemode);
                PlayerStats.GamemodeStats mcpvpStats = stats.getMcpvpGamemode(gamemode);
                PlayerStats.GamemodeStats flowStats = stats.getFlowpvpGamemode(gamemode);
                // Decides, per gamemode, whether the MC and PvP badges are drawn.
                boolean subtierCategory = PlayerStats.isSubtierCategory(gamemode);
                MutableComponent line = Component.empty()
                        .append(TierColors.gamemodeName(gamemode));

                // MC and PvP tiers are hidden for Subtier categories
                if (!subtierCategory) {
                    // The MC and PvP badges are appended even when that source has no stats,
                    // passing a null tier and 0 Elo, so sourceBadge decides how a missing tier
                    // looks. The sources below are skipped entirely when absent.
                    line.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.sourceBadge(TierColors.mctiersIcon(), mcStats != null ? mcStats.getTierShort() : null, mcStats != null ? mcStats.getElo() : 0))
                            .append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.sourceBadge(TierColors.pvptiersIcon(), pvpStats != null ? pvpStats.getTierShort() : null, pvpStats != null ? pvpStats.getElo() : 0));
                }

                // Subtiers always included
                if (subStats != null) {
                    line.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.sourceBadge(TierColors.subtiersIcon(), subStats.getTierShort(), subStats.getElo()));
                }

                // MCPVP always included
                if (mcpvpStats != null) {
                    line.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.sourceBadge(TierColors.mcpvpIcon(), mcpvpStats.getTierShort(), mcpvpStats.getElo()));
                }

                // FlowPvP always included
                if (flowStats != null) {
                    line.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.sourceBadge(TierColors.flowpvpIcon(), flowStats.getTierShort(), flowStats.getElo()));
                }

                // Internal ELO badge only for a visible, positive ELO
                if (eloStats != null && eloStats.getElo() > 0) {
                    line.append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(TierColors.internalEloBadge(eloStats.getElo()));
                }
                source.sendFeedback(line);
            }
        }
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
    }

    /**
     * "clear" and "off", in any case, clear the selection before any normalization. Other words
     * are normalized. When normalization yields null or blank, nothing is changed and the current
     * category is shown, still returning 1.
     */
    private static int executeCategory(FabricClientCommandSource source, String rawCategory) {
        if ("clear".equalsIgnoreCase(rawCategory) || "off".equalsIgnoreCase(rawCategory)) {
            WelmebexClientMod.clearSelectedCategory();
            source.sendFeedback(TierColors.prefix().append(Component.literal("Category disabled.").withStyle(ChatFormatting.GRAY)));
            return 1;
        }

        // The same normalizeGamemode call is used for the auto-kit fallback, so both settings
        // store categories in the same form.
        String normalizedCategory = PlayerStats.normalizeGamemode(rawCategory);
        if (normalizedCategory == null || normalizedCategory.isBlank()) {
            return showCurrentCategory(source);
        }

        // The normalized form, not the typed word, is stored and printed.
        WelmebexClientMod.setSelectedCategory(normalizedCategory);
        source.sendFeedback(
                TierColors.prefix()
                        .append(Component.literal("Category set to ").withStyle(ChatFormatting.GRAY))
                        .append(categoryLabel(normalizedCategory))
                        .append(Component.literal("  |  Nametag and tablist now use this category.").withStyle(ChatFormatting.DARK_GRAY))
        );
        return 1;
    }

    /**
     * categoryLabel shows "disabled" when nothing is selected.
     */
    private static int showCurrentCategory(FabricClientCommandSource source) {
        source.sendFeedback(
                TierColors.prefix()
                        .append(Component.literal("Current category: ").withStyle(ChatFormatting.GRAY))
                        .append(categoryLabel(WelmebexClientMod.getSelectedCategory()))
        );
        return 1;
    }

    /**
     * The mode is lower-cased, and null becomes "", which falls to the default branch. on, off and
     * toggle print the resulting state, and default stores a fallback category. Any other word
     * prints the status line and returns 1.
     */
    private static int executeAutoKit(FabricClientCommandSource source, String rawMode, String rawCategory) {
        String mode = rawMode == null ? "" : rawMode.toLowerCase();
        switch (mode) {
            case "on" -> {
                WelmebexClientMod.setAutoKitEnabled(true);
                source.sendFeedback(
                        TierColors.prefix()
                                .append(Component.literal("Auto-kit: ").withStyle(ChatFormatting.GRAY))
                                .append(toggleState(true))
                );
                return 1;
            }
            case "off" -> {
                WelmebexClientMod.setAutoKitEnabled(false);
                source.sendFeedback(
                        TierColors.prefix()
                                .append(Component.literal("Auto-kit: ").withStyle(ChatFormatting.GRAY))
                                .append(toggleState(false))
                );
                return 1;
            }
            case "toggle" -> {
                boolean enabled = WelmebexClientMod.toggleAutoKitEnabled();
                source.sendFeedback(
                        TierColors.prefix()
                                .append(Component.literal("Auto-kit: ").withStyle(ChatFormatting.GRAY))
                                .append(toggleState(enabled))
                );
                return 1;
            }
            case "default" -> {
                // The plain "autokit default" route passes a null category, so this branch answers
                // with a usage line and returns 0; only the fallback route supplies a category.
                if (rawCategory == null || rawCategory.isBlank()) {
                    source.sendFeedback(TierColors.prefix().append(Component.literal("Use /welmebex autokit default <category>.").withStyle(ChatFormatting.RED)));
                    return 0;
                }
                String normalized = PlayerStats.normalizeGamemode(rawCategory);
                // The normalized value is stored without a check. If normalization yields null or
                // blank, categoryLabel prints "disabled" for it.
                WelmebexClientMod.setAutoKitFallbackCategory(normalized);
                source.sendFeedback(
                        TierColors.prefix()
                                .append(Component.literal("Auto-kit fallback set to ").withStyle(ChatFormatting.GRAY))
                                .append(categoryLabel(normalized))
                );
                return 1;
            }
            default -> {
                return showAutoKit(source);
            }
        }
    }

    /**
     * One status line showing the auto-kit flag, the last detected category, the selected category
     * and the fallback. Each category goes through categoryLabel, so empty values read "disabled".
     */
    private static int showAutoKit(FabricClientCommandSource source) {
        source.sendFeedback(
                TierColors.prefix()
                        .append(Component.literal("Auto-kit: ").withStyle(ChatFormatting.GRAY))
                        .append(toggleState(WelmebexClientMod.isAutoKitEnabled()))
                        .append(Component.literal("  |  Last detected: ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(categoryLabel(WelmebexClientMod.getLastAutoKitCategory()))
                        .append(Component.literal("  |  Current: ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(categoryLabel(WelmebexClientMod.getSelectedCategory()))
                        .append(Component.literal("  |  Fallback: ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(categoryLabel(WelmebexClientMod.getAutoKitFallbackCategory()))
        );
        return 1;
    }

    /**
     * reload and reset return 1 only when WelmebexClientMod reports success; a failure prints in
     * red and returns 0. register only calls this with "reload" or "reset", so the default branch
     * is reached only from other callers.
     */
    private static int executeConfig(FabricClientCommandSource source, String rawAction) {
        String action = rawAction == null ? "" : rawAction.toLowerCase();
        return switch (action) {
            case "reload" -> {
                boolean ok = WelmebexClientMod.reloadConfig();
                source.sendFeedback(TierColors.prefix().append(Component.literal(ok ? "Config reloaded." : "Config reload failed.").withStyle(ok ? ChatFormatting.GRAY : ChatFormatting.RED)));
                yield ok ? 1 : 0;
            }
            case "reset" -> {
                boolean ok = WelmebexClientMod.resetConfig();
                source.sendFeedback(TierColors.prefix().append(Component.literal(ok ? "Config reset to defaults." : "Config reset failed.").withStyle(ok ? ChatFormatting.GRAY : ChatFormatting.RED)));
                yield ok ? 1 : 0;
            }
            default -> {
                source.sendFeedback(TierColors.prefix().append(Component.literal("Use /welmebex config reload or /welmebex config reset.").withStyle(ChatFormatting.RED)));
                yield 0;
            }
        };
    }

    /**
     * null counts as "status". on, off and toggle change the flag and fall through to the status
     * line after the switch. refresh and status print it directly, and unknown words get a usage
     * line and return 0.
     */
    private static int executeDiscordActivity(FabricClientCommandSource source, String rawMode) {
        String mode = rawMode == null ? "status" : rawMode.toLowerCase();
        switch (mode) {
            case "on" -> WelmebexClientMod.setDiscordActivityEnabled(true);
            case "off" -> WelmebexClientMod.setDiscordActivityEnabled(false);
            case "toggle" -> WelmebexClientMod.toggleDiscordActivityEnabled();
            case "refresh" -> {
                WelmebexClientMod.refreshDiscordActivity();
                return showDiscordActivity(source);
            }
            case "status" -> {
                return showDiscordActivity(source);
            }
            default -> {
                source.sendFeedback(TierColors.prefix().append(Component.literal("Use on, off, toggle, status or refresh.").withStyle(ChatFormatting.RED)));
                return 0;
            }
        }
        // Shared tail for on, off and toggle, so each prints the flag and status text after the
        // change.
        return showDiscordActivity(source);
    }

    /**
     * The status text is shown in yellow, as returned by getDiscordActivityStatus.
     */
    private static int showDiscordActivity(FabricClientCommandSource source) {
        source.sendFeedback(
                TierColors.prefix()
                        .append(Component.literal("Discord Activity: ").withStyle(ChatFormatting.GRAY))
                        .append(toggleState(WelmebexClientMod.isDiscordActivityEnabled()))
                        .append(Component.literal("  |  Status: ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(WelmebexClientMod.getDiscordActivityStatus()).withStyle(ChatFormatting.YELLOW))
        );
        return 1;
    }

    private static int toggleTierlist(FabricClientCommandSource source, String rawSource) {
        String sourceKey = rawSource == null ? "all" : rawSource.toLowerCase();
        switch (sourceKey) {
            case "welmebex" -> {
                boolean enabled = WelmebexClientMod.toggleWelmebexTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source WelmeBex: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "mctiers" -> {
                boolean enabled = WelmebexClientMod.toggleMctiersTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source ").withStyle(ChatFormatting.GRAY)).append(TierColors.mctiersIcon()).append(Component.literal(" MCTiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "pvptiers" -> {
                boolean enabled = WelmebexClientMod.togglePvptiersTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source ").withStyle(ChatFormatting.GRAY)).append(TierColors.pvptiersIcon()).append(Component.literal(" PvPTiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "subtiers" -> {
                boolean enabled = WelmebexClientMod.toggleSubtiersTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source ").withStyle(ChatFormatting.GRAY)).append(TierColors.subtiersIcon()).append(Component.literal(" Subtiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "mcpvp" -> {
                boolean enabled = WelmebexClientMod.toggleMcpvpTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source ").withStyle(ChatFormatting.GRAY)).append(TierColors.mcpvpIcon()).append(Component.literal(" MCPVP: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "flowpvp" -> {
                boolean enabled = WelmebexClientMod.toggleFlowpvpTabBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Tab source ").withStyle(ChatFormatting.GRAY)).append(TierColors.flowpvpIcon()).append(Component.literal(" FlowPvP: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "all" -> {
                boolean targetState = !WelmebexClientMod.isWelmebexTabBadgeEnabled()
                        || !WelmebexClientMod.isMctiersTabBadgeEnabled()
                        || !WelmebexClientMod.isPvptiersTabBadgeEnabled()
                        || !WelmebexClientMod.isSubtiersTabBadgeEnabled()
                        || !WelmebexClientMod.isMcpvpTabBadgeEnabled()
                        || !WelmebexClientMod.isFlowpvpTabBadgeEnabled();
                if (WelmebexClientMod.isWelmebexTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleWelmebexTabBadgeEnabled();
                }
                if (WelmebexClientMod.isMctiersTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleMctiersTabBadgeEnabled();
                }
                if (WelmebexClientMod.isPvptiersTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.togglePvptiersTabBadgeEnabled();
                }
                if (WelmebexClientMod.isSubtiersTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleSubtiersTabBadgeEnabled();
                }
                if (WelmebexClientMod.isMcpvpTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleMcpvpTabBadgeEnabled();
                }
                if (WelmebexClientMod.isFlowpvpTabBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleFlowpvpTabBadgeEnabled();
                }
                source.sendFeedback(TierColors.prefix().append(Component.literal("All tab sources: ").withStyle(ChatFormatting.GRAY)).append(toggleState(targetState)));
                return 1;
            }
            default -> {
                source.sendFeedback(TierColors.prefix().append(Component.literal("Use welmebex, mctiers, pvptiers, subtiers, mcpvp, flowpvp or all.").withStyle(ChatFormatting.RED)));
                return 0;
            }
        }
    }

    /**
     * Bare "settings tablist" flips the master switch through its own toggle method; the mode
     * route goes through applyToggle instead.
     */
    private static int toggleTablist(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleTablistEnabled();
        source.sendFeedback(TierColors.prefix().append(Component.literal("Tablist: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Bare "settings nametag" flips the master nametag switch and prints the new value.
     */
    private static int toggleNametag(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleNametagEnabled();
        source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
        return 1;
    }

    private static int toggleNametagSource(FabricClientCommandSource source, String rawSource) {
        String sourceKey = rawSource == null ? "all" : rawSource.toLowerCase();
        switch (sourceKey) {
            case "welmebex" -> {
                boolean enabled = WelmebexClientMod.toggleWelmebexNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source WelmeBex: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "mctiers" -> {
                boolean enabled = WelmebexClientMod.toggleMctiersNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source ").withStyle(ChatFormatting.GRAY)).append(TierColors.mctiersIcon()).append(Component.literal(" MCTiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "pvptiers" -> {
                boolean enabled = WelmebexClientMod.togglePvptiersNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source ").withStyle(ChatFormatting.GRAY)).append(TierColors.pvptiersIcon()).append(Component.literal(" PvPTiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "subtiers" -> {
                boolean enabled = WelmebexClientMod.toggleSubtiersNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source ").withStyle(ChatFormatting.GRAY)).append(TierColors.subtiersIcon()).append(Component.literal(" Subtiers: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "mcpvp" -> {
                boolean enabled = WelmebexClientMod.toggleMcpvpNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source ").withStyle(ChatFormatting.GRAY)).append(TierColors.mcpvpIcon()).append(Component.literal(" MCPVP: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "flowpvp" -> {
                boolean enabled = WelmebexClientMod.toggleFlowpvpNametagBadgeEnabled();
                source.sendFeedback(TierColors.prefix().append(Component.literal("Nametag source ").withStyle(ChatFormatting.GRAY)).append(TierColors.flowpvpIcon()).append(Component.literal(" FlowPvP: ").withStyle(ChatFormatting.GRAY)).append(toggleState(enabled)));
                return 1;
            }
            case "all" -> {
                boolean targetState = !WelmebexClientMod.isWelmebexNametagBadgeEnabled()
                        || !WelmebexClientMod.isMctiersNametagBadgeEnabled()
                        || !WelmebexClientMod.isPvptiersNametagBadgeEnabled()
                        || !WelmebexClientMod.isSubtiersNametagBadgeEnabled()
                        || !WelmebexClientMod.isMcpvpNametagBadgeEnabled()
                        || !WelmebexClientMod.isFlowpvpNametagBadgeEnabled();
                if (WelmebexClientMod.isWelmebexNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleWelmebexNametagBadgeEnabled();
                }
                if (WelmebexClientMod.isMctiersNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleMctiersNametagBadgeEnabled();
                }
                if (WelmebexClientMod.isPvptiersNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.togglePvptiersNametagBadgeEnabled();
                }
                if (WelmebexClientMod.isSubtiersNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleSubtiersNametagBadgeEnabled();
                }
                if (WelmebexClientMod.isMcpvpNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleMcpvpNametagBadgeEnabled();
                }
                if (WelmebexClientMod.isFlowpvpNametagBadgeEnabled() != targetState) {
                    WelmebexClientMod.toggleFlowpvpNametagBadgeEnabled();
                }
                source.sendFeedback(TierColors.prefix().append(Component.literal("All nametag sources: ").withStyle(ChatFormatting.GRAY)).append(toggleState(targetState)));
                return 1;
            }
            default -> {
                source.sendFeedback(TierColors.prefix().append(Component.literal("Use welmebex, mctiers, pvptiers, subtiers, mcpvp, flowpvp or all.").withStyle(ChatFormatting.RED)));
                return 0;
            }
        }
    }

    private static int showNametagDistance(FabricClientCommandSource source) {
        source.sendFeedback(TierColors.prefix()
                .append(Component.literal("Nametag distance: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.format("%.2f", WelmebexClientMod.getNametagDistance())).withStyle(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * The printed value is read back through the getter after setting, so it reflects what was
     * stored, formatted to two places: 1.5 prints 1.50. String.format uses the default locale, so
     * some locales print a comma as the decimal mark.
     */
    private static int setNametagDistance(FabricClientCommandSource source, double distance) {
        WelmebexClientMod.setNametagDistance(distance);
        source.sendFeedback(TierColors.prefix()
                .append(Component.literal("Nametag distance set to ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.format("%.2f", WelmebexClientMod.getNametagDistance())).withStyle(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Settings help. Its lines are fixed and list only the routes; showHelp is the page that
     * prints current values.
     */
    private static int showSettingsHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.empty());
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Settings"));
        source.sendFeedback(TierColors.thinSeparator());
        source.sendFeedback(helpLine("/welmebex settings gui", "Open the WelmeBex settings screen."));
        source.sendFeedback(helpLine("/welmebex settings status|reload|reset", "Show, reload or reset config."));
        source.sendFeedback(helpLine("/welmebex settings tablist on|off|toggle", "Control tablist badges."));
        source.sendFeedback(helpLine("/welmebex settings nametag on|off|toggle", "Control nametag badges."));
        source.sendFeedback(helpLine("/welmebex settings nametag distance <-0.5-5>", "Set nametag badge height offset."));
        source.sendFeedback(helpLine("/welmebex settings fastnames on|off|toggle", "Cache all player/scoreboard name layouts for FPS."));
        source.sendFeedback(helpLine("/welmebex settings nametag background on|off|toggle", "Show/hide the dark box behind names."));
        source.sendFeedback(helpLine("/welmebex settings source <source> on|off|toggle", "Control a source in tablist and nametag."));
        source.sendFeedback(helpLine("/welmebex settings category <mode|clear>", "Set active visible mode."));
        source.sendFeedback(helpLine("/welmebex settings autokit on|off|toggle|status", "Control auto-kit detection."));
        source.sendFeedback(helpLine("/welmebex settings autokit fallback <mode>", "Set auto-kit fallback mode."));
        source.sendFeedback(helpLine("/welmebex settings discord on|off|toggle|status|refresh", "Control Discord Rich Presence."));
        source.sendFeedback(helpLine("/welmebex settings friends on|off|toggle", "Control friend markers and social polling."));
        source.sendFeedback(helpLine("/welmebex settings clan tags|glow on|off|toggle", "Control clan nametag and glow."));
        source.sendFeedback(helpLine("/welmebex settings clan selfglow|allyglow|enemyglow on|off|toggle", "Control relation glow layers."));
        source.sendFeedback(helpLine("/welmebex settings clan selfcolor green|clan", "Set same-clan glow color mode."));
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(Component.empty());
        return 1;
    }

    /**
     * Opens the config screen and gives it the screen that is open at that moment as its parent.
     */
    private static int openSettingsGui(FabricClientCommandSource source) {
        Minecraft client = Minecraft.getInstance();
        client.setScreenAndShow(new WelmebexConfigScreen(client.gui.screen()));
        return 1;
    }

    /**
     * The mode routes share one pattern: applyToggle computes the new value from the current one,
     * the setter stores it, and the line shows that value. Example: tablist on with mode "toggle"
     * gives false and prints "Tablist: OFF".
     */
    private static int setTablist(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isTablistEnabled());
        WelmebexClientMod.setTablistEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Tablist: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Same pattern for the master nametag switch.
     */
    private static int setNametag(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isNametagEnabled());
        WelmebexClientMod.setNametagEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Nametag: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Bare "fastnames" flips the flag directly through toggleFastNamesEnabled.
     */
    private static int toggleFastNames(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleFastNamesEnabled();
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Fast Names: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Mode route for fast names; the new value comes from applyToggle.
     */
    private static int setFastNames(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isFastNamesEnabled());
        WelmebexClientMod.setFastNamesEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Fast Names: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Bare "nametag background" flips the name background flag directly.
     */
    private static int toggleNametagBackground(FabricClientCommandSource source) {
        boolean enabled = WelmebexClientMod.toggleNametagBackgroundEnabled();
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Name Background: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Mode route for the name background, through applyToggle.
     */
    private static int setNametagBackground(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isNametagBackgroundEnabled());
        WelmebexClientMod.setNametagBackgroundEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Name Background: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Friends has no separate toggle method. The bare route passes null, and applyToggle flips the
     * flag.
     */
    private static int setFriends(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isFriendsEnabled());
        WelmebexClientMod.setFriendsEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Friends: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Bare "settings clan tags" passes null here, so it flips; with a mode, on and off set the
     * flag directly.
     */
    private static int setClanTags(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isClanTagsEnabled());
        WelmebexClientMod.setClanTagsEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Clan tags: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Same pattern for the clan glow flag, which toggleClanAll also sets.
     */
    private static int setClanGlow(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isClanGlowEnabled());
        WelmebexClientMod.setClanGlowEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Clan glow: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Same pattern for the same-clan glow layer.
     */
    private static int setClanSelfGlow(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isClanSelfGlowEnabled());
        WelmebexClientMod.setClanSelfGlowEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Same clan glow: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Any word other than "clan", ignoring case, is stored as "green": "CLAN" stores "clan", and
     * "red" stores "green".
     */
    private static int setClanSelfColor(FabricClientCommandSource source, String mode) {
        String normalized = "clan".equalsIgnoreCase(mode) ? "clan" : "green";
        WelmebexClientMod.setClanSelfGlowMode(normalized);
        source.sendFeedback(TierColors.prefix()
                .append(TierColors.commandLabel("Same clan color: "))
                .append(TierColors.commandValue(normalized)));
        return 1;
    }

    /**
     * Same pattern for the allied clan glow layer.
     */
    private static int setClanAllyGlow(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isClanAllyGlowEnabled());
        WelmebexClientMod.setClanAllyGlowEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Ally glow: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Same pattern for the enemy clan glow layer.
     */
    private static int setClanEnemyGlow(FabricClientCommandSource source, String mode) {
        boolean enabled = applyToggle(mode, WelmebexClientMod.isClanEnemyGlowEnabled());
        WelmebexClientMod.setClanEnemyGlowEnabled(enabled);
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Enemy glow: ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Controls one source's tab and nametag badges together. For a single source, current is ON
     * only when both flags are on, so toggling a half-enabled source turns both on. Example:
     * MCTiers tab on and nametag off gives current false, and toggle gives true. For "all",
     * current is fixed at true, so toggle or a null mode turns every source off, and "on" is
     * needed to turn them back on.
     */
    private static int setSource(FabricClientCommandSource source, String rawSource, String mode) {
        String sourceKey = rawSource == null ? "all" : rawSource.toLowerCase();
        boolean current;
        switch (sourceKey) {
            case "welmebex" -> current = WelmebexClientMod.isWelmebexTabBadgeEnabled() && WelmebexClientMod.isWelmebexNametagBadgeEnabled();
            case "mctiers" -> current = WelmebexClientMod.isMctiersTabBadgeEnabled() && WelmebexClientMod.isMctiersNametagBadgeEnabled();
            case "pvptiers" -> current = WelmebexClientMod.isPvptiersTabBadgeEnabled() && WelmebexClientMod.isPvptiersNametagBadgeEnabled();
            case "subtiers" -> current = WelmebexClientMod.isSubtiersTabBadgeEnabled() && WelmebexClientMod.isSubtiersNametagBadgeEnabled();
            case "mcpvp" -> current = WelmebexClientMod.isMcpvpTabBadgeEnabled() && WelmebexClientMod.isMcpvpNametagBadgeEnabled();
            case "flowpvp" -> current = WelmebexClientMod.isFlowpvpTabBadgeEnabled() && WelmebexClientMod.isFlowpvpNametagBadgeEnabled();
            case "all" -> current = true;
            default -> {
                source.sendFeedback(TierColors.prefix().append(Component.literal("Use welmebex, mctiers, pvptiers, subtiers, mcpvp, flowpvp or all.").withStyle(ChatFormatting.RED)));
                return 0;
            }
        }
        // One new value is computed and then written to every flag the key covers, so afterwards
        // the tab and nametag badges of each covered source agree.
        boolean enabled = applyToggle(mode, current);
        // Each block applies to its named source and to "all". An unknown source key returns
        // above with a usage line and never reaches them.
        if ("all".equals(sourceKey) || "welmebex".equals(sourceKey)) {
            WelmebexClientMod.setWelmebexTabBadgeEnabled(enabled);
            WelmebexClientMod.setWelmebexNametagBadgeEnabled(enabled);
        }
        if ("all".equals(sourceKey) || "mctiers".equals(sourceKey)) {
            WelmebexClientMod.setMctiersTabBadgeEnabled(enabled);
            WelmebexClientMod.setMctiersNametagBadgeEnabled(enabled);
        }
        if ("all".equals(sourceKey) || "pvptiers".equals(sourceKey)) {
            WelmebexClientMod.setPvptiersTabBadgeEnabled(enabled);
            WelmebexClientMod.setPvptiersNametagBadgeEnabled(enabled);
        }
        if ("all".equals(sourceKey) || "subtiers".equals(sourceKey)) {
            WelmebexClientMod.setSubtiersTabBadgeEnabled(enabled);
            WelmebexClientMod.setSubtiersNametagBadgeEnabled(enabled);
        }
        if ("all".equals(sourceKey) || "mcpvp".equals(sourceKey)) {
            WelmebexClientMod.setMcpvpTabBadgeEnabled(enabled);
            WelmebexClientMod.setMcpvpNametagBadgeEnabled(enabled);
        }
        if ("all".equals(sourceKey) || "flowpvp".equals(sourceKey)) {
            WelmebexClientMod.setFlowpvpTabBadgeEnabled(enabled);
            WelmebexClientMod.setFlowpvpNametagBadgeEnabled(enabled);
        }
        // Prints the lower-cased key, so "source MCTiers on" reads "Source mctiers: ON".
        source.sendFeedback(TierColors.prefix().append(TierColors.commandLabel("Source " + sourceKey + ": ")).append(toggleState(enabled)));
        return 1;
    }

    /**
     * Maps a mode word to a new value. "on" and "off" match ignoring case, and null or any other
     * word returns the opposite of current. Example: with current true, "ON" gives true and
     * "maybe" gives false.
     */
    private static boolean applyToggle(String mode, boolean current) {
        return switch (mode == null ? "toggle" : mode.toLowerCase()) {
            case "on" -> true;
            case "off" -> false;
            default -> !current;
        };
    }

    /**
     * A help line: the command in accent style, then a muted dash and the description.
     */
    private static Component helpLine(String command, String description) {
        return Component.empty()
                .append(TierColors.commandAccent(command))
                .append(TierColors.commandMuted("  -  "))
                .append(TierColors.commandMuted(description));
    }

    /**
     * A null or blank category prints a muted "disabled"; otherwise gamemodeName styles the
     * category.
     */
    private static Component categoryLabel(String category) {
        if (category == null || category.isBlank()) {
            return TierColors.commandMuted("disabled");
        }
        return TierColors.gamemodeName(category);
    }

    /**
     * ON in success style, OFF in danger style; every status line uses it, so the two words look
     * the same everywhere.
     */
    private static Component toggleState(boolean enabled) {
        return enabled ? TierColors.commandSuccess("ON") : TierColors.commandDanger("OFF");
    }
}
