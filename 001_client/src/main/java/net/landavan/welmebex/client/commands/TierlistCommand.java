/*
 * Registers /tierlist <player>, which shows a player's tiers from the mod's cache manager. It
 * first prints a loading line, then requests the player's stats by name, and prints the result
 * once the callback arrives. The output is a framed list with one line per gamemode showing its
 * tier and Elo. Name suggestions come from the online player list of the current connection.
 */
package net.landavan.welmebex.client.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class TierlistCommand {

    // Suggests the names of the players online on the current server.
    private static final SuggestionProvider<FabricClientCommandSource> PLAYER_SUGGESTIONS = (context, builder) -> {
        Minecraft client = Minecraft.getInstance();
        // Without a server connection no names are offered, though the typed word is still
        // accepted.
        if (client.getConnection() != null) {
            Collection<PlayerInfo> entries = client.getConnection().getOnlinePlayers();
            String remaining = builder.getRemaining().toLowerCase();

            for (PlayerInfo entry : entries) {
                String name = entry.getProfile().name();
                // Entries with a null profile name are skipped, and matching is a lowercased
                // prefix test.
                if (name != null && name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(name);
                }
            }
        }
        return builder.buildFuture();
    };

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("tierlist")
                .then(ClientCommands.argument("player", StringArgumentType.word())
                        .suggests(PLAYER_SUGGESTIONS)
                        .executes(context -> {
                            String playerName = StringArgumentType.getString(context, "player");
                            executeTierlist(context.getSource(), playerName);
                            // The command returns 1 right away, before any data exists, so a
                            // failed lookup shows up only as a later chat line.
                            return 1;
                        }))
        );
    }

    private static void executeTierlist(FabricClientCommandSource source, String playerName) {
        source.sendFeedback(TierColors.prefix()
                .append(TierColors.commandMuted("Loading tiers for "))
                .append(TierColors.commandValue(playerName))
                .append(TierColors.commandMuted("...")));

        WelmebexClientMod.getCacheManager().requestStatsByName(playerName, stats -> {
            // The callback's output is passed through Minecraft.execute, so the chat lines are
            // sent on the client thread whichever thread the cache manager calls back on.
            Minecraft.getInstance().execute(() -> {
                // A null result covers both an unknown player and missing data, and it gets a
                // single red line instead of the framed list.
                if (stats == null) {
                    source.sendFeedback(TierColors.prefix()
                            .append(Component.literal("Spieler nicht gefunden oder keine Daten verfügbar.").withStyle(ChatFormatting.RED)));
                    return;
                }
                sendTierlistOutput(source, stats);
            });
        });
    }

    private static void sendTierlistOutput(FabricClientCommandSource source, PlayerStats stats) {
        source.sendFeedback(TierColors.separator());
        source.sendFeedback(TierColors.commandTitle("Tierlist"));
        source.sendFeedback(TierColors.prefix()
                .append(TierColors.commandLabel("Player: "))
                .append(TierColors.commandValue(stats.getName())));

        source.sendFeedback(TierColors.thinSeparator());

        // A player with an empty gamemode list still gets the header and frame, with one muted
        // no-data line in between.
        if (stats.getGamemodes().isEmpty()) {
            source.sendFeedback(TierColors.commandMuted("  No WelmeBex data available."));
        } else {
            for (PlayerStats.GamemodeStats gm : stats.getGamemodes()) {
                // Each line reads "<gamemode>: <tier> (<elo>)", with the tier and Elo coloured by
                // TierColors and the punctuation muted.
                MutableComponent line = Component.empty()
                        .append(TierColors.gamemodeName(gm.getGamemode()))
                        .append(TierColors.commandMuted(": "))
                        .append(TierColors.coloredTier(gm.getTierShort()))
                        .append(TierColors.commandMuted(" ("))
                        .append(TierColors.coloredElo(gm.getElo()))
                        .append(TierColors.commandMuted(")"));
                source.sendFeedback(line);
            }
        }

        // The closing separator matches the opening one, so each result is framed in chat.
        source.sendFeedback(TierColors.separator());
    }
}
