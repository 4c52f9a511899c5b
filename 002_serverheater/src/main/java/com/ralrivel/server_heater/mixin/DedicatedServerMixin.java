/*
 * Gives the dedicated server a status code that other code can store and read through
 * HeaterIntHolder, and starts a heater thread once stopServer has finished. The stop command
 * writes the code with heater_receiveInt. MainMixin reads it with heater_provideInt after the
 * server thread ends, to choose the process exit code. The heater thread runs
 * ServerHeater.heaterEngine with the server's isRunning check. It is published in
 * ServerHeater.HEATER_THREAD so the main thread's notifier loop can wake it.
 */
package com.ralrivel.server_heater.mixin;

import com.mojang.datafixers.DataFixer;
import com.ralrivel.server_heater.HeaterIntHolder;
import com.ralrivel.server_heater.ServerHeater;

import java.net.Proxy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerInterface;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value= DedicatedServer.class, priority = Integer.MAX_VALUE)
@OnlyIn(Dist.DEDICATED_SERVER)
public abstract class DedicatedServerMixin extends MinecraftServer implements ServerInterface, HeaterIntHolder {

    public DedicatedServerMixin(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource, PackRepository packRepository, WorldStem worldStem, Proxy proxy, DataFixer fixerUpper, Services services, ChunkProgressListenerFactory progressListenerFactory) {
        super(serverThread, storageSource, packRepository, worldStem, proxy, fixerUpper, services, progressListenerFactory);
    }

    /**
     * -1 means no code was requested; heater_receiveInt only stores values from 0 to 255, so -1
     * stays distinct from any real code.
     */
    @SuppressWarnings("FieldMayBeFinal")
    @Unique
    int heater_intendedStatusCode = -1;

    @Override
    public void heater_receiveInt(int i){
        // Clamps the value into the valid exit status range; for example, 300 becomes 255 and -5
        // becomes 0.
        heater_intendedStatusCode = Math.max(0, Math.min(255, i));
    }

    @Override
    public int heater_provideInt() {
        return heater_intendedStatusCode;
    }

    @Inject(
            method = "stopServer()V",
            at = @At("TAIL")
    )
    private void heater$shutdownStartHeater(CallbackInfo ci){
        Thread heater = new Thread(() -> {
            try {
                ServerHeater.heaterEngine(this::isRunning);
            } catch (InterruptedException e) {
                throw new RuntimeException("An exception arose while running the server heater", e);
            }
        }, "server_heater_anti_freeze");
        // Published before the thread starts, so MainMixin's loop can notify it on each pass.
        ServerHeater.HEATER_THREAD.set(heater);
        heater.setPriority(Thread.MAX_PRIORITY);
        // Daemon, so the heater never keeps the JVM alive on its own.
        heater.setDaemon(true);
        heater.start();
    }
}
