// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed input word by
// word (literals first, then arguments, skipping nodes the source may not use) and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs one command line (without '/'); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
                }
                reader.skip();
            }
            node = next(node, reader, source, arguments, input);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> next(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            String input) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            return literal;
        }
        CommandSyntaxException failure = null;
        // Brigadier tries every usable argument child and keeps the best parse of the rest of the
        // line. This stub returns the first argument whose type parses here and never backtracks
        // if a later word fails.
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                reader.setCursor(start);
                try {
                    arguments.put(argument.getName(), argument.getType().parse(reader));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
    }

    /** Completions for the last word of the input, from literals and argument suggestion providers. */
    public Suggestions complete(String input, S source) throws CommandSyntaxException {
        // Brigadier has no complete method; it offers completions through getCompletionSuggestions
        // on a parse result. This stub splits at the last space and asks only the final node's
        // children.
        int split = input.lastIndexOf(' ');
        String head = split < 0 ? "" : input.substring(0, split);
        String last = input.substring(split + 1);
        CommandNode<S> node = root;
        StringReader reader = new StringReader(head);
        Map<String, Object> arguments = new HashMap<>();
        while (reader.canRead()) {
            if (node != root) {
                reader.skip();
            }
            node = next(node, reader, source, arguments, input);
        }
        List<String> list = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> && child.getName().startsWith(last.toLowerCase(Locale.ROOT))) {
                list.add(child.getName());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                list.addAll(argument.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, arguments),
                        new SuggestionsBuilder(last)).join().getList());
            }
        }
        return new Suggestions(list);
    }
}
