// Stand-in for the game server's CommandSourceStack: who runs a command.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;

    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
