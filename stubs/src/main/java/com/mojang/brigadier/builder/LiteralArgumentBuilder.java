// Stand-in for Mojang's Brigadier LiteralArgumentBuilder: a command word, its sub-commands and its action.
package com.mojang.brigadier.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {
    public final String literal;
    public final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    public Command<S> command;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    /**
     * A second child with the same word replaces the first, where Brigadier merges the two.
     */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.put(child.literal, child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }
}
