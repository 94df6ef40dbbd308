/*
 * Pairs an iterator with a fixed element count, built from an iterator plus count, a list, a set
 * or an array. iterator() returns the same iterator object every time, so each instance can be
 * walked only once, and size() does not follow later changes to a backing collection.
 */
package com.calvodex.rmp.util;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IterableWithSize<T> implements Iterable<T> {

    final private Iterator<T> iteratorInstance;
    private final int length;

    public IterableWithSize(
        Iterator<T> iteratorInstance,
        int length) {
        this.length = length;
        this.iteratorInstance = iteratorInstance;
    }

    public IterableWithSize(List<T> list) {
        this.length = list.size();
        this.iteratorInstance = list.iterator();
    }

    public IterableWithSize(Set<T> set){
        length = set.size();
        iteratorInstance = set.iterator();
    }

    public IterableWithSize(final T[] array) {
        this.length = array.length;
        iteratorInstance = new Iterator<T>() {
            int index = 0;
            // length is assigned before this iterator is created, so size() here gives the array
            // length.
            final int size = size();
            public boolean hasNext() {return index < size; }
            public T next() {return array[index++]; }
        };
    }

    public int size() { return length; }
    public Iterator<T> iterator() {
        return iteratorInstance;
    }
}
