/*
 * Runs a staged forced shutdown on the calling thread. heaterEngine sleeps through the delays from
 * HeaterSettings, and after each stage asks the supplier whether the server still runs; if it does
 * and cancellation is not ignored, it sets MAIN_STOP and returns. Otherwise it sorts the other
 * live threads, posts them to NOTIFY_TARGETS or INTERRUPT_TARGETS, raises ALL_NOTIFIER, and waits
 * on its own monitor until the deques drain or the flag clears. Any of these waits ends only when
 * another thread does that work and calls notify on the heater thread. If watched threads survive
 * the last stages, it calls System.exit, with a timed halt as backup.
 */
package com.ralrivel.server_heater;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerHeater {
    public static final String MOD_ID = "server_heater";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Relative, so it resolves under the working directory and passes the HeaterSettings path
     * check.
     */
    public static final Path SETTINGS_PATH=Path.of("config/"+MOD_ID+".properties");
    public static final UniqueAtomic<Thread> HEATER_THREAD=new UniqueAtomic<>();
    /**
     * Set before every return and before each exit or halt attempt, so it marks that the engine
     * has finished.
     */
    public static final AtomicBoolean MAIN_STOP=new AtomicBoolean(false);
    /**
     * The engine sets it to true and then waits for it to become false.
     */
    public static final AtomicBoolean ALL_NOTIFIER=new AtomicBoolean();
    /**
     * With enforcement on, the owner is whichever thread initializes ServerHeater, so only that
     * thread can lock these deques.
     */
    public static final LockableDeque<Thread> NOTIFY_TARGETS=new LockableDeque<>(true);
    public static final LockableDeque<Thread> INTERRUPT_TARGETS=new LockableDeque<>(true);
    /**
     * NEW, RUNNABLE and TERMINATED count as active; only parked or blocked threads count as
     * inactive.
     */
    public static boolean isInactive(Thread thread){
        return switch(thread.getState()){
            case BLOCKED, WAITING, TIMED_WAITING -> true;
            default->false;
        };
    }

    public static void heaterEngine(Supplier<Boolean> isRunningSupplier) throws InterruptedException {
        LOGGER.info("Initiating heater engine");
        // A fresh read of the file at engine start, so edits made before this call take effect.
        HeaterSettings settings=new HeaterSettings(SETTINGS_PATH);
        ALL_NOTIFIER.set(true);
        // wait requires the monitor of the thread being waited on, and the loop re-checks the flag
        // after each spurious wakeup.
        synchronized(Thread.currentThread()){
            while(ALL_NOTIFIER.get()){
                Thread.currentThread().wait();
            }
        }
        try{
            //noinspection BusyWait
            Thread.sleep(Duration.ofSeconds(settings.getDefrost()).toMillis());
        }
        catch(Exception ex){
            LOGGER.error("Interruption on ignition",ex);
        }


        if(isRunningSupplier.get() && !settings.doesIgnoreCancel()){
            MAIN_STOP.set(true);
            return;
        }

        LOGGER.warn("Server freeze suspected, igniting the heater procedure");

        // A snapshot; threads started after this point are never targeted.
        Map<Thread, StackTraceElement[]> stackTraces= Thread.getAllStackTraces();
        Stack<Thread> inactiveStack=new Stack<>();
        Stack<Thread> workingStack=new Stack<>();
        for(Thread t : stackTraces.keySet()) {
            // Skips the heater itself, daemon threads when they are ignored, and threads that are
            // already interrupted.
            if (t==Thread.currentThread() || (settings.doesIgnoreDThreads() && t.isDaemon()) || t.isInterrupted()) continue;
            // Only parked non-daemon threads are posted for notification; alive running threads,
            // and inactive daemons when daemons are not ignored, go to workingStack.
            if (!t.isDaemon() && isInactive(t)) {
                NOTIFY_TARGETS.add(t);
                inactiveStack.push(t);
            } else if (t.isAlive()) {
                workingStack.push(t);
            }
        }


        // Two handshakes: first until NOTIFY_TARGETS is drained, then until ALL_NOTIFIER is
        // cleared.
        synchronized(Thread.currentThread()){
            while(!NOTIFY_TARGETS.isEmpty()) Thread.currentThread().wait();
            ALL_NOTIFIER.set(true);
            while(ALL_NOTIFIER.get()) Thread.currentThread().wait();
        }


        try{
            //noinspection BusyWait
            Thread.sleep(Duration.ofSeconds(settings.getWarmup()).toMillis());
        }catch(Exception ex){
            LOGGER.error("Interruption on warming up",ex);
        }

        if(isRunningSupplier.get() && !settings.doesIgnoreCancel()){
            LOGGER.info("Server decided to keep running? If this shouldn't be, enable 'ignore server stop cancel' in heater settings");
            MAIN_STOP.set(true);
            return;
        }


        // Transfer zone (reform notify_targets)

        Stack<Thread> targets=new Stack<>();
        Stack<Thread> primed=new Stack<>();

        // Previously parked threads are re-checked: still-parked ones are notified again,
        // now-running ones are kept, and dead ones are dropped; all kept threads become targets.
        for(Thread t : inactiveStack) {
            if(t.isInterrupted()) continue;
            if (isInactive(t)) {
                NOTIFY_TARGETS.add(t);
                targets.push(t);
            } else if (t.isAlive()) {
                targets.push(t);
            }
        }

        synchronized(Thread.currentThread()){
            while(!NOTIFY_TARGETS.isEmpty()) Thread.currentThread().wait();
        }

        inactiveStack.clear();

        // Formerly running threads that are now parked are queued for interruption when
        // checkAccess allows; a SecurityException moves them to primed instead.
        for(Thread t : workingStack) {
            if(t.isInterrupted()) continue;
            if (isInactive(t)) {
                try{
                    t.checkAccess();
                    INTERRUPT_TARGETS.add(t);
                    targets.push(t);
                }
                catch(SecurityException ex){
                    LOGGER.warn("Unable to interrupt thread {}, staged for the flames",t.getName(),ex);
                    primed.push(t);
                }
            } else if (t.isAlive()) {
                targets.push(t);
            }
        }
        workingStack.clear();
        ALL_NOTIFIER.set(true);
        // Either clearing the flag or draining the deque ends this wait.
        synchronized(Thread.currentThread()){
            while(ALL_NOTIFIER.get() && !INTERRUPT_TARGETS.isEmpty()) Thread.currentThread().wait();
        }


        // Conclude first round
        try{
            //noinspection BusyWait
            Thread.sleep(Duration.ofSeconds(settings.getFiring()).toMillis());
        }
        catch(Exception ex){
            LOGGER.error("Interruption on firing up",ex);
        }

        if(isRunningSupplier.get() && !settings.doesIgnoreCancel()){
            LOGGER.info("Server decided to keep running? If this shouldn't be, enable 'ignore server stop cancel' in heater settings");
            MAIN_STOP.set(true);
            return;
        }


        // Holds the threads whose survival after the blasting delay triggers System.exit(70).
        Stack<Thread> lastFuse=new Stack<>();


        // Append targets from primed group
        for(Thread t : primed){
            try{
                t.checkAccess();
                INTERRUPT_TARGETS.add(t);
            }
            catch(Exception ex) {
                LOGGER.warn("Thread {} is proving persistingly cold",t.getName(), ex);
            }
            if(t.isAlive()){
                lastFuse.push(t);
            }
        }
        synchronized(Thread.currentThread()){
            while(!INTERRUPT_TARGETS.isEmpty()) Thread.currentThread().wait();
        }
        primed.clear();

        for(Thread t : targets){
            // Only targets that are still parked and not interrupted enter lastFuse, so running
            // targets are left alone here.
            if(t.isInterrupted() || !isInactive(t)) continue;
            lastFuse.push(t);
            try{
                t.checkAccess();
                INTERRUPT_TARGETS.add(t);
            }
            catch(Exception ex){
                LOGGER.warn("Thread {} appears covered in frost",t.getName(),ex);
            }
        }
        targets.clear();


        synchronized(Thread.currentThread()){
            while(!INTERRUPT_TARGETS.isEmpty()) Thread.currentThread().wait();
        }
        try{
            //noinspection BusyWait
            Thread.sleep(Duration.ofSeconds(settings.getBlasting()).toMillis());
        }
        catch(Exception ex){
            LOGGER.error("Short-wiring the blasters",ex);
        }

        // The first surviving thread triggers the exit; System.exit normally does not return, so
        // the loop rarely continues.
        for(Thread t : lastFuse){
            if(t.isAlive()){
                LOGGER.warn("Great colds require great fire");
                MAIN_STOP.set(true);
                System.exit(70);
            }
        }
        lastFuse.clear();


        // What we didn't stop now reaches the Sun

        try{
            //noinspection BusyWait
            Thread.sleep(Duration.ofSeconds(settings.getExplode()).toMillis());
        }

        catch(Exception ex){
            LOGGER.error("I don't know what to say anymore. Let's just make it blow.");
        }

        LOGGER.warn("Let's set it ablaze, and blast cold to oblivion");

        // Read before the timer is scheduled so that System.exit and the delayed halt use the same
        // code, already clamped to 0..255.
        int exitCode=settings.getShutdownExitCode();
        try{
            // new Timer() uses a non-daemon thread, so if System.exit stalls in shutdown hooks,
            // the halt still fires after 10 s and skips the remaining hooks.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Runtime.getRuntime().halt(exitCode);
                }
            }, 10000L);
            System.exit(exitCode);
        }
        catch(Exception ex){
            MAIN_STOP.set(true);
            Runtime.getRuntime().halt(exitCode);
        }

        // Reached only if neither exit nor halt ended the process; it waits 5 s before logging
        // advice.
        try{
            Thread.sleep(5000);
        }
        catch(Exception ignored){}
        LOGGER.error("Server interruption seems to be prevented by your configuration or some third party agent. Please review your security controller to avoid it stopping the server from being stopped, or if some other mod would be preventing it from stopping it.");
        LOGGER.info("We now recommend that you forcefully kill the server process.");
        MAIN_STOP.set(true);
    }

}
