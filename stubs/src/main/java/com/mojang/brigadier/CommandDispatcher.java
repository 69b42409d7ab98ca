// Replacement for the Brigadier library (not served by any reachable registry): registers command trees and executes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Registers a root literal; a later registration of the same name replaces the earlier one. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier itself merges a same-named root into the existing node instead, keeping that
        // node's children.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input == null ? "" : input.trim();
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = new ArrayList<>(roots.values());
        ArgumentBuilder<S, ?> current = null;
        // Because tokens come from splitting on whitespace, no argument can span a space, as
        // Brigadier's string reader allows.
        for (String token : line.split("\\s+")) {
            current = match(children, token, source, arguments);
            children = current.getArguments();
        }
        Command<S> command = current.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> children, String token, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(token)
                    && child.getRequirement().test(source)) {
                return child;
            }
        }
        CommandSyntaxException refusal = null;
        // The first argument child whose type parses the token wins here, whereas Brigadier parses
        // every relevant argument child and picks the best result.
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(token));
                    return child;
                } catch (CommandSyntaxException e) {
                    refusal = e;
                }
            }
        }
        throw refusal != null ? refusal : new CommandSyntaxException("Unknown command at '" + token + "'");
    }
}
