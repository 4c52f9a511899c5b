package com.ralrivel.server_heater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class LockableDequeTest {
    @Test
    void lockedMutatorsChangeNothing() {
        LockableDeque<String> deque=new LockableDeque<>(false);
        deque.add("a");
        deque.add("b");
        deque.lock();
        assertFalse(deque.add("c"));
        deque.addFirst("c");
        assertNull(deque.poll());
        assertNull(deque.pollLast());
        assertFalse(deque.remove("a"));
        assertFalse(deque.removeIf(s->true));
        deque.clear();
        Iterator<String> iterator=deque.iterator();
        iterator.next();
        iterator.remove();
        assertEquals(List.of("a","b"),List.copyOf(deque));

        deque.unlock();
        deque.addFirst("c");
        assertEquals("c",deque.poll());
        assertEquals("b",deque.pollLast());
        deque.clear();
        assertEquals(0,deque.size());
    }

    @Test
    void onlyOwnerLocks() throws InterruptedException {
        LockableDeque<String> deque=new LockableDeque<>(true);
        Thread other=new Thread(deque::lock);
        other.start();
        other.join();
        deque.add("a");
        assertEquals(1,deque.size());
        deque.lock();
        deque.add("b");
        assertEquals(1,deque.size());
    }
}
