// Stand-in for the game server's MinecraftServer: the server thread and its running state, no game logic.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;

import java.net.Proxy;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public abstract class MinecraftServer {
    private final Thread serverThread;
    private volatile boolean running = true;

    public MinecraftServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource, PackRepository packRepository, WorldStem worldStem, Proxy proxy, DataFixer fixerUpper, Services services, ChunkProgressListenerFactory progressListenerFactory) {
        this.serverThread = serverThread;
    }

    public MinecraftServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource, PackRepository packRepository, WorldStem worldStem, Optional<GameRules> initialGameRules, Proxy proxy, DataFixer fixerUpper, Services services, LevelLoadListener levelLoadListener, boolean propagatesToCrash) {
        this.serverThread = serverThread;
    }

    /**
     * Creates the server on a new server thread and starts that thread.
     */
    public static <S extends MinecraftServer> S spin(Function<Thread, S> factory) {
        AtomicReference<S> server = new AtomicReference<>();
        Thread thread = new Thread(() -> server.get().runServer(), "Server thread");
        server.set(factory.apply(thread));
        thread.start();
        return server.get();
    }

    protected abstract void runServer();

    public boolean isRunning() {
        return running;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    /**
     * Asks the server thread to leave its loop; with waitForServer, waits until it has ended.
     */
    public void halt(boolean waitForServer) {
        running = false;
        if (waitForServer) {
            try {
                serverThread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
