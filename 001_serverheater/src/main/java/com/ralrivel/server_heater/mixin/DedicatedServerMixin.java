/*
 * Starts the heater thread when the dedicated server finishes stopServer, and stores the status
 * code chosen by /stop so Main can use it as the process exit code.
 */
package com.ralrivel.server_heater.mixin;

import com.mojang.datafixers.DataFixer;
import com.ralrivel.server_heater.HeaterIntHolder;
import com.ralrivel.server_heater.ServerHeater;

import java.net.Proxy;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerInterface;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.SERVER)
@Mixin(value = DedicatedServer.class, priority = Integer.MAX_VALUE)
public abstract class DedicatedServerMixin extends MinecraftServer implements ServerInterface, HeaterIntHolder {
    /**
     * See {@link HeaterIntHolder}.
     */
    @Unique int heater_intendedStatusCode = -1;


    /**
     * Forwards every argument to the MinecraftServer constructor, which the abstract mixin class
     * needs in order to extend it.
     */
    public DedicatedServerMixin(final Thread serverThread, final LevelStorageSource.LevelStorageAccess storageSource, final PackRepository packRepository, final WorldStem worldStem, final Optional<GameRules> initialGameRules, final Proxy proxy, final DataFixer fixerUpper, final Services services, final LevelLoadListener levelLoadListener, final boolean propagatesToCrash) {
        super(serverThread, storageSource, packRepository, worldStem, initialGameRules, proxy, fixerUpper, services, levelLoadListener, propagatesToCrash);
    }

    /**
     * Runs at the end of stopServer. The new thread is a daemon, so it never keeps the JVM alive
     * by itself; it gets maximum priority and is put in HEATER_THREAD before start so the notifier
     * loop can wake it.
     */
    @Inject(method = "stopServer", at = @At("TAIL"))
    private void heater$shutdownStartHeater(final CallbackInfo ci) {
        final var heater = new Thread(() -> {
            try {
                ServerHeater.heaterEngine(this::isRunning);
            } catch (final InterruptedException e) {
                // An interrupt of the heater escapes as an unchecked exception, ending the thread.
                throw new RuntimeException("An exception arose while running the server heater", e);
            }
        }, "server_heater_anti_freeze");
        ServerHeater.HEATER_THREAD.set(heater);

        heater.setPriority(Thread.MAX_PRIORITY);
        heater.setDaemon(true);
        heater.start();
    }

    @Override
    public void heater_receiveInt(final int i) {
        // Once set, the code stays between 0 and 255, so the initial -1, meaning no code
        // requested, can't come back; for example, 300 becomes 255 and -5 becomes 0.
        this.heater_intendedStatusCode = Math.max(0, Math.min(255, i)); // clamped to the exit code range
    }

    @Override
    public int heater_provideInt() {
        return this.heater_intendedStatusCode;
    }
}
