// Stand-in for Mojang's Brigadier CommandDispatcher: the registered command words, run by a typed line.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.literal, command);
    }

    /** Runs a line such as "maksplayer call accept"; 0 when no registered command matches. */
    public int execute(String line, S source) {
        String[] words = line.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) node = node.children.get(words[i]);
        if (node == null || node.command == null) return 0;
        try {
            return Math.max(1, node.command.run(new CommandContext<>(source)));
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException(error.getMessage());
        }
    }
}
