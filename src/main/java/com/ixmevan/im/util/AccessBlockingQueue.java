package com.ixmevan.im.util;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bounded blocking queue that can be shut down: shutdown wakes a thread blocked in take, which
 * then gets InterruptedException, and take keeps failing until start is called again.
 */
public class AccessBlockingQueue<E> extends ArrayBlockingQueue<E> {

    private final Set<Thread> takers = ConcurrentHashMap.newKeySet();
    private volatile boolean shutdown;

    public AccessBlockingQueue(int capacity, boolean fair) {
        super(capacity, fair);
    }

    public void start() {
        shutdown = false;
    }

    public void shutdown() {
        shutdown = true;
        for (Thread taker : takers) {
            taker.interrupt();
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public E take() throws InterruptedException {
        Thread current = Thread.currentThread();
        takers.add(current);
        try {
            if (shutdown) {
                throw new InterruptedException("Queue is shut down");
            }
            return super.take();
        } finally {
            takers.remove(current);
        }
    }
}
