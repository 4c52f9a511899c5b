// Stand-in for the game server's Commands: the node builders.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public static RequiredArgumentBuilder<CommandSourceStack> argument(String name, IntegerArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }
}
