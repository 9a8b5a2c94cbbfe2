package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * A List that outside callers can only read; subclasses fill it through addInternal. The list
 * holds its own copy of the elements it is created with.
 */
public class ReadOnlyList<T> extends AbstractList<T> implements RandomAccess {

    private final ArrayList<T> _items;

    public ReadOnlyList() {
        _items = new ArrayList<T>(0);
    }

    public ReadOnlyList(int capacity) {
        _items = new ArrayList<T>(capacity);
    }

    public ReadOnlyList(Collection<? extends T> items) {
        // The elements are copied, so later changes to items do not show here. A null collection
        // gives an empty list.
        _items = (items == null) ? new ArrayList<T>(0) : new ArrayList<T>(items);
    }

    @SafeVarargs
    public ReadOnlyList(T... items) {
        // Also copied, so later writes to the varargs array do not show here.
        _items = (items == null) ? new ArrayList<T>(0) : new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * AbstractList's add, set and remove throw, so this is the only way to add elements.
     */
    protected void addInternal(T item) {
        _items.add(item);
    }

    @Override
    public T get(int index) {
        return _items.get(index);
    }

    @Override
    public int size() {
        return _items.size();
    }
}
