/*
 * Exports one mailbox folder into the parent MailboxExportThread's PST. run first finds or creates
 * the folder chain in the PST from the PARENTS list, then asks the native Exchange layer to sync
 * items in the export's date range, passing this instance as the callback. Batches are appended to
 * the PST folder and counted. Sync states are stored in folderInfo and saved through
 * O365ExportUtil, and errors stop the whole mailbox export through the parent's terminate.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.aspose.email.FolderInfo;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.export.pst.PSTExportUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FolderExportThread implements Runnable, IFolderBackup {

    private final MailboxExportThread mailboxExportThread;
    private final HashMap folderInfo;
    /**
     * Set by createPSTFolder; updateSyncItems adds messages to it, so createPSTFolder has to run
     * first.
     */
    private FolderInfo pstFolder;
    /**
     * Set when run ends, whatever the outcome.
     */
    boolean completed = false;
    boolean forceTerminate = false;


    FolderExportThread(MailboxExportThread mailboxExportThread, HashMap folderInfo) {
        this.mailboxExportThread = mailboxExportThread;
        this.folderInfo = folderInfo;
    }

    /**
     * Copies only the parent and the folder map; pstFolder and the flags start fresh, so the
     * copy's run obtains its own PST folder.
     */
    FolderExportThread(FolderExportThread folderExportThread) {
        this.mailboxExportThread = folderExportThread.mailboxExportThread;
        this.folderInfo = folderExportThread.folderInfo;
    }

    /**
     * Joins the DISPLAY_NAME of each PARENTS entry, each followed by a space: Inbox and then
     * Projects gives "Inbox Projects ".
     */
    public String getFolderPath() {
        ArrayList<HashMap> folders = (ArrayList<HashMap>) folderInfo.get("PARENTS");
        StringBuilder folderPath = new StringBuilder("");
        for (HashMap folder : folders)
            folderPath.append(folder.get("DISPLAY_NAME").toString()).append(" ");
        return folderPath.toString();
    }

    /**
     * Walks PARENTS from the top, passing each folder found or created as the parent of the next,
     * so the last one becomes pstFolder; an empty list leaves pstFolder null. The walk holds
     * mailboxExportThread.rateLimiter, so threads sharing that parent do this one at a time. An
     * exception is logged with the deepest folder reached and rethrown, leaving pstFolder
     * unchanged.
     */
    public void createPSTFolder() {
        synchronized (mailboxExportThread.rateLimiter) {
            FolderInfo parent = null;
            try {
                ArrayList<HashMap> folders = (ArrayList<HashMap>) folderInfo.get("PARENTS");
                for (HashMap folder : folders) {
                    parent = PSTExportUtil.getSubFolder(mailboxExportThread.getPst(),
                            parent, folder.get("DISPLAY_NAME").toString(),
                            folder.get("FOLDER_CLASS").toString());
                }
                pstFolder = parent;
            } catch (Exception e) {
                LogWriter.office365.info("Exception while creating pst folder: " + getFolderPath()+"at parent = "+(parent == null ? null : parent.getDisplayName()));
                throw e;
            }finally {
                LogWriter.office365.info("New folder backup " + getFolderPath() + "with sync state - " + (folderInfo.containsKey("SYNC_STATE") ? (String) folderInfo.get("SYNC_STATE") : null));
            }
        }
    }

    @Override
    public void run() {
        try {
            PSTExportUtil.setSystemLocaleForUnSupportedCultures();
            createPSTFolder();
            LogWriter.office365.info("FolderExportThread->run() syncItems started!!!");
            // Unlike the backup sync, the date range here comes from the export collector's
            // fromDate and toDate.
            HashMap syncItemsInfo = ExchangeManagedNative.syncItems(mailboxExportThread.accountDetails, mailboxExportThread.exportCollector.ewsUrl,
                    mailboxExportThread.exportCollector.o365AccountId, mailboxExportThread.exportCollector.exchangeType, folderInfo,
                    mailboxExportThread.exportCollector.fromDate,
                    mailboxExportThread.exportCollector.toDate, "", 0, this);
            LogWriter.office365.info("FolderExportThread->run() syncItems completed!!!");
            // An error ends the mailbox export, but a SYNC_STATE in the same result is still saved
            // below.
            if (syncItemsInfo.containsKey("ERROR_MSG")) {
                mailboxExportThread.terminate(false, new JSONArray().put(syncItemsInfo.get("ERROR_MSG").toString()), false);
            }
            if (syncItemsInfo.containsKey("SYNC_STATE")){
                folderInfo.put("SYNC_STATE",syncItemsInfo.get("SYNC_STATE").toString());
                O365ExportUtil.updateFolderStatus(mailboxExportThread.getExportId(), mailboxExportThread.getMailboxId(), folderInfo);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in FolderExportThread.run: " + LogWriter.getStackTrace(e));
        } finally {
            // The PST name is cut after its last backslash so only the file name is logged; with
            // no backslash, lastIndexOf returns -1 and the whole name is kept.
            LogWriter.office365.info("Export items of Current folder " + getFolderPath() + " to PST file "
                    + mailboxExportThread.currentPstName.substring(mailboxExportThread.currentPstName.lastIndexOf("\\") + 1) + " completed.");
            completed = true;
        }
    }

    /**
     * Returns fixed values, null here and -1 below, to meet the interface.
     */
    @Override
    public String getSecretKey() {
        return null;
    }

    @Override
    public Long getRepositoryId() {
        return -1l;
    }

    /**
     * True when either the whole mailbox export or this folder was stopped.
     */
    @Override
    public boolean isForceTerminated() {
        return mailboxExportThread.isForceTerminated() || forceTerminate;
    }

    @Override
    public void updateSyncItems(HashMap syncInfo) {
        if (syncInfo.containsKey("NO_MORE_CHANGES_AVAILABLE") && (Boolean.parseBoolean(syncInfo.get("NO_MORE_CHANGES_AVAILABLE").toString()))) {
            if (syncInfo.containsKey("SYNC_STATE")) {
                folderInfo.put("SYNC_STATE", syncInfo.get("SYNC_STATE").toString());
                O365ExportUtil.updateFolderStatus(mailboxExportThread.getExportId(), mailboxExportThread.getMailboxId(), folderInfo);
            }
            return;
        }
        ArrayList itemList = (ArrayList) ((HashMap) syncInfo.get("BATCH_INFO")).get("ITEM_LIST");
        mailboxExportThread.setTotalItemsCount(itemList.size());
        long prevCount = pstFolder.getContentCount();
        String errorMessage = PSTExportUtil.addMessages(pstFolder, itemList, mailboxExportThread);
        if (errorMessage != null) {
            mailboxExportThread.terminate(true, new JSONArray().put(errorMessage), false);
        }
        mailboxExportThread.setSuccessfulItemsCount(pstFolder.getContentCount() - prevCount);
    }

    /**
     * A non-null per-batch state is stored in folderInfo and saved; the parent's running status is
     * refreshed either way.
     */
    @Override
    public void updateBatchSyncState(String syncState) {
        if(syncState != null) {
            folderInfo.put("SYNC_STATE",syncState);
            O365ExportUtil.updateFolderStatus(mailboxExportThread.getExportId(), mailboxExportThread.getMailboxId(), folderInfo);
        }
        mailboxExportThread.updateRunningStatus();
    }
}
