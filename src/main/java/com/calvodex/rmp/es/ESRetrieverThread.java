package com.calvodex.rmp.es;

/**
 * Runs one search of a retriever on a pool thread; the retriever keeps the result (or its failure)
 * for the caller to read once the pool has finished.
 */
public class ESRetrieverThread implements Runnable {

    private final ESRetriever retriever;

    public ESRetrieverThread(ESRetriever retriever) {
        this.retriever = retriever;
    }

    @Override
    public void run() {
        // Nothing is returned here; the caller reads the outcome from the retriever once the pool
        // is terminated.
        retriever.executeWithRetry();
    }
}
