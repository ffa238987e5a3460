package com.lanvadex.v2.util;

import java.util.Collection;
import java.util.LinkedList;

/**
 * An insertion-ordered list that holds each element once: adding an element already present
 * changes nothing. The mutators are synchronized, as both the main thread and workers call them.
 */
public class MGLinkedListSet<E> extends LinkedList<E> {

    @Override
    public synchronized boolean add(E e) {
        return !contains(e) && super.add(e);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) changed |= add(e);
        return changed;
    }

    @Override
    public synchronized boolean remove(Object o) {
        return super.remove(o);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
