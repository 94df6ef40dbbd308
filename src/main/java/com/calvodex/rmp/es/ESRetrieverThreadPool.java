package com.calvodex.rmp.es;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool that runs searches in parallel; shut it down once the tasks are handed in, then
 * wait until it is terminated.
 */
public class ESRetrieverThreadPool {

    private final ExecutorService executor;

    public ESRetrieverThreadPool(int poolSize) {
        executor = Executors.newFixedThreadPool(poolSize);
    }

    public void runTask(Runnable task) {
        executor.execute(task);
    }

    public void shutDown() {
        // This takes no new tasks and returns at once. Queued tasks still run, so poll
        // isTerminated to learn when they are done.
        executor.shutdown();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }
}
