/*
 * Lists what a task store offers: add at the tail, count, read or drop the head, and clear.
 */
package com.ibm.mce.sdk.queue;

/**
 * A persistent FIFO of tasks; the head is the oldest.
 */
public interface TasksQueue {
    void offer(String task, String extra);

    int elementCount();

    Task peek();

    void remove();

    void removeAll();

    Task poll();
}
