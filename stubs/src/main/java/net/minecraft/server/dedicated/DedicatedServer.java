// Stand-in for the game server's DedicatedServer: runs console lines from standard input as commands on the server thread.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerInterface;
import net.minecraft.server.commands.StopCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DedicatedServer extends MinecraftServer implements ServerInterface {
    private final BlockingQueue<String> consoleInput = new LinkedBlockingQueue<>();

    public DedicatedServer(Thread serverThread) {
        super(serverThread, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null, null, false);
    }

    @Override
    protected void runServer() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        StopCommand.register(dispatcher);
        Thread console = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    consoleInput.add(line);
                }
            } catch (IOException e) {
                System.out.println("Exception handling console input: " + e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        System.out.println("Done! Type \"stop\" or \"stop <statusCode>\" (0 to 255) to stop the server");
        while (isRunning()) {
            try {
                String line = consoleInput.poll(100, TimeUnit.MILLISECONDS);
                if (line != null) {
                    dispatcher.execute(line, new CommandSourceStack(this));
                }
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            } catch (InterruptedException e) {
                halt(false);
            }
        }
        stopServer();
    }

    protected void stopServer() {
        System.out.println("Stopping server");
    }
}
