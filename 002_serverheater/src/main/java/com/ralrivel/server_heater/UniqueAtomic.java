package com.ralrivel.server_heater;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holder of a value that is set once, safe between threads.
 * @param <T> The type held
 */
public class UniqueAtomic<T> {
    private final AtomicReference<T> value=new AtomicReference<>();

    /**
     * Sets the value, unless one was set before: the first set wins, a later one leaves it as it is.
     * @param value the value to hold
     */
    public void set(T value){
        this.value.compareAndSet(null,value);
    }

    /**
     * Accessor for the value
     * @return the value held, or null until set
     */
    public T get(){
        return value.get();
    }
}
