/*
 * Backs up one user's Gmail mailbox. runTask opens the Gmail service and indexes the mailbox
 * labels into the mailbox tree index. It then picks a first full, successive full or history-based
 * incremental pass and hands pages of listed message ids or history records to the matching helper
 * object. The helpers report progress through the history-id setters, which only move forward. The
 * resulting position is saved as MAIL_HISTORY_ID in the user's sync details, both in
 * updateRunningStatus and when runTask ends. labelIdsVsName must be filled by backupLabels before
 * getLabelNamesFromIds can resolve label ids.
 */
package com.calvodex.rmp.gsuite.backup.mail;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GMailBackupThread extends GBackupWorkerThread{

	final GBackupCollector backupCollector;
	final GUserBackupThread userBackupThread;

	final String mailFormatRaw = "raw";
	final String mailFormatMinimal = "minimal";

	Gmail service = null;
	
	/**
	 * Position of the last completed batch; this is the value persisted as MAIL_HISTORY_ID.
	 */
	private BigInteger historyIdOfLastSuccessfulBatch = null;
	/**
	 * Highest history id reported so far through setHistoryId; it is never lowered.
	 */
	private BigInteger historyId = null;
	/**
	 * Floor taken from the profile history id read before the pass; raised through
	 * setHistoryIdForModifiedOrDeleted.
	 */
	private BigInteger historyIdForModifiedOrDeleted = null;

	/**
	 * Maps label id to the raw, untranslated label name, so getLabelNamesFromIds can match names
	 * against EXCLUDED_LABELS_FOR_UI before translating them.
	 */
	final HashMap<String, String> labelIdsVsName = new HashMap<>();
	// Gmail API message formats: the whole message, or only its ids, labels and history id
	static final String RAW_FORMAT = "raw";
	static final String MINIMAL_FORMAT = "minimal";
	/**
	 * Raw label names that getLabelNamesFromIds leaves out of its result.
	 */
	static final HashSet<String> EXCLUDED_LABELS_FOR_UI = new HashSet<>(Arrays.asList(
			"CATEGORY_PERSONAL",
			"CATEGORY_SOCIAL",
			"CATEGORY_PROMOTIONS",
			"CATEGORY_UPDATES",
			"CATEGORY_FORUMS",
			"ALL_MAIL"
			));


	final String backupPath;

	/**
	 * Gmail search query that limits listing to the retention window, or null when the collector
	 * has no retention date.
	 */
	private final String retentionDateQuery;

	public GMailBackupThread(GUserBackupThread userBackupThread)
	{
		this.backupCollector = (GBackupCollector) userBackupThread.getParent();
		this.userBackupThread = userBackupThread;
		
		this.backupPath = this.userBackupThread.getBackupPath() + File.separator + "mail";

		if(backupCollector.getRetention().getThird() == null)
		{
			retentionDateQuery = null;
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(backupCollector.getRetention().getThird());
			// One day is subtracted before formatting, so the after: query starts a day before the
			// retention date; for example, a retention date on the 10th of a month yields a query
			// with the 9th.
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			
			retentionDateQuery = "after:" + new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
		}

		doNotSetUserInterruptionErrorMessage();
		GUtil.getLogger().logMessage("info", this + " object created");
	}

	@Override
	public void runTask() {
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");
			initialize();

			backupLabels();
			
			// The profile history id is read before any listing, so changes made while this pass
			// runs carry higher ids and remain reachable from it. If the read fails, the error is
			// only logged and the backup goes on without this floor.
			BigInteger startHistoryId = null;
			try
			{
				startHistoryId = GRequestUtil.execute(service.users().getProfile(userBackupThread.getUserId())
						, userBackupThread.errorHandler).getHistoryId();
			}
			catch(Exception e)
			{
				GUtil.getLogger().logExceptionStackTrace(this, e);
			}
			
			// An empty stored id forces a successive full pass; any other value is parsed as the
			// history id to resume from.
			if(userBackupThread.getPrevSyncDetails().has("MAIL_HISTORY_ID"))
			{
				if(userBackupThread.getPrevSyncDetails().getString("MAIL_HISTORY_ID").equals(""))
				{
					doSuccessiveFullBackup();
				}
				else
				{
					doIncrementalBackup(new BigInteger(userBackupThread.getPrevSyncDetails().getString("MAIL_HISTORY_ID")));
				}
			}
			else if(backupCollector.getLastBackupIdentifier() != null && ((Long) GItemsExplorerServer.getMailItemsCountAndSize(userBackupThread.getUserUniqueId()
					, backupCollector.getBackupId()
					, backupCollector.getLastBackupIdentifier()
					, null, null).get("totalHits")) > 0)
			{
				doSuccessiveFullBackup();
			}
			else
			{
				doFirstFullBackup();
			}
			
			// Only on success is the saved position raised to the pre-pass profile id. On failure
			// the last completed batch position is kept, so the next run does not jump past
			// unprocessed changes.
			if(isSuccessful())
			{
				if(startHistoryId != null)
				{
					setHistoryIdForModifiedOrDeleted(startHistoryId);
				}

				setHistoryIdOfLastSuccessfulBatchIncludingModifiedAndDeleted();
			}
		}
		catch(Exception e)
		{
			terminate(e);
		}
		finally
		{
			// Temp rows with status 0 for this user are removed whether the run succeeded or
			// failed. The position is persisted even after a failure, so completed batches are not
			// repeated.
			backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 0);
			if(getHistoryIdOfLastSuccessfulBatch() != null)
			{
				userBackupThread.setSyncDetails("MAIL_HISTORY_ID", getHistoryIdOfLastSuccessfulBatch().toString());
			}

			GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + " (" 
					+ userBackupThread.getMailItemsCount() + " items) (" 
					+ GeneralUtil.formatSize("0.#", Long.valueOf(userBackupThread.getMailItemsSize())) + ")");
		}
	}

	private void initialize()
	{
		service = GServicesHandler.getGmailService(userBackupThread.getCredential());
	}

	private void backupLabels()
	{
		try
		{
			if(isForceTerminated())
			{
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());

			ListLabelsResponse listLabelsResponse = GRequestUtil.execute(service.users().labels().list(userBackupThread.getUserId())
					, userBackupThread.errorHandler);
			
			long backupIdentifier = backupCollector.getBackupIdentifier();
			long userUniqueId = userBackupThread.getUserUniqueId();
			GESDumper mailboxTreeDumper = backupCollector.getMailboxTreeDumper();

			for(Label label : listLabelsResponse.getLabels())
			{
				HashMap<String, Object> source = new HashMap<>();
				source.put("id", label.getId()); 
				// System labels get display names from KNOWN_LABEL_NAMES; user labels keep their
				// own names.
				source.put("name", label.getType().equalsIgnoreCase("SYSTEM") ? 
						autoChangeKnownLabelName(label.getName()) : label.getName());
				source.put("label_list_visibility", label.getLabelListVisibility());
				source.put("message_list_visibility", label.getMessageListVisibility());
				source.put("backup_identifier", backupIdentifier);
				source.put("user_unique_id", userUniqueId);
				source.put("type", "mail_label");

				// Colors are stored only for user labels that carry a color.
				if(label.getType().equals("user") && label.getColor() != null)
				{
					source.put("background_color", label.getColor().getBackgroundColor());
					source.put("text_color", label.getColor().getTextColor());
				}

				mailboxTreeDumper.indexDocument(new ESIndexer.Document(mailboxTreeDumper.getIndexName(), "_doc", true).setSource(source)
						, userBackupThread.indexedDocsCountTree);

				labelIdsVsName.put(label.getId(), label.getName());
			}
		}
		catch(Exception e)
		{
			terminate(e);
		}
	}
	
	private void doFirstFullBackup()
	{
		try
		{
			if(isForceTerminated())
			{
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());

			GMailFirstFullBackup backupObject = new GMailFirstFullBackup(this);
			backupObject.initialize();

			// Listing returns message ids only, 500 per page, including spam and trash; the helper
			// stores the ids, and contents are fetched later in finish.
			Gmail.Users.Messages.List request = service.users().messages().list(userBackupThread.getUserId()).setMaxResults(500L).setIncludeSpamTrash(true);
			if(retentionDateQuery != null)
			{
				request.setQ(retentionDateQuery);
			}

			ListMessagesResponse response = GRequestUtil.execute(request, userBackupThread.errorHandler);
			String pageToken;
			while(true)
			{
				// A page with no message list ends the loop, as does a forced termination; finish
				// still runs afterwards and returns early itself when the run was terminated.
				if(response.getMessages() == null || isForceTerminated())
				{
					break;
				}
				
				backupObject.addToMessagesToBeBackedUp(response.getMessages());

				if(response.getNextPageToken() == null)
				{
					break;
				}
				else
				{
					pageToken = response.getNextPageToken();
					request.setPageToken(pageToken);

					response = GRequestUtil.execute(request, userBackupThread.errorHandler);
				}
			}
			
			backupObject.finish();
		}
		catch(Exception e)
		{
			terminate(e);
		}
	}
	
	private void doSuccessiveFullBackup()
	{
		try
		{
			if(isForceTerminated())
			{
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());

			GMailSuccessiveFullBackup backupObject = new GMailSuccessiveFullBackup(this);
			backupObject.initialize();

			Gmail.Users.Messages.List request = service.users().messages().list(userBackupThread.getUserId()).setMaxResults(500L).setIncludeSpamTrash(true);
			if(retentionDateQuery != null)
			{
				request.setQ(retentionDateQuery);
			}

			ListMessagesResponse response = GRequestUtil.execute(request, userBackupThread.errorHandler);
			String pageToken;
			while(true)
			{
				if(response.getMessages() == null || isForceTerminated())
				{
					break;
				}
				
				// Paging is the same as in doFirstFullBackup, but the ids go to the
				// successive-full helper for syncing against what is already indexed.
				backupObject.addToMessagesToBeSynced(response.getMessages());

				if(response.getNextPageToken() == null)
				{
					break;
				}
				else
				{
					pageToken = response.getNextPageToken();
					request.setPageToken(pageToken);

					response = GRequestUtil.execute(request, userBackupThread.errorHandler);
				}
			}
			
			backupObject.finish();
		}
		catch(Exception e)
		{
			terminate(e);
		}
	}
	
	private void doIncrementalBackup(BigInteger startHistoryId)
	{
		try
		{
			if(isForceTerminated())
			{
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());

			GMailIncrementalBackup backupObject = new GMailIncrementalBackup(this);
			backupObject.initialize();

			// Pages through the history records that follow the stored start id, 500 per page.
			Gmail.Users.History.List request = service.users().history().list(userBackupThread.getUserId()).setMaxResults(500L).setStartHistoryId(startHistoryId);

			ListHistoryResponse response = GRequestUtil.execute(request, userBackupThread.errorHandler);
			String pageToken;
			while(true)
			{
				if(response.getHistory() == null || isForceTerminated())
				{
					break;
				}
				
				backupObject.processHistoryEntries(response.getHistory());

				if(response.getNextPageToken() == null)
				{
					break;
				}
				else
				{
					pageToken = response.getNextPageToken();
					request.setPageToken(pageToken);

					response = GRequestUtil.execute(request, userBackupThread.errorHandler);
				}
			}
			
			backupObject.finishBackup();
		}
		catch(GoogleJsonResponseException e)
		{
			// A 404 means the stored start id can no longer be used. The items already indexed for
			// this backup identifier are deleted, and a successive full pass rebuilds the mailbox.
			if(e.getDetails().getCode() == 404)
			{
				GUtil.getLogger().logMessage("info", this + " History id expired. Doing full backup...");

				// The content index is refreshed first so that recently indexed documents are
				// visible to the delete that follows.
				backupCollector.getMailboxContentDumper().refresh();
				GItemsExplorerServer.deleteMailItems(userBackupThread.getUserUniqueId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier()
						, backupCollector.getRepositoryId());
				// Buffered rows are flushed before the delete so that they reach the table and are
				// removed as well.
				backupCollector.getTempTableDumper().flush();
				backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 0);

				doSuccessiveFullBackup();
			}
			else
			{
				terminate(e);
			}
		}
		catch(Exception e)
		{
			terminate(e);
		}
	}
	
	@Override
	public void updateRunningStatus() {
		// Saves the last completed batch position into the sync details, as runTask's finally
		// block does.
		if(getHistoryIdOfLastSuccessfulBatch() != null)
		{
			userBackupThread.setSyncDetails("MAIL_HISTORY_ID", getHistoryIdOfLastSuccessfulBatch().toString());
		}
	}

	/**
	 * Count and size are pushed to both the per-user thread and the collector.
	 */
	public void setSuccessfulItemsCount(final long count) {
		userBackupThread.setMailItemsCount(count);
		backupCollector.setMailItemsCount(count);
	}

	public void setSuccessfulItemsSize(final long size) {
		userBackupThread.setMailItemsSize(size);
		backupCollector.setMailItemsSize(size);
	}

	/**
	 * Keeps the maximum: a smaller or equal id is ignored, so batches can report in any order.
	 * Synchronization makes the compare and the assignment one step.
	 */
	public synchronized void setHistoryId(BigInteger historyId)
	{
		if(this.historyId == null || this.historyId.compareTo(historyId) < 0)
		{
			this.historyId = historyId;
		}
	}

	public synchronized void setHistoryIdForModifiedOrDeleted(BigInteger historyId)
	{
		if(historyIdForModifiedOrDeleted == null || historyIdForModifiedOrDeleted.compareTo(historyId) < 0)
		{
			historyIdForModifiedOrDeleted = historyId;
		}
	}

	/**
	 * Copies the highest reported id into the completed position; helpers call this after a batch
	 * succeeds.
	 */
	public void setHistoryIdOfLastSuccessfulBatch()
	{
		if(this.historyId != null)
		{
			historyIdOfLastSuccessfulBatch = new BigInteger(this.historyId.toString());
		}
	}

	/**
	 * Raises the completed position to the pre-pass profile id when that is larger. For example,
	 * if batches reached 900 and the profile id was 1000, 1000 is saved; if batches reached 1200,
	 * 1200 stays.
	 */
	public void setHistoryIdOfLastSuccessfulBatchIncludingModifiedAndDeleted()
	{
		if(historyIdForModifiedOrDeleted != null && ( historyIdOfLastSuccessfulBatch == null || historyIdOfLastSuccessfulBatch.compareTo(historyIdForModifiedOrDeleted) < 0))
		{
			historyIdOfLastSuccessfulBatch = new BigInteger(historyIdForModifiedOrDeleted.toString());
		}
	}

	public BigInteger getHistoryIdOfLastSuccessfulBatch()
	{
		return historyIdOfLastSuccessfulBatch;
	}

	boolean retentionCheck(Message message)
	{
		// internalDate is epoch milliseconds, which the Date constructor takes directly.
		return backupCollector.retentionCheck(new Date(message.getInternalDate()));
	}

	public List<String> getLabelNamesFromIds(List<String> labelIds)
	{
		ArrayList<String> labelNames = new ArrayList<>(labelIds.size());
		for(String labelId : labelIds)
		{
			// Unknown ids resolve to no name and are dropped, as are excluded labels. Exclusion is
			// tested on the raw name, so CATEGORY_SOCIAL is dropped rather than shown as Social.
			String labelName = labelIdsVsName.getOrDefault(labelId, ""); 
			if(!labelName.equals("") &&  !EXCLUDED_LABELS_FOR_UI.contains(labelName))
			{
				labelNames.add(autoChangeKnownLabelName(labelName));
			}
		}

		return labelNames;
	}
	
	@Override
	public String toString() {
		return "Mail " + userBackupThread;
	}

	private static final HashMap<String, String> KNOWN_LABEL_NAMES = CollectionUtil.newHashMapWithExpectedSize(15);
	static
	{
		KNOWN_LABEL_NAMES.put("INBOX", "Inbox");
		KNOWN_LABEL_NAMES.put("SPAM", "Spam");
		KNOWN_LABEL_NAMES.put("TRASH", "Trash");
		KNOWN_LABEL_NAMES.put("UNREAD", "Unread");
		KNOWN_LABEL_NAMES.put("STARRED", "Starred");
		KNOWN_LABEL_NAMES.put("IMPORTANT", "Important");
		KNOWN_LABEL_NAMES.put("SENT", "Sent");
		KNOWN_LABEL_NAMES.put("DRAFT", "Draft");
		KNOWN_LABEL_NAMES.put("CATEGORY_PERSONAL", "Primary");
		KNOWN_LABEL_NAMES.put("CATEGORY_SOCIAL", "Social");
		KNOWN_LABEL_NAMES.put("CATEGORY_PROMOTIONS", "Promotions");
		KNOWN_LABEL_NAMES.put("CATEGORY_UPDATES", "Updates");
		KNOWN_LABEL_NAMES.put("CATEGORY_FORUMS", "Forums");
		KNOWN_LABEL_NAMES.put("ALL_MAIL", "All Mail");
		KNOWN_LABEL_NAMES.put("CHAT", "Chat");
	}
	
	/**
	 * SENT becomes Sent, while a name not in the table, such as a user label Projects, is returned
	 * unchanged.
	 */
	static String autoChangeKnownLabelName(String labelName) 
	{
		return KNOWN_LABEL_NAMES.getOrDefault(labelName, labelName); 
	}
	
}
