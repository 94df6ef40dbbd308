package com.calvodex.rmp.queue;

import java.util.LinkedList;

/**
 * A first-in first-out buffer of a fixed capacity; subclasses drain it when it is full.
 */
public class QueueImpl<T> {

    /**
     * The list is not synchronized, and this class adds no locking.
     */
    protected final LinkedList<T> queue = new LinkedList<>();
    private final int size;

    public QueueImpl(int size) {
        this.size = size;
    }

    public void add(T obj) {
        // Nothing is ever refused: isFull only reports, so the queue can grow past its size.
        queue.addLast(obj);
    }

    /** Takes the oldest element out, or null when the queue is empty. */
    public T get() {
        return queue.pollFirst();
    }

    public boolean isFull() {
        // The >= keeps a queue that has grown past its size reading as full.
        return queue.size() >= size;
    }
}
