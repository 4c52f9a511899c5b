package com.ralrivel.server_heater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UniqueAtomicTest {
    @Test
    void firstSetWins() throws InterruptedException {
        UniqueAtomic<String> atomic=new UniqueAtomic<>();
        assertNull(atomic.get());
        atomic.set("first");
        atomic.set("second");
        Thread other=new Thread(()->atomic.set("other"));
        other.start();
        other.join();
        assertEquals("first",atomic.get());
    }
}
