// Stand-in for the game server's entry point: starts the dedicated server and registers its shutdown hook.
package net.minecraft.server;

import net.minecraft.server.dedicated.DedicatedServer;

public class Main {
    public static void main(String[] args) {
        DedicatedServer dedicatedServer = MinecraftServer.spin(DedicatedServer::new);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> dedicatedServer.halt(true), "Server Shutdown Thread"));
    }
}
