// Stand-in for Brigadier's ArgumentCommandNode: a typed value, with optional completions.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> suggestions,
                               Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = type.parse(reader);
        // Brigadier makes no such check: a type that reads nothing is accepted there.
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected " + name + " at position " + start);
        }
        arguments.put(name, value);
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        // With no provider this offers nothing, while Brigadier falls back to the argument type's
        // own listSuggestions.
        if (suggestions != null) {
            suggestions.getSuggestions(context, builder).join().getList().forEach(builder::suggest);
        }
    }
}
