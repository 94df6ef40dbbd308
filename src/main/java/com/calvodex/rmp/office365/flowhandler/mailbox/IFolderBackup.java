/*
 * Callbacks a folder sync reports through: key and repository lookups, a stop check, item batches
 * and batch sync states.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import java.util.HashMap;

import org.json.JSONException;

public interface IFolderBackup {

    String getSecretKey();

    Long getRepositoryId();

    boolean isForceTerminated();

    void updateSyncItems(HashMap syncItemsMap) throws JSONException;

    void updateBatchSyncState(String syncState);

}
