// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees, runs a typed line
// through them and lists completions for the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, s -> true) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void parse(StringReader reader, Map<String, Object> arguments) {
        }

        @Override
        public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        }
    };

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a line (without the leading slash) as the given source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        String[] error = {"Unknown or incomplete command: " + input};
        CommandNode<S> end = walk(root, new StringReader(input), source, arguments, true, error);
        if (end == null) {
            throw new CommandSyntaxException(error[0]);
        }
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last word of a partly typed line (without the leading slash). */
    public CompletableFuture<Suggestions> suggest(String input, S source) throws CommandSyntaxException {
        int space = input.lastIndexOf(' ');
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> parent = space < 0 ? root
                : walk(root, new StringReader(input.substring(0, space)), source, arguments, false, new String[1]);
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(space + 1));
        if (parent != null) {
            CommandContext<S> context = new CommandContext<>(source, arguments);
            for (CommandNode<S> child : parent.getChildren()) {
                if (child.canUse(source)) {
                    child.listSuggestions(context, builder);
                }
            }
        }
        return builder.buildFuture();
    }

    /**
     * Follows the children of {@code node} until the line is used up; the first path that reaches the
     * end (on a node with a command, when one is needed) wins. Returns null when none does.
     */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                boolean needCommand, String[] error) {
        if (!reader.canRead()) {
            return !needCommand || node.getCommand() != null ? node : null;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return null;
            }
            reader.setCursor(reader.getCursor() + 1);
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                child.parse(reader, tried);
                CommandNode<S> end = walk(child, reader, source, tried, needCommand, error);
                if (end != null) {
                    arguments.putAll(tried);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) {
                    error[0] = e.getMessage();
                }
            }
            reader.setCursor(start);
        }
        return null;
    }
}
