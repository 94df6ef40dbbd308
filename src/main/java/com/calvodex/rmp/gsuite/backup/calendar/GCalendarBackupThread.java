/*
 * Backs up one user's Google Calendar data: the calendar list is read first, each calendar's
 * resource and list entry are written to storage and indexed as tree documents, and then each
 * calendar's events are backed up in one of three modes. The previous run's per-calendar sync
 * tokens decide the mode. Tokens obtained in this run are collected in a shared JSON object that
 * is handed back to the user thread when the run ends, even after a failure. Event pages are
 * passed to per-mode helper objects that use this thread's paths, services and retention check.
 */
package com.calvodex.rmp.gsuite.backup.calendar;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.drive.Drive;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class GCalendarBackupThread extends GBackupWorkerThread {

    final GBackupCollector backupCollector;
    final GUserBackupThread userBackupThread;
    Calendar service;
    Drive driveService;
    /**
     * Calendar ids in the order the calendar list returned them; backupCalendarList fills it and
     * runTask walks it, so the list must be read before any event backup.
     */
    private final ArrayList<String> calendarIds = new ArrayList<>();
    /**
     * Maps calendar id to the next sync token from this run. It starts from the
     * CALENDAR_SYNC_DETAILS object already in the user thread's sync details when there is one, so
     * entries not touched in this run keep their earlier values.
     */
    private final JSONObject syncToken;
    final String calendarBackupPath;
    final String eventsBackupPath;
    final String eventAttachmentsBackupPath;
    /**
     * Scratch directory where the parser stages attachment files; runTask deletes it when it
     * finishes.
     */
    final String eventAttachmentsBackupPathTemp;

    public GCalendarBackupThread(GUserBackupThread userBackupThread) {
        this.backupCollector = (GBackupCollector) userBackupThread.getParent();
        this.userBackupThread = userBackupThread;
        syncToken = this.userBackupThread.getSyncDetails().has("CALENDAR_SYNC_DETAILS") ? this.userBackupThread.getSyncDetails().optJSONObject("CALENDAR_SYNC_DETAILS") : new JSONObject();
        calendarBackupPath = this.userBackupThread.getBackupPath() + File.separator + "calendar";
        eventsBackupPath = this.userBackupThread.getBackupPath() + File.separator + "event";
        eventAttachmentsBackupPath = this.userBackupThread.getBackupPath() + File.separator + "event" + "_attach";
        eventAttachmentsBackupPathTemp = this.userBackupThread.getEventAttachmentsBackupPathTemp();
        
        doNotSetUserInterruptionErrorMessage();

        GUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public void runTask() {
        try {
            GUtil.getLogger().logMessage("info", this + " started");

            // Services must exist before any request, and the calendar list must fill calendarIds
            // before the loop below has anything to walk.
            initialize();
            backupCalendarList();
            // A calendar with a non-empty previous token gets an incremental backup from that
            // token, and one stored with an empty string gets a successive full backup. One absent
            // from the previous details, or all calendars when that section is missing, gets a
            // first full backup. For example, previous details {"a":"tok","b":""} send calendar a
            // to incremental, b to successive full, and a new calendar c to first full.
            for (String calendarId : calendarIds) {
                if (userBackupThread.getPrevSyncDetails().has("CALENDAR_SYNC_DETAILS") && userBackupThread.getPrevSyncDetails().getJSONObject("CALENDAR_SYNC_DETAILS").has(calendarId)) {
                    if (userBackupThread.getPrevSyncDetails().getJSONObject("CALENDAR_SYNC_DETAILS").getString(calendarId).equals("")) {
                        doSuccessiveFullBackup(calendarId, true);
                    } else {
                        doIncrementalBackup(calendarId, userBackupThread.getPrevSyncDetails().getJSONObject("CALENDAR_SYNC_DETAILS").getString(calendarId));
                    }
                } else {
                    doFirstFullBackup(calendarId, true);
                }
            }
        } catch (Exception ex) {
            // The per-calendar methods catch their own exceptions and terminate instead of
            // throwing, so this mainly catches failures from setup and the list.
            terminate(ex);
        } finally {
            // Cleanup runs however the backup ended: the collector's temp table entries for this
            // user (second argument 2) are removed and the staged attachment directory is deleted.
            backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 2);
            FileUtil.deleteDir(new File(eventAttachmentsBackupPathTemp));

            // Tokens gathered so far are stored even after a failure, so tokens for calendars that
            // finished before it are kept.
            userBackupThread.setSyncDetails("CALENDAR_SYNC_DETAILS", getSyncToken());
            GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + " (" + userBackupThread.getCalendarItemsCount() + " items) (" + GeneralUtil.formatSize("0.#", userBackupThread.getCalendarItemsSize()) + ")");
        }
    }

    private void initialize() {
        service = GServicesHandler.getCalendarService(userBackupThread.getCredential());
        driveService = GServicesHandler.getDriveService(userBackupThread.getCredential());
    }

    /**
     * Reads up to 500 calendar-list entries in one request. For each entry it records the id,
     * fetches the full calendar resource, writes both that resource and the list entry to storage
     * as Base64 text, and indexes one tree document of type calendar that points to both stored
     * files. A write result carrying errorMessage terminates the thread and stops the loop,
     * leaving later entries unprocessed. The id of the failing calendar is already in calendarIds
     * by then.
     */
    private void backupCalendarList() {
        try {
            if (isForceTerminated()) {
                return;
            }

            CalendarList calendarList = GRequestUtil.execute(service.calendarList().list().setMaxResults(500), userBackupThread.errorHandler);
 
            long backupIdentifier = this.backupCollector.getBackupIdentifier();
            long userUniqueId = userBackupThread.getUserUniqueId();

            GESDumper mailboxTreeDumper = backupCollector.getMailboxTreeDumper();

            for (CalendarListEntry calendarListEntry : calendarList.getItems()) {

                if (isForceTerminated()) {
                    return;
                }

                calendarIds.add(calendarListEntry.getId());

                HashMap<String, Object> source = new HashMap<>();

                source.put("id", calendarListEntry.getId());
                source.put("name", calendarListEntry.getSummary());
                source.put("etag", calendarListEntry.getEtag());
                source.put("backup_identifier", backupIdentifier);
                source.put("user_unique_id", userUniqueId);
                source.put("type", "calendar");

                com.google.api.services.calendar.model.Calendar calendar = GRequestUtil.execute(service.calendars().get(calendarListEntry.getId()), userBackupThread.errorHandler);

                // The repository id, target folder and the collector's secret key go to the native
                // writer. On success it returns FILE_PATH and PATH_ID, which the index document
                // keeps so the stored copy can be located.
                JSONObject writeResult = StorageManagedNative.writeData(backupCollector.getRepositoryId(), calendarBackupPath, Base64.getEncoder().encodeToString(calendar.toString().getBytes()), backupCollector.getSecretKey());

                if (writeResult.has("errorMessage")) {
                    GUtil.getLogger().logMessage("severe", this + " Error while writing backup data - " + writeResult.get("errorMessage"));
                    terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                    return;
                }

                HashMap<String, Object> temp = new HashMap<>();
                temp.put("file_path", writeResult.getString("FILE_PATH"));
                temp.put("path_id", writeResult.getLong("PATH_ID"));
                source.put("calendar_file", temp);

                writeResult = StorageManagedNative.writeData(backupCollector.getRepositoryId(), calendarBackupPath, Base64.getEncoder().encodeToString(calendarListEntry.toString().getBytes()), backupCollector.getSecretKey());

                if (writeResult.has("errorMessage")) {
                    GUtil.getLogger().logMessage("severe", this + " Error while writing backup data - " + writeResult.get("errorMessage"));
                    terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                    return;
                }
                temp = new HashMap<>();
                temp.put("file_path", writeResult.getString("FILE_PATH"));
                temp.put("path_id", writeResult.getLong("PATH_ID"));
                source.put("calendar_list_file", temp);

                // One document per calendar goes to the tree index and is counted in the user
                // thread's tree counter.
                mailboxTreeDumper.indexDocument(new ESIndexer.Document(mailboxTreeDumper.getIndexName(), "_doc", true).setSource(source), userBackupThread.indexedDocsCountTree);
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    /**
     * Pages through a calendar's events, 500 per request, and passes each page to the first-full
     * helper. With useRetention on and a retention date set, only events updated since that date
     * are requested.
     */
    private void doFirstFullBackup(String calendarId, boolean useRetention) {
        try {
            if (isForceTerminated()) {
                return;
            }

            GUtil.getLogger().logAPICall(this + " - " + calendarId);

            GCalendarFirstFullBackup backupObject = new GCalendarFirstFullBackup(this, calendarId);

            Events events = null;

            Calendar.Events.List request = service.events().list(calendarId).setMaxResults(500);

            if (useRetention && this.backupCollector.getRetention().getThird() != null) {
                request.setUpdatedMin(new DateTime(this.backupCollector.getRetention().getThird().getTime()));
            }

            events = GRequestUtil.execute(request, userBackupThread.errorHandler);

            // The loop ends when a page has no items, has no next page token, or the thread is
            // force terminated; the last response fetched supplies nextSyncToken.
            while (events.getItems() != null && !isForceTerminated()) {
                backupObject.backupEvents(events.getItems());

                if (events.getNextPageToken() != null) {
                    String pageToken = events.getNextPageToken();
                    events = GRequestUtil.execute(request.setPageToken(pageToken), userBackupThread.errorHandler);
                } else {
                    break;
                }
            }

            // A terminated run records no token for this calendar, so a partial listing is not
            // stored as a sync point.
            if (!isForceTerminated()) {
                setSyncToken(calendarId, events.getNextSyncToken());
            }
        } catch (GoogleJsonResponseException ex) {
            GErrorHandlerAPI.BackupErrorsList errorsList = new GErrorHandlerAPI.BackupErrorsList(ex);
            // When the API rejects updatedMin as too far in the past, the backup is run again with
            // useRetention false, so no updatedMin is sent.
            if (errorsList.contains(GErrorHandlerAPI.CALENDAR_UPDATED_MIN_TOO_LONG_AGO)) {
                GUtil.getLogger().logMessage("info", this + " - " + calendarId + " updatedMinTooLongAgo. Doing backup without UpdatedMin...");
                doFirstFullBackup(calendarId, false);
            } else {
                terminate(ex);
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    /**
     * Pages the same way as doFirstFullBackup, but each page is only handed to the successive-full
     * helper, and finish is called once after paging ends. runTask uses it for calendars stored
     * with an empty token, and doIncrementalBackup uses it after an expired sync token.
     */
    private void doSuccessiveFullBackup(String calendarId, boolean useRetention) {
        try {
            if (isForceTerminated()) {
                return;
            }

            GUtil.getLogger().logAPICall(this + " - " + calendarId);

            GCalendarSuccessiveFullBackup backupObject = new GCalendarSuccessiveFullBackup(this, calendarId);

            Events events = null;

            Calendar.Events.List request = service.events().list(calendarId).setMaxResults(500);

            if (useRetention && this.backupCollector.getRetention().getThird() != null) {
                request.setUpdatedMin(new DateTime(this.backupCollector.getRetention().getThird().getTime()));
            }

            events = GRequestUtil.execute(request, userBackupThread.errorHandler);

            while (events.getItems() != null && !isForceTerminated()) {
                backupObject.addToEventsToBeBackedUp(events.getItems());

                if (events.getNextPageToken() != null) {
                    String pageToken = events.getNextPageToken();
                    events = GRequestUtil.execute(request.setPageToken(pageToken), userBackupThread.errorHandler);
                } else {
                    break;
                }
            }

            // finish runs even after a forced termination, before the token check below.
            backupObject.finish();

            if (!isForceTerminated()) {
                setSyncToken(calendarId, events.getNextSyncToken());
            }
        } catch (GoogleJsonResponseException ex) {
            GErrorHandlerAPI.BackupErrorsList errorsList = new GErrorHandlerAPI.BackupErrorsList(ex);
            if (errorsList.contains(GErrorHandlerAPI.CALENDAR_UPDATED_MIN_TOO_LONG_AGO)) {
                GUtil.getLogger().logMessage("info", this + " - " + calendarId + " updatedMinTooLongAgo. Doing backup without UpdatedMin...");
                doSuccessiveFullBackup(calendarId, false);
            } else {
                terminate(ex);
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    /**
     * Requests only changes since the given sync token, with no retention filter. showDeleted
     * makes cancelled events come back so the parser can index them as deleted markers.
     */
    private void doIncrementalBackup(String calendarId, String syncToken) {
        try {
            if (isForceTerminated()) {
                return;
            }

            GUtil.getLogger().logAPICall(this + " - " + calendarId);

            GCalendarIncrementalBackup backupObject = new GCalendarIncrementalBackup(this, calendarId);

            Events events = null;

            Calendar.Events.List request = service.events().list(calendarId).setSyncToken(syncToken).setShowDeleted(true).setMaxResults(500);

            events = GRequestUtil.execute(request, userBackupThread.errorHandler);

            while (events.getItems() != null && !isForceTerminated()) {
                backupObject.backupEvents(events.getItems());

                if (events.getNextPageToken() != null) {
                    String pageToken = events.getNextPageToken();
                    events = GRequestUtil.execute(request.setPageToken(pageToken), userBackupThread.errorHandler);
                } else {
                    break;
                }
            }

            if (!isForceTerminated()) {
                setSyncToken(calendarId, events.getNextSyncToken());
            }
        } catch (GoogleJsonResponseException ex) {
            // 410 Gone: the sync token is no longer valid, so the calendar's events are re-indexed from scratch
            if (ex.getDetails().getCode() == 410) {
                GUtil.getLogger().logMessage("info", this + " - " + calendarId + " syncToken expired. Doing full backup...");
                // Before the rebuild, the content dumper is refreshed and the calendar's indexed
                // events are deleted. The temp table is then flushed and this user's entries are
                // removed, and only after that does a successive full backup with retention
                // reindex the calendar.
                backupCollector.getMailboxContentDumper().refresh();
                GItemsExplorerServer.deleteCalendarEvents(userBackupThread.getUserUniqueId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), backupCollector.getRepositoryId(), calendarId);
                backupCollector.getTempTableDumper().flush();
                backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 2);
                doSuccessiveFullBackup(calendarId, true);
            } else {
                terminate(ex);
            }
        } catch (Exception ex) {
            terminate(ex);
        }
    }

    /**
     * Forwards the count to both the user thread and the collector; the parser calls it with 1 for
     * each indexed event.
     */
    public void setSuccessfulItemsCount(long itemsCount) {
        userBackupThread.setCalendarItemsCount(itemsCount);
        this.backupCollector.setCalendarItemsCount(itemsCount);
    }

    /**
     * Forwards the size to both counters; the parser passes the byte length of one event's stored
     * JSON text.
     */
    public void setSuccessfulItemsSize(long itemsSize) {
        userBackupThread.setCalendarItemsSize(itemsSize);
        this.backupCollector.setCalendarItemsSize(itemsSize);
    }

    /**
     * Records the token for the calendar in the shared object; any exception from put is ignored.
     */
    public void setSyncToken(String calendarId, String token) {
        try {
            this.syncToken.put(calendarId, token);
        } catch (Exception ex) {
        }
    }

    public JSONObject getSyncToken() {
        return syncToken;
    }

    /**
     * Passes the event's updated time to the collector's retention check, or the current time when
     * getLastModified returns 0. The parser skips any event for which this returns true.
     */
    boolean retentionCheck(Event eventJSON) {
        long eventLastModified = GCalendarParser.getLastModified(eventJSON);
        return this.backupCollector.retentionCheck(eventLastModified == 0 ? new Date() : new Date(eventLastModified));
    }

    @Override
    public String toString() {
        // Serves as the log prefix, e.g. "Calendar " followed by the user thread's own text.
        return "Calendar " + this.userBackupThread;
    }
}
