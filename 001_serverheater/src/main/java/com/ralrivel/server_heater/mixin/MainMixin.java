/*
 * Hooks the server's main method twice. After the shutdown hook is registered, it blocks until the
 * server thread ends, then exits with the requested or configured code. At the end of main it runs
 * the loop that carries out the heater's queued notifies and interrupts.
 */
package com.ralrivel.server_heater.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.ralrivel.server_heater.HeaterIntHolder;
import com.ralrivel.server_heater.HeaterSettings;
import com.ralrivel.server_heater.ServerHeater;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Main.class, priority = Integer.MIN_VALUE)
@Environment(EnvType.SERVER)
public class MainMixin {
    /**
     * Joining the server thread means this runs only after the server stops. A code from /stop
     * wins: /stop 3 exits with 3. A value of -1 falls back to the configured code if normal
     * shutdowns are set to use it; otherwise main simply continues.
     */
    @Inject(method = "main", at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;addShutdownHook(Ljava/lang/Thread;)V", shift = At.Shift.AFTER))
    private static void customExitCodeSetter(final String[] args, final CallbackInfo ci, @Local final DedicatedServer server) {
        try {
            server.getRunningThread().join(); //wait server to stop
        } catch (final InterruptedException e) {
            ServerHeater.LOGGER.warn("Error in server end awaiter", e);
        }
        final var exitCode = Math.max(-1, Math.min(255, ((HeaterIntHolder)server).heater_provideInt()));
        // system current limits
        final var settings = new HeaterSettings(ServerHeater.SETTINGS_PATH);
        if (exitCode > -1)
            System.exit(exitCode); // negative exit code means normal behaviour was requested
        else if (settings.doesNormalShutdownApplyExitCode())
            System.exit(settings.getShutdownExitCode());
    }

    @Inject(method = "main", at = @At("TAIL"))
    private static void hookThreadNotifier(final String[] args, final CallbackInfo ci) {
        // Each pass clears the flag and both queues before notifying the heater thread, so a
        // heater waiting on any of them finds its condition met when it wakes. Each pass ends with
        // a wait of up to five seconds, and the loop runs until MAIN_STOP is set.
        while (!ServerHeater.MAIN_STOP.get()) {
            if (ServerHeater.ALL_NOTIFIER.get()) {
                synchronized (Thread.currentThread()) {
                    Thread.currentThread().notifyAll();
                }
                ServerHeater.ALL_NOTIFIER.set(false);
            }

            if (!ServerHeater.NOTIFY_TARGETS.isEmpty()) {
                ServerHeater.NOTIFY_TARGETS.lock();
                for (final var t : ServerHeater.NOTIFY_TARGETS)
                    synchronized (t) {
                        // notify requires holding t's monitor, and it wakes only a thread waiting
                        // on t itself.
                        t.notify();
                    }
                ServerHeater.NOTIFY_TARGETS.unlock();

                ServerHeater.NOTIFY_TARGETS.clear();
            }

            if (!ServerHeater.INTERRUPT_TARGETS.isEmpty()) {
                ServerHeater.INTERRUPT_TARGETS.lock();
                for (final var t : ServerHeater.INTERRUPT_TARGETS)
                    t.interrupt();
                ServerHeater.INTERRUPT_TARGETS.unlock();

                ServerHeater.INTERRUPT_TARGETS.clear();
            }

            final var heaterThread = ServerHeater.HEATER_THREAD.get();
            if (heaterThread != null)
                synchronized (heaterThread) {
                    heaterThread.notify();
                }

            try {
                synchronized (Thread.currentThread()) {
                    Thread.currentThread().wait(5000);
                }
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
