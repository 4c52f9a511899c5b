/*
 * Runs a watchdog after the server is told to stop. heaterEngine, on its own thread, passes
 * through timed stages. Whenever the server reports running again and the settings allow
 * cancelling, it gives up; otherwise it wakes waiting threads, interrupts stuck ones, and finally
 * exits or halts the JVM. It never signals threads itself: it queues them in NOTIFY_TARGETS or
 * INTERRUPT_TARGETS, raises ALL_NOTIFIER, and waits on its own thread object until the notifier
 * loop in Main drains the queues, clears the flag and notifies it through HEATER_THREAD. MAIN_STOP
 * ends that loop.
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
    public static final String MOD_ID = "com/ralrivel/server_heater";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final Path SETTINGS_PATH = Path.of("config/server_heater.properties");
    public static final UniqueAtomic<Thread> HEATER_THREAD = new UniqueAtomic<>();
    public static final AtomicBoolean MAIN_STOP = new AtomicBoolean(false);
    public static final AtomicBoolean ALL_NOTIFIER = new AtomicBoolean(false);
    public static final LockableDeque<Thread> NOTIFY_TARGETS = new LockableDeque<>(true);
    public static final LockableDeque<Thread> INTERRUPT_TARGETS = new LockableDeque<>(true);

    /**
     * Counts a thread as inactive when it is waiting, timed-waiting or blocked on a monitor; NEW,
     * RUNNABLE and TERMINATED threads count as active.
     */
    public static boolean isInactive(final Thread thread) {
        return switch (thread.getState()) {
            case TIMED_WAITING, WAITING, BLOCKED -> true;

            default -> false;
        };
    }

    public static void heaterEngine(final Supplier<Boolean> isRunningSupplier) throws InterruptedException {
        ServerHeater.LOGGER.info("Initiating heater engine");
        final var settings = new HeaterSettings(SETTINGS_PATH);

        // First handshake: the flag is cleared only by the notifier loop in Main, so this confirms
        // that loop is running before any stage starts.
        ALL_NOTIFIER.set(true);
        synchronized (Thread.currentThread()) {
            while (ALL_NOTIFIER.get()) {
                Thread.currentThread().wait();
            }
        }

        try {
            // Each stage sleeps for a configured number of seconds; an interruption is only
            // logged, and the stage goes on to its check.
            Thread.sleep(Duration.ofSeconds(settings.getDefrost()).toMillis());
        } catch (final Exception e) {
            ServerHeater.LOGGER.error("Interruption on ignition", e);
        }
        // If the server reports running again and the settings allow cancelling, MAIN_STOP ends
        // the notifier loop and the heater quits without touching any thread.
        if (isRunningSupplier.get() && !settings.doesIgnoreCancel()) {
            MAIN_STOP.set(true);
            return; // server somehow keeps running, we can stop
        }

        ServerHeater.LOGGER.warn("Server freeze suspected, igniting the heater procedure");
        final var ThreadMap = Thread.getAllStackTraces();
        final var InactivesDetected = new Stack<Thread>();
        final var ActiveBaseline = new Stack<Thread>();

        // Skips this thread, already interrupted ones and, when configured, daemons. Non-daemon
        // threads that wait or block are queued for a notify and kept in InactivesDetected; every
        // other live thread, including any daemon not skipped, goes to ActiveBaseline.
        for (final var t: ThreadMap.keySet()) {
            if (t == Thread.currentThread() ||
                    settings.doesIgnoreDThreads() && t.isDaemon() ||
                    t.isInterrupted())
                continue;

            if (!t.isDaemon() && ServerHeater.isInactive(t)) {
                ServerHeater.NOTIFY_TARGETS.add(t);
                InactivesDetected.push(t);
            } else if (t.isAlive())
                ActiveBaseline.push(t);
        }

        // Waits until the loop has emptied NOTIFY_TARGETS, then does a full flag handshake so one
        // more pass of the loop completes before warmup.
        synchronized (Thread.currentThread()) {
            while (!ServerHeater.NOTIFY_TARGETS.isEmpty())
                Thread.currentThread().wait();
            ALL_NOTIFIER.set(true);
            while (ALL_NOTIFIER.get())
                Thread.currentThread().wait();
        }

        try {
            Thread.sleep(Duration.ofSeconds(settings.getWarmup()).toMillis());
        } catch (final Exception e) {
            ServerHeater.LOGGER.error("Interruption on warming up", e);
        }
        if (isRunningSupplier.get() && !settings.doesIgnoreCancel()) {
            ServerHeater.LOGGER.info("Server decided to keep running? If this shouldn't be, enable 'ignore server stop cancel' in heater settings");
            MAIN_STOP.set(true);
            return; // server somehow keeps running, we can stop
        }

        final var HeatMonitor = new Stack<Thread>();
        final var PriorityInterraptor = new Stack<Thread>();

        // Threads inactive at first get a second notify if they are still inactive; either way
        // every live one moves to HeatMonitor for the next check.
        for (final var t: InactivesDetected) {
            if (t.isInterrupted()) continue;

            if (ServerHeater.isInactive(t)) {
                ServerHeater.NOTIFY_TARGETS.add(t);
                HeatMonitor.push(t);
            }
            else if (t.isAlive())
                HeatMonitor.push(t);

        }

        synchronized (Thread.currentThread()) {
            while (!ServerHeater.NOTIFY_TARGETS.isEmpty())
                Thread.currentThread().wait();
        }

        InactivesDetected.clear();

        // Threads that were active at first but now wait or block are interrupted if checkAccess
        // allows it; a SecurityException sends them to PriorityInterraptor for one more attempt
        // later.
        for (final var t: ActiveBaseline) {
            if (t.isInterrupted()) continue;

            if (ServerHeater.isInactive(t)) {
                try {
                    t.checkAccess();
                    ServerHeater.INTERRUPT_TARGETS.add(t);
                    HeatMonitor.push(t);
                } catch (final SecurityException e) {
                    ServerHeater.LOGGER.warn("Unable to interrupt thread {}, staged for the flames", t.getName(), e);
                    PriorityInterraptor.push(t);
                }
            } else if (t.isAlive())
                HeatMonitor.push(t);
        }

        ActiveBaseline.clear();

        ALL_NOTIFIER.set(true);
        synchronized (Thread.currentThread()) {
            // The wait ends as soon as the loop has either cleared the flag or drained the
            // interrupt queue.
            while (ALL_NOTIFIER.get() && !ServerHeater.INTERRUPT_TARGETS.isEmpty())
                Thread.currentThread().wait();
        }

        try {
            Thread.sleep(Duration.ofSeconds(settings.getFiring()).toMillis());
        } catch (final Exception e) {
            ServerHeater.LOGGER.error("Interruption on firing up", e);
        }
        if (isRunningSupplier.get() && !settings.doesIgnoreCancel()) {
            ServerHeater.LOGGER.info("Server decided to keep running? If this shouldn't be, enable 'ignore server stop cancel' in heater settings");
            MAIN_STOP.set(true);
            return; // server somehow keeps running, we can stop
        }

        final var VeryHotMonitor = new Stack<Thread>();

        // Retries the interrupt for threads refused earlier; whether or not it succeeds, each one
        // still alive is watched in VeryHotMonitor.
        for (final var t: PriorityInterraptor) {
            try {
                t.checkAccess();
                ServerHeater.INTERRUPT_TARGETS.add(t);
            } catch (final Exception e) {
                ServerHeater.LOGGER.warn("Thread {} is proving persistingly cold", t.getName(), e);
            }
            if (t.isAlive())
                VeryHotMonitor.push(t);
        }
        synchronized (Thread.currentThread()) {
            while (!ServerHeater.INTERRUPT_TARGETS.isEmpty())
                Thread.currentThread().wait();
        }
        PriorityInterraptor.clear();

        // HeatMonitor threads still waiting or blocked after firing are watched in VeryHotMonitor
        // and interrupted where access is granted.
        for (final var t: HeatMonitor) {
            if (t.isInterrupted()) continue;

            if (ServerHeater.isInactive(t)) {
                VeryHotMonitor.push(t);
                try {
                    t.checkAccess();
                    ServerHeater.INTERRUPT_TARGETS.add(t);
                } catch (final Exception e) {
                    ServerHeater.LOGGER.warn("Thread {} appears covered in frost", t.getName(), e);
                }
            }
        }

        HeatMonitor.clear();

        synchronized (Thread.currentThread()) {
            while (!ServerHeater.INTERRUPT_TARGETS.isEmpty())
                Thread.currentThread().wait();
        }

        try {
            Thread.sleep(Duration.ofSeconds(settings.getBlasting()).toMillis());
        } catch (final Exception e) {
            ServerHeater.LOGGER.error("Short-wiring the blasters", e);
        }
        // After blasting, one watched thread still alive is enough to exit at once with code 70,
        // skipping the explode stage and the configured exit code.
        for (final var t : VeryHotMonitor)
            if (t.isAlive()) {
                ServerHeater.LOGGER.warn("Great colds require great fire");
                MAIN_STOP.set(true);
                System.exit(70);
            }

        VeryHotMonitor.clear();

        try {
            Thread.sleep(Duration.ofSeconds(settings.getExplode()).toMillis());
        } catch (final Exception e) {
            ServerHeater.LOGGER.error("I don't know what to say anymore. Let's just make it blow.");
        }

        ServerHeater.LOGGER.warn("Let's set it ablaze, and blast cold to oblivion");

        // The configured code is used here even when /stop was given a status code; that code is
        // applied only in Main.
        final var exitCode = settings.getShutdownExitCode();
        /*
        System.exit() runs the shutdown hooks, which may block the exit;
        the timer halts the runtime if the exit has not completed after 10 seconds.
         */
        try {
            final var personalExitHaltTimer = new Timer();
            personalExitHaltTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Runtime.getRuntime().halt(exitCode);
                }
            }, 10000L);

            System.exit(exitCode);
        } catch (final Exception e) {
            MAIN_STOP.set(true);
            Runtime.getRuntime().halt(exitCode);
        }

        // Reached only when neither exit call ended the JVM; after five seconds the heater logs
        // the failure and sets MAIN_STOP so the notifier loop ends.
        try {
            Thread.sleep(5000);
        } catch (final Exception e) {
            // uh oh, guess we're about to force the server to go think for a bit.
        }

        ServerHeater.LOGGER.error("Server interruption seems to be prevented by your configuration or some third party agent. Please review your security controller to avoid it stopping the server from being stopped, or if some other mod would be preventing it from stopping it.");
        ServerHeater.LOGGER.info("We now recommend that you forcefully kill the server process.");
        MAIN_STOP.set(true);
    }
}
