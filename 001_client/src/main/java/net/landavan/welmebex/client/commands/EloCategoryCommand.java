/*
 * Registers the client command /elocategory, which controls the selected category stored through
 * WelmebexClientMod. With no argument it reports the current selection, while "clear" or "off"
 * removes it. Any other word goes through PlayerStats.normalizeGamemode, and if that yields a
 * usable name it is stored as the new selection. Every path answers with a prefixed chat line and
 * returns 1.
 */
package net.landavan.welmebex.client.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class EloCategoryCommand {
    /**
     * This list only feeds suggestions, not validation: any word still reaches execute(), and
     * "off" works there although it is never suggested.
     */
    private static final List<String> CATEGORIES = List.of(
            "sword", "axe", "uhc", "crystal", "nethpot", "pot",
            "shield", "smp", "bow", "speed", "clear"
    );

    private static final SuggestionProvider<FabricClientCommandSource> CATEGORY_SUGGESTIONS = (context, builder) -> {
        // Suggestions use a lowercased prefix match, so typing "S" offers sword, shield, smp and
        // speed.
        String remaining = builder.getRemaining().toLowerCase();
        for (String category : CATEGORIES) {
            if (category.startsWith(remaining)) builder.suggest(category);
        }
        return builder.buildFuture();
    };

    private EloCategoryCommand() {
    }

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The bare literal runs the report-only path, and the argument branch takes exactly one
        // unquoted word.
        dispatcher.register(ClientCommands.literal("elocategory")
                .executes(context -> showCurrentCategory(context.getSource()))
                .then(ClientCommands.argument("category", StringArgumentType.word())
                        .suggests(CATEGORY_SUGGESTIONS)
                        .executes(context -> {
                            String rawCategory = StringArgumentType.getString(context, "category");
                            return execute(context.getSource(), rawCategory);
                        }))
        );
    }

    private static int execute(FabricClientCommandSource source, String rawCategory) {
        // The reset words are checked before normalizing, so they can never be stored as a
        // category.
        if ("clear".equalsIgnoreCase(rawCategory) || "off".equalsIgnoreCase(rawCategory)) {
            WelmebexClientMod.clearSelectedCategory();
            source.sendFeedback(TierColors.prefix().append(Component.literal("Kategorie-Anzeige deaktiviert.").withStyle(ChatFormatting.GRAY)));
            return 1;
        }

        String normalizedCategory = PlayerStats.normalizeGamemode(rawCategory);
        // A word that normalizeGamemode maps to null or blank leaves the selection unchanged; the
        // command falls back to reporting the current category instead of printing an error.
        if (normalizedCategory == null || normalizedCategory.isBlank()) {
            return showCurrentCategory(source);
        }

        WelmebexClientMod.setSelectedCategory(normalizedCategory);
        source.sendFeedback(TierColors.prefix()
                .append(Component.literal("Kategorie aktiv: ").withStyle(ChatFormatting.GRAY))
                .append(categoryLabel(normalizedCategory))
                .append(Component.literal("  |  Tabliste und Nametag nutzen jetzt diese Kategorie.").withStyle(ChatFormatting.DARK_GRAY)));
        return 1;
    }

    private static int showCurrentCategory(FabricClientCommandSource source) {
        String currentCategory = WelmebexClientMod.getSelectedCategory();
        // A null or blank selection both count as no active category.
        if (currentCategory == null || currentCategory.isBlank()) {
            source.sendFeedback(TierColors.prefix().append(Component.literal("Aktuell ist keine Kategorie aktiv.").withStyle(ChatFormatting.GRAY)));
            return 1;
        }

        source.sendFeedback(TierColors.prefix()
                .append(Component.literal("Aktuelle Kategorie: ").withStyle(ChatFormatting.GRAY))
                .append(categoryLabel(currentCategory)));
        return 1;
    }

    private static Component categoryLabel(String category) {
        // Every category label in this command is the TierColors gamemode name drawn in yellow.
        return TierColors.gamemodeName(category).withStyle(ChatFormatting.YELLOW);
    }
}
