package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A List filled by one producer thread while others read it. Readers block until the item they
 * ask for has been added or the producer has added its last item. Until then size() reports the
 * expected size given at creation; once complete, the number of items actually added.
 */
public class BlockingIteratorList<T> extends AbstractList<T> {

    private final ArrayList<T> _items;
    private final int _expectedSize;
    /**
     * Set once by the final add and never cleared.
     */
    private boolean _complete;

    public BlockingIteratorList(int expectedSize) {
        _expectedSize = expectedSize;
        // A negative expected size would make the capacity throw, so it is clamped to 0.
        _items = new ArrayList<T>(Math.max(expectedSize, 0));
    }

    /**
     * Adds an item; last marks it as the final one and wakes every waiting reader.
     */
    public synchronized void add(T item, boolean last) {
        if (_complete) {
            throw new IllegalStateException("The list is already complete");
        }
        _items.add(item);
        // Since _complete was false at this point, this sets the flag only when last is true.
        _complete = last;
        // Wakes every reader, because each one may be waiting for a different index.
        notifyAll();
    }

    @Override
    public synchronized int size() {
        // Before completion this can be larger than the number of items present. Code that loops
        // by size therefore relies on get() blocking.
        return _complete ? _items.size() : Math.max(_expectedSize, _items.size());
    }

    /**
     * Waits until the item at index has been added; fails if the list completes without it.
     */
    @Override
    public synchronized T get(int index) {
        if (!waitFor(index)) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + _items.size());
        }
        return _items.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // The iterator walks items as they arrive and never uses size(), so it stops exactly
            // after the last item.
            private int _next;

            @Override
            public boolean hasNext() {
                synchronized (BlockingIteratorList.this) {
                    // Blocks until the next item exists or the list completes.
                    return waitFor(_next);
                }
            }

            @Override
            public T next() {
                synchronized (BlockingIteratorList.this) {
                    if (!waitFor(_next)) {
                        throw new NoSuchElementException();
                    }
                    return _items.get(_next++);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Blocks until index is available or the list is complete; true if the item exists.
     */
    private boolean waitFor(int index) {
        boolean interrupted = false;
        // Loops because notifyAll wakes every reader, whatever it is waiting for.
        while (index >= _items.size() && !_complete) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is noted but the wait goes on. The flag is restored below so the
                // caller still sees it.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // False only when the list completed with fewer than index+1 items.
        return index < _items.size();
    }
}
