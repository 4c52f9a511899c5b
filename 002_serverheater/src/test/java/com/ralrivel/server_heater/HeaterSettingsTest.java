package com.ralrivel.server_heater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the build's scratch working directory, since settings must stay inside it.
 */
class HeaterSettingsTest {
    private static final Path PATH=Path.of("heater_settings_test.properties");

    @BeforeEach
    void removeFile() throws IOException {
        Files.deleteIfExists(PATH);
    }

    @Test
    void missingFileWrittenWithDefaults() throws IOException {
        HeaterSettings settings=new HeaterSettings(PATH);
        assertEquals(120,settings.getDefrost());
        String text=Files.readString(PATH);
        assertTrue(text.startsWith("# This file holds the Server Heater mod settings."));
        assertTrue(text.contains("\ndelay_1=120\n"));
        assertTrue(text.contains("\nshutdown_code_applied_on_normal_exit=false\n"));
    }

    @Test
    void outOfRangeValuesClampedAndRewritten() throws IOException {
        Files.writeString(PATH,"delay_1=0\ndelay_2=900\nshutdown_custom_exit_code=-3\n");
        HeaterSettings settings=new HeaterSettings(PATH);
        assertEquals(1,settings.getDefrost());
        assertEquals(600,settings.getWarmup());
        assertEquals(0,settings.getShutdownExitCode());
        String text=Files.readString(PATH);
        assertTrue(text.contains("\ndelay_1=1\ndelay_2=600\n"));
        assertTrue(text.contains("\nshutdown_custom_exit_code=0\n"));
    }

    @Test
    void badValuesIgnoredDuplicatesKeepLast() throws IOException {
        Files.writeString(PATH,"# header\n\nignore_daemon_threads=yes\ndelay_3=abc\nnot an entry\ndelay_4=7\ndelay_4=9\nignore_server_stop_cancel= TRUE \n");
        PrintStream err=System.err;
        ByteArrayOutputStream log=new ByteArrayOutputStream();
        System.setErr(new PrintStream(log,true));
        HeaterSettings settings;
        try {
            settings=new HeaterSettings(PATH);
        }
        finally {
            System.setErr(err);
        }
        assertTrue(settings.doesIgnoreDThreads());
        assertEquals(30,settings.getFiring());
        assertEquals(9,settings.getBlasting());
        assertTrue(settings.doesIgnoreCancel());
        assertTrue(log.toString().contains("Invalid heater setting entry on line 5: not an entry"),log.toString());
    }

    @Test
    void concurrentReadsSeeTheFile() throws Exception {
        Files.writeString(PATH,"delay_1=5\n");
        Callable<HeaterSettings> read=()->new HeaterSettings(PATH);
        ExecutorService pool=Executors.newFixedThreadPool(2);
        try {
            for(int i=0;i<100;i++){
                for(Future<HeaterSettings> settings:pool.invokeAll(List.of(read,read))){
                    assertEquals(5,settings.get().getDefrost());
                }
            }
        }
        finally {
            pool.shutdown();
        }
    }

    @Test
    void pathOutsideServerDirectoryRefused() {
        Path outside=Path.of("").toAbsolutePath().getParent().resolve("outside.properties");
        assertThrows(UnsupportedOperationException.class,()->new HeaterSettings(outside));
        assertFalse(Files.exists(outside));
    }
}
