/*
 * Keeps items in use order on a LinkedHashSet, whose insertion order is the order here, so moving
 * an item means removing it and adding it again. Every method is synchronized on this object, so
 * calls from several threads do not interleave.
 */
package com.ibm.mce.sdk.util.media;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Items from the least to the most recently used.
 */
public class LruOrder<T> {
    private final LinkedHashSet<T> order = new LinkedHashSet<T>();

    /**
     * Adds the item as the most recently used; an item already held moves there.
     */
    public synchronized void add(T item) {
        // Removing first matters, because adding an item the set already holds would keep it in
        // its old place.
        order.remove(item);
        order.add(item);
    }

    /**
     * Marks a held item as the most recently used.
     */
    public synchronized void used(T item) {
        // Unlike add, this ignores an item that is not held.
        if (order.remove(item)) {
            order.add(item);
        }
    }

    public synchronized T removeLeastRecentlyUsed() {
        // The set's first item is the least recently used. On an empty order, next() throws
        // NoSuchElementException, so callers check isEmpty first.
        T item = order.iterator().next();
        order.remove(item);
        return item;
    }

    public synchronized void remove(T item) {
        order.remove(item);
    }

    public synchronized boolean isEmpty() {
        return order.isEmpty();
    }

    /**
     * A copy, from the least to the most recently used.
     */
    public synchronized List<T> getOrder() {
        return new ArrayList<T>(order);
    }

    @Override
    public synchronized String toString() {
        return order.toString();
    }
}
