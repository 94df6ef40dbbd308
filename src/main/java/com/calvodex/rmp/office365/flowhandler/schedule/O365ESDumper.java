/*
 * Wraps a bulk indexer for one search index. Construction turns off periodic refresh so bulk
 * writes are not made searchable piece by piece. refresh waits for pending writes and then
 * refreshes the index explicitly. close restores the default refresh interval and closes the
 * indexer. Writes and refresh share one lock, so a refresh never interleaves with a write. Callers
 * construct the dumper, write, refresh as needed, then close it.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;

import java.util.logging.Logger;

import org.json.JSONObject;

public class O365ESDumper {
    private final String indexName;
    private final ESIndexer indexer;
    private final Object lock = new Object();
    private static final Logger LOGGER = LogWriter.elasticsearch;


    O365ESDumper(String indexName) {
        this.indexer = new ESIndexer(indexName);
        this.indexName = indexName;
        // A refresh interval of -1 disables automatic refresh. A failure here is only logged, and
        // the index keeps its current interval.
        freezeRefresh();
    }

    void close() {
        try {
            // Setting the interval to null restores the index default. Errors are caught inside,
            // so the indexer is still closed.
            resetRefreshSetting();
            if (indexer != null) {
                indexer.close();
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in O365ESDumper.close: " + LogWriter.getStackTrace(e));
        }
    }

    private void freezeRefresh() {
        try {
            ESIndexer.updateSettingsWithRetry(this.indexName, new JSONObject().put("index.refresh_interval", "-1"));
        } catch (Exception e) {
            LOGGER.severe("Exception in O365ESDumper.freezeRefresh: " + LogWriter.getStackTrace(e));
        }
    }

    private void resetRefreshSetting() {
        try {
            ESIndexer.updateSettingsWithRetry(this.indexName, new JSONObject().put("index.refresh_interval", JSONObject.NULL));
        } catch (Exception e) {
            LOGGER.severe("Exception in O365ESDumper.resetRefreshSetting: " + LogWriter.getStackTrace(e));
        }
    }

    public void refresh() {
        synchronized (lock) {
            // Waits for outstanding bulk requests first, so the refresh covers every document sent
            // so far.
            indexer.waitForCompletion();
            LOGGER.info("Going to refresh index " + this.indexName);
            ESIndexer.refreshIndexWithRetry(this.indexName);
            LOGGER.info("After refresh. Documents indexed / updated so far: " + indexer.getSuccessfulItemsCount() + (indexer.isFailed() ? ". Has failures - " + indexer.getFailedItemsCount() : ""));
        }
    }

    public void indexDocument(ESIndexer.Document document) {
        synchronized (lock) {
            // Holding the lock keeps writes from being added while refresh is waiting for
            // completion.
            indexer.indexDocument(document);
        }
    }

    public void updateDocument(ESIndexer.Document document) {
        synchronized (lock) {
            indexer.updateDocument(document);
        }
    }
}
