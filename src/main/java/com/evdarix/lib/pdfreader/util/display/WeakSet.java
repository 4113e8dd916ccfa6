/*
 * Set whose elements are held weakly through a WeakHashMap, so an entry disappears once nothing
 * else references it. Iteration and size reflect only elements that are still live.
 */
package com.evdarix.lib.pdfreader.util.display;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public final class WeakSet<E> extends AbstractSet<E> implements Set<E> {

    private final WeakHashMap<E, Void> backingMap = new WeakHashMap<E, Void>();

    @Override
    public Iterator<E> iterator() {
        return backingMap.keySet().iterator();
    }

    @Override
    public boolean add(final E object) {
        boolean result = false;

        // Adding an element already present returns false, as the Set contract requires.
        if (!backingMap.containsKey(object)) {
            backingMap.put(object, null);
            result = true;
        }

        return result;
    }

    @Override
    public int size() {
        return backingMap.size();
    }

}
