/*
 * Stores each listener behind a WeakReference in a list: add wraps it, iterator copies the
 * still-live listeners into a fresh list, and size prunes cleared references before counting.
 * Because iteration walks that copy, a listener may register others during the walk without
 * disturbing it.
 */
package com.evdarix.lib.mlkc.util.collections;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners held weakly in registration order: a listener drops out once nothing else references
 * it, so registrations need no removal. cleanUp forgets the collected ones.
 */
public final class ListenerSet<E> extends AbstractSet<E> {

    private final List<WeakReference<E>> references = new ArrayList<>();

    @Override
    public boolean add(E listener) {
        // contains walks the live snapshot, so a listener already present is refused and null is
        // never stored.
        if (listener == null || contains(listener)) {
            return false;
        }
        references.add(new WeakReference<>(listener));
        return true;
    }

    public void cleanUp() {
        Iterator<WeakReference<E>> iterator = references.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    @Override
    public Iterator<E> iterator() {
        List<E> listeners = new ArrayList<>();
        for (WeakReference<E> reference : references) {
            E listener = reference.get();
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners.iterator();
    }

    @Override
    public int size() {
        // Pruning first makes the count match what the iterator yields, unless a listener is
        // collected between the two calls.
        cleanUp();
        return references.size();
    }
}
