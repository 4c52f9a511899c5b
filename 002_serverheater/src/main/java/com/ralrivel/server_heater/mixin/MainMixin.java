/*
 * Hooks the dedicated server's main method at three points. At entry it logs the current thread,
 * so ServerHeater is set up on main. After the shutdown hook is registered, it blocks until the
 * server thread ends, then exits the JVM with a requested or configured status code. At the end of
 * main, it keeps the main thread alive as a notifier loop that wakes or interrupts the threads
 * listed in ServerHeater's shared state until MAIN_STOP is set.
 */
package com.ralrivel.server_heater.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.ralrivel.server_heater.HeaterIntHolder;
import com.ralrivel.server_heater.HeaterSettings;
import com.ralrivel.server_heater.ServerHeater;

import net.minecraft.server.Main;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Main.class, priority = Integer.MIN_VALUE)
@OnlyIn(Dist.DEDICATED_SERVER)
public class MainMixin {
    @Inject(
            method = "main([Ljava/lang/String;)V",
            at = @At(value = "HEAD")
    )
    private static void mainThreadMemoizer(String[] args, CallbackInfo ci){
        // Initialises ServerHeater on main, so its deques take main as their owner.
        ServerHeater.LOGGER.debug("Main thread memoized: {}", Thread.currentThread().getName());
    }

    @Inject(
            method = "main([Ljava/lang/String;)V",
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/Runtime;addShutdownHook(Ljava/lang/Thread;)V",
                    shift = At.Shift.AFTER)
    )
    private static void customExitCodeSetter(String[] strings, CallbackInfo ci, @Local DedicatedServer dedicatedServer){
        try {
            // Blocks main until the server thread finishes, so any status code set by the stop
            // command is already stored when it is read below.
            dedicatedServer.getRunningThread().join();
        } catch (InterruptedException e) {
            ServerHeater.LOGGER.warn("Error in server end awaiter", e);
        }
        // The clamp keeps -1 as the unset marker: an unset holder gives -1 and falls through to
        // the settings, while a stored 42 exits with 42.
        int exitCode = Math.max(-1, Math.min(255, ((HeaterIntHolder)dedicatedServer).heater_provideInt()));
        HeaterSettings settings = new HeaterSettings(ServerHeater.SETTINGS_PATH);
        if(exitCode >  -1){
            System.exit(exitCode);
        }else if(settings.doesNormalShutdownApplyExitCode()){
            System.exit(settings.getShutdownExitCode());
        }
    }

    @Inject(
            method = "main([Ljava/lang/String;)V",
            at = @At(value = "TAIL")
    )
    private static void hookThreadNotifier(String[] strings, CallbackInfo ci){
        while(!ServerHeater.MAIN_STOP.get()){
            if(ServerHeater.ALL_NOTIFIER.get()){
                // notifyAll requires holding the monitor of the thread object; without it the call
                // throws IllegalMonitorStateException.
                synchronized(Thread.currentThread()){
                    Thread.currentThread().notifyAll();
                }
                ServerHeater.ALL_NOTIFIER.set(false);
            }
            // Each listed thread is notified, and the list is emptied afterwards so the next pass
            // does not notify it again.
            if(!ServerHeater.NOTIFY_TARGETS.isEmpty()){
                ServerHeater.NOTIFY_TARGETS.lock();
                for(Thread t: ServerHeater.NOTIFY_TARGETS){
                    synchronized(t){
                        t.notify();
                    }
                }
                ServerHeater.NOTIFY_TARGETS.unlock();
                ServerHeater.NOTIFY_TARGETS.clear();
            }
            if(!ServerHeater.INTERRUPT_TARGETS.isEmpty()){
                ServerHeater.INTERRUPT_TARGETS.lock();
                for(Thread t: ServerHeater.INTERRUPT_TARGETS){
                    t.interrupt();
                }
                ServerHeater.INTERRUPT_TARGETS.unlock();
                ServerHeater.INTERRUPT_TARGETS.clear();
            }
            Thread heaterThread = ServerHeater.HEATER_THREAD.get();
            if(heaterThread != null){
                synchronized(heaterThread){
                    heaterThread.notify();
                }
            }

            // Waits at most 5 seconds, so the flags are rechecked even if nothing notifies main;
            // an interrupt ends the loop with a RuntimeException.
            try {
                synchronized(Thread.currentThread()){
                    Thread.currentThread().wait(5000);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
