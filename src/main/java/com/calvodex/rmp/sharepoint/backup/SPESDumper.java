/*
 * Serializes writes to one Elasticsearch index through ESIndexer, creating the index when missing
 * and turning off automatic refresh while the dumper is in use. Callers index documents, call
 * waitForCompletion to flush and refresh once, then call close to restore the refresh setting. A
 * shared lock orders all indexing and flush calls. A failure of certain kinds makes every later
 * indexDocument call throw.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.flowhandler.mailbox.ExceptionHandler;

import org.json.JSONObject;

public class SPESDumper {
    private final ESIndexer indexer;
    private final String indexName;
    private final Object lock = new Object();

    private boolean terminateFurther;

    private String failureMessage;

    SPESDumper(String indexName) {
        // When no index matches the name, each "*" becomes "0" before the index is created, so
        // "name*" gives "name0". The resolved name is then used for every later call.
        if (ESIndexer.getIndicesWithRetry(indexName).size() == 0) {
            indexName = indexName.replace("*", "0");
            ESIndexer.createIndexWithRetry(indexName, null);
        }

        this.indexName = indexName;
        this.indexer = new ESIndexer(indexName);

        disableRefresh();
    }

    public void indexDocument(ESIndexer.Document document) throws Exception {
        synchronized (lock) {
            indexer.indexDocument(document);
            // The document is handed to the indexer before the check, so a failure shows up only
            // on this call or a later one.
            checkForTermination();
        }
    }

    public void indexDocumentSynchronized(ESIndexer.Document document) throws Exception {
        synchronized (lock) {
            indexer.indexDocument(document);

            // Waits for all pending work, not only this document, and throws on any recorded
            // failure without setting terminateFurther.
            indexer.waitForCompletion();
            if (indexer.isFailed()) {
                throw new Exception(indexer.getFailureMessage());
            }
        }
    }

    public void waitForCompletion() {
        synchronized (lock) {
            indexer.waitForCompletion();

            LogWriter.sharepoint.info("Refreshing index: " + indexName);
            ESIndexer.refreshIndexWithRetry(indexName);
        }
    }

    void close() {
        try {
            resetRefreshSetting();

            if (indexer != null) {
                indexer.close();
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPESDumper.close: " + LogWriter.getStackTrace(e));
        }
    }

    private void disableRefresh() {
        try {
            ESIndexer.updateSettingsWithRetry(indexName, new JSONObject().put("index.refresh_interval", "-1"));
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPESDumper.disableRefresh: " + LogWriter.getStackTrace(e));
        }
    }

    private void resetRefreshSetting() {
        try {
            // A null value clears the setting, so the index falls back to its default refresh
            // interval.
            ESIndexer.updateSettingsWithRetry(indexName, new JSONObject().put("index.refresh_interval", JSONObject.NULL));
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPESDumper.resetRefreshSetting: " + LogWriter.getStackTrace(e));
        }
    }

    private void checkForTermination() throws Exception {
        if (terminateFurther) {
            throw new Exception(failureMessage);
        } else if (indexer.isFailed()) {
            String failureMessage = indexer.getFailureMessage();
            int exceptionCode = new ExceptionHandler(failureMessage).exception;
            if (exceptionCode == 0 || exceptionCode == 3) {
                // These failure codes stop all further indexing.
                terminateFurther = true;
                this.failureMessage = failureMessage;

                throw new Exception(failureMessage);
            }
        }
    }
}
