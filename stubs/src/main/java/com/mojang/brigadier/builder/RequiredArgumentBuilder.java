// Replacement for Brigadier's RequiredArgumentBuilder: a node parsing a named integer argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final IntegerArgumentType type;

    public RequiredArgumentBuilder(String name, IntegerArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean accepts(String token, Map<String, Object> values) throws CommandSyntaxException {
        values.put(name, type.parse(token));
        return true;
    }
}
