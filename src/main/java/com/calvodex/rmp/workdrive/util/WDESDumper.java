/*
 * Bulk-indexes WorkDrive resource documents into one Elasticsearch index through an ESIndexer. The
 * constructor creates the index if it is absent and turns periodic refresh off. indexDocument and
 * refresh share one lock, so a refresh waits for pending writes. close restores the refresh
 * setting and closes the indexer, and callers must call it, or the index is left without automatic
 * refresh. The static method refreshes a backup's index by id and resets its refresh interval the
 * same way.
 */
package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.es.ESIndexer;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Wraps an ESIndexer for bulk loading of WorkDrive resources; refresh is switched off for the life of the object and
 * restored in close.
 */
public class WDESDumper
{
    private final String indexName;
    private final ESIndexer indexer;
    private final Object lock = new Object();

    public WDESDumper(String indexName)
    {
        if (!ESIndexer.indexExitsWithRetry(indexName))
        {
            ESIndexer.createIndexWithRetry(indexName, null /*settings*/);
        }
        this.indexer = new ESIndexer(indexName);
        this.indexName = indexName;
        // A refresh_interval of -1 stops periodic refreshes during the load. A failure here is
        // only logged, so indexing continues under the index's existing setting.
        freezeRefresh();
    }

    public void close()
    {
        try
        {
            // Setting refresh_interval to JSON null removes the override, so the index returns to
            // its default interval.
            resetRefreshSetting();
            if (indexer != null)
            {
                indexer.close();
            }
        }
        catch (Exception ex)
        {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
    }

    private void freezeRefresh()
    {
        try
        {
            ESIndexer.updateSettingsWithRetry(this.indexName, new JSONObject().put("index.refresh_interval", "-1"));
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    private void resetRefreshSetting()
    {
        try
        {
            ESIndexer.updateSettingsWithRetry(this.indexName, new JSONObject().put("index.refresh_interval", JSONObject.NULL));
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    public void refresh()
    {
        synchronized (lock)
        {
            // Waiting for outstanding bulk requests first makes the refresh cover every document
            // handed to the indexer so far.
            this.indexer.waitForCompletion();
            WDUtil.getLogger().logInfo("Going to refresh index " + this.indexName);
            ESIndexer.refreshIndexWithRetry(this.indexName);
            WDUtil.getLogger().logInfo("After refresh. Documents indexed / updated so far: " + indexer.getSuccessfulItemsCount() + (indexer.isFailed() ? ". Has failures - " + indexer.getFailedItemsCount() : ""));
        }
    }

    public void indexDocument(ESIndexer.Document document, AtomicLong countToIncrement)
    {
        synchronized (lock)
        {
            indexer.indexDocument(document);
            // The caller's counter is raised inside the lock, once per document passed to the
            // indexer, whether or not that document is later indexed successfully.
            countToIncrement.addAndGet(1);
        }
    }

    public String getIndexName()
    {
        return this.indexName;
    }

    public static void refreshAndResetRefreshIntervalOfLastIndices(long backupId)
    {
        try
        {
            // WorkDrive backups write one index kind, the resource content index.
            String indexName = WDUtil.getCurrentIndexName(WDStep.USERS_ENUMERATION, backupId);
            // The index name is derived from the backup id by WDUtil. A failure in either the
            // refresh or the settings update is logged, not thrown.
            WDUtil.getLogger().logInfo("Going to refresh index " + indexName);
            ESIndexer.refreshIndexWithRetry(indexName);
            ESIndexer.updateSettingsWithRetry(indexName, new JSONObject().put("index.refresh_interval", JSONObject.NULL));
        }
        catch (Exception ex)
        {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
    }
}
