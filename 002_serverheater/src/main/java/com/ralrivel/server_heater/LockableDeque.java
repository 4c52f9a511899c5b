/*
 * Extends ArrayDeque so that, while locked, the overridden mutators do nothing: adds drop the
 * element or return false, polls return null, removals return false and iterator remove is
 * ignored. The lock is one boolean that lock and unlock flip. When an owner thread is recorded at
 * construction, calls to lock or unlock from any other thread return silently. The lock is checked
 * inside each overridden method, so a new mutating override needs the same check.
 */
package com.ralrivel.server_heater;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Deque collection that allows to disable modifications when needed.
 * @param <T> The type contained in the Deque
 */
public class LockableDeque<T> extends ArrayDeque<T> {
    /**
     * Set only by lock and unlock, and read by each guarded method.
     */
    private boolean _lock;
    /**
     * Holds the creating thread only when enforcement was requested; while it is null, any thread
     * may lock or unlock.
     */
    private final UniqueAtomic<Thread> _owner=new UniqueAtomic<>();

    /**
     * Creates a new LockableDeque
     * @param enforceOwnerThread if set to true, then only the creator Thread can lock/unlock the deque
     */
    public LockableDeque(boolean enforceOwnerThread) {
        super();
        if(enforceOwnerThread) {
            _owner.set(Thread.currentThread());
        }
    }

    /**
     * Lock or appeal the lock request
     */
    public void lock(){
        // A non-owner call returns without error, so callers cannot tell whether the lock changed.
        if(_owner.get()!=null && Thread.currentThread()!=_owner.get())
            return;
        _lock=true;
    }

    /**
     * Unlock or appeal the unlock request
     */
    public void unlock(){
        if(_owner.get()!=null && Thread.currentThread()!=_owner.get())
            return;
        _lock=false;
    }

    @Override
    public boolean add(@NotNull T t) {
        // Returns false instead of throwing, and the element is discarded rather than queued.
        if(_lock) return false;
        return super.add(t);
    }

    @Override
    public void addFirst(@NotNull T t) {
        if(_lock) return;
        super.addFirst(t);
    }

    @Override
    public void addLast(@NotNull T t) {
        if(_lock) return;
        super.addLast(t);
    }

    @Override
    public T pollFirst() {
        // The null returned while locked looks the same as the result for an empty deque.
        if(_lock) return null;
        return super.pollFirst();
    }

    @Override
    public T pollLast() {
        if(_lock) return null;
        return super.pollLast();
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        if(_lock) return false;
        return super.removeFirstOccurrence(o);
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        if(_lock) return false;
        return super.removeLastOccurrence(o);
    }

    /**
     * Wraps the inherited iterators so traversal works as usual while removal through the iterator
     * obeys the lock.
     */
    private class LockableDeqIterator implements Iterator<T>{
        private final Iterator<T> ref;
        private LockableDeqIterator(Iterator<T> ref){
            this.ref=ref;
        }
        @Override
        public boolean hasNext() {
            return ref.hasNext();
        }

        @Override
        public T next() {
            return ref.next();
        }
        @Override
        public void remove(){
            if(_lock) return;
            ref.remove();
        }
    }
    @NotNull
    @Override
    public Iterator<T> iterator() {
        return new LockableDeqIterator(super.iterator());
    }

    @NotNull
    @Override
    public Iterator<T> descendingIterator() {
        return new LockableDeqIterator(super.descendingIterator());
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        if(_lock) return false;
        return super.removeIf(filter);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if(_lock) return false;
        return super.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        if (_lock) return false;
        return super.retainAll(c);
    }

    @Override
    public void clear() {
        if(_lock) return;
        super.clear();
    }
}
