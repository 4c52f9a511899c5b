package com.ralrivel.server_heater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server in a child JVM through the loader stand-in, with this module's mod classes, and
 * types at its console. The 001 module runs these tests against its own classes.
 */
class ServerLaunchTest {
    private static final String SHORT_DELAYS="delay_1=1\ndelay_2=1\ndelay_3=1\ndelay_4=1\ndelay_5=1\n";

    @TempDir
    Path serverDir;

    private Process start(String mainClass,String... args) throws IOException {
        ProcessBuilder builder=new ProcessBuilder(Path.of(System.getProperty("java.home"),"bin","java").toString(),
                "-cp",System.getProperty("java.class.path"),mainClass);
        builder.command().addAll(List.of(args));
        builder.command().add("server_heater.mixins.json");
        return builder.directory(serverDir.toFile()).redirectErrorStream(true)
                .redirectOutput(serverDir.resolve("console.log").toFile()).start();
    }

    private static void type(Process server,String line) throws IOException {
        Writer console=server.outputWriter();
        console.write(line+"\n");
        console.flush();
    }

    private int exitCode(Process server) throws Exception {
        if(!server.waitFor(120,TimeUnit.SECONDS)){
            server.destroyForcibly();
            fail("server still running:\n"+console());
        }
        return server.exitValue();
    }

    private String console() {
        try {
            return Files.readString(serverDir.resolve("console.log"));
        }
        catch(IOException e) {
            return e.toString();
        }
    }

    private void settings(String text) throws IOException {
        Files.createDirectories(serverDir.resolve("config"));
        Files.writeString(serverDir.resolve("config/server_heater.properties"),text);
    }

    @Test
    void stopWithStatusCodeExitsWithIt() throws Exception {
        Process server=start("stubs.loader.Launcher");
        type(server,"stop 7");
        assertEquals(7,exitCode(server),this::console);
    }

    @Test
    void badStatusCodesRefused() throws Exception {
        Process server=start("stubs.loader.Launcher");
        type(server,"stop x");
        type(server,"stop 300");
        long end=System.currentTimeMillis()+60000;
        while(!console().contains("Integer must not be more than 255, found 300")){
            assertTrue(System.currentTimeMillis()<end,this::console);
            Thread.sleep(100);
        }
        assertTrue(server.isAlive());
        assertTrue(console().contains("Expected integer, found x"),this::console);
        type(server,"stop 0");
        assertEquals(0,exitCode(server),this::console);
    }

    @Test
    void normalExitCodeApplied() throws Exception {
        settings("shutdown_code_applied_on_normal_exit=true\nshutdown_custom_exit_code=42\n");
        Process server=start("stubs.loader.Launcher");
        type(server,"stop");
        assertEquals(42,exitCode(server),this::console);
    }

    @Test
    void heaterEndsSleepingThreadWith70() throws Exception {
        settings(SHORT_DELAYS);
        Process server=start(ColdThreadEntry.class.getName(),"sleeping");
        type(server,"stop");
        assertEquals(70,exitCode(server),this::console);
        assertTrue(console().contains("Great colds require great fire"),this::console);
    }

    @Test
    void heaterExplodesBusyThreadWithCustomCode() throws Exception {
        settings(SHORT_DELAYS+"shutdown_custom_exit_code=42\n");
        Process server=start(ColdThreadEntry.class.getName(),"busy");
        type(server,"stop");
        assertEquals(42,exitCode(server),this::console);
        assertTrue(console().contains("Let's set it ablaze"),this::console);
    }
}
