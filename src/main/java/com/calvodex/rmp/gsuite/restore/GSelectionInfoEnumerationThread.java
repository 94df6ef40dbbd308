/*
 * Expands a restore's selection JSON into individual backed-up items for each configured user.
 * Items are written as rows into the collector's temp table dumper through search objects, and
 * each user is then handed to the collector's children thread pool. For each user, runTask picks
 * one of three paths: the advanced-search filter, a whole-account selection, or per-service
 * selections for mail, contacts, calendar and drive. It then flushes the dumper and counts that
 * user's rows for progress. The restoreSearchObject field holds the most recently created restore
 * search so a force termination can stop it, and the children pool is shut down when the user loop
 * ends, normally or by exception.
 */
package com.calvodex.rmp.gsuite.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GRestoreSearchObject;
import com.calvodex.rmp.gsuite.search.GSearchObject;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker thread driven by a GRestoreCollector. The collector supplies the selection, the backup
 * ids, the temp table dumper and the children pool. This thread only enumerates, and queues each
 * user's details, success flag and row count to that pool.
 */
@SuppressWarnings("rawtypes")
public class GSelectionInfoEnumerationThread extends GRestoreWorkerThread
{

	private final GRestoreCollector restoreCollector;
	/**
	 * Replaced by each enumeration call just before its search runs; updateRunningStatus reads it
	 * to terminate the search in progress on force termination. It stays null until the first
	 * restore search object is built.
	 */
	private GRestoreSearchObject restoreSearchObject = null;
	/**
	 * These three fields are set only when the selection carries FILTER. A non-null filter sends
	 * every user down the advanced-search methods: TYPE chooses which one, and
	 * RECURSIVE_FOLDER_SELECTION decides whether drive folders matched by the filter are expanded
	 * fully.
	 */
	JSONArray advancedSearchFilter = null;
	String advancedSearchItemType = null;
	boolean advancedSearchRecursivelySelectFolders = false;

	/**
	 * Progress step created in the constructor, updated with the current user's email during the
	 * loop and with the final status in finishDBUpdate.
	 */
	private final GStep currentStep;

	GSelectionInfoEnumerationThread(GRestoreCollector restoreCollector)
	{
		this.restoreCollector = restoreCollector;
		// The step is created and pushed with the enumerating status as soon as the thread is
		// built, before runTask starts.
		this.currentStep = new GRestoreStep(this.restoreCollector.getRestoreIdentifier(), 8, -2).setStep("rmp.gsuite.restore.enumerating_selected_items").update();

		GUtil.getLogger().logMessage("info", this + " object created");
	}

	@Override
	public void runTask()
	{
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");

			JSONObject selectionInfo = this.restoreCollector.getSelectionInfo();

			// FILTER, TYPE and RECURSIVE_FOLDER_SELECTION are read together; if FILTER is present
			// without the other two keys, the getter throws and the outer catch terminates the
			// thread.
			if (selectionInfo.has("FILTER"))
			{
				this.advancedSearchFilter = selectionInfo.getJSONArray("FILTER");
				this.advancedSearchItemType = selectionInfo.getString("TYPE");
				this.advancedSearchRecursivelySelectFolders = selectionInfo.getBoolean("RECURSIVE_FOLDER_SELECTION");
			}

			// User selections are keyed by the user's unique id as a string, so each key is parsed
			// back to a long below.
			JSONArray configuredUsers = selectionInfo.getJSONObject("USERS").names();

			// If no users are configured, then the above API returns null.
			if (configuredUsers == null)
			{
				configuredUsers = new JSONArray();
			}

			// A force termination breaks out before the next user, so users not yet reached are
			// never handed to the children pool.
			for (int i = 0; i < configuredUsers.length(); i++)
			{
				// Force termination check
				if (isForceTerminated())
				{
					break;
				}

				// The parse and the detail lookup sit outside the per-user try. A non-numeric key
				// or a lookup failure therefore reaches the outer catch and terminates the whole
				// enumeration, rather than marking only this user failed.
				long userUniqueId = Long.parseLong(configuredUsers.get(i).toString());

				// Get user object details
				HashMap<String, Object> userDetails = GUserUtil.getUserDetails(userUniqueId);

				// The step message shows this user's primary email while their items are
				// enumerated.
				this.currentStep.setStepMessage("rmp.gsuite.restore.enumerating_selected_items_user", (String) userDetails.get("PRIMARY_EMAIL"));

				// Both start as success with nothing counted; totalItems stays 0 when an exception
				// hits before the count is taken.
				boolean isEnumerationSuccessful = true;
				int totalItems = 0;

				try
				{
					JSONObject userSelectionInfo = selectionInfo.getJSONObject("USERS").getJSONObject(String.valueOf(userUniqueId));

					long backupIdentifier;

					// A per-user BACKUP_IDENTIFIER overrides the collector's default for this user
					// only, so users in one restore can point at different backups.
					if (!userSelectionInfo.has("BACKUP_IDENTIFIER"))
					{
						backupIdentifier = this.restoreCollector.getBackupIdentifier();
					}
					else
					{
						backupIdentifier = userSelectionInfo.getLong("BACKUP_IDENTIFIER");
					}

					// Stored in the user details so the identifier chosen here travels with the
					// user to the children pool.
					userDetails.put("BACKUP_IDENTIFIER", backupIdentifier);

					boolean isFullySelected = userSelectionInfo.optBoolean("IS_FULLY_SELECTED", false);

					// With an advanced filter, a fully selected user passes null, so no selected
					// or unselected list narrows the filter results; otherwise the user's own
					// object supplies those lists. A TYPE matching none of the four cases runs no
					// enumeration and leaves the user marked successful.
					if (this.advancedSearchFilter != null)
					{
						switch (this.advancedSearchItemType)
						{
							case "mail":
								isEnumerationSuccessful = enumerateMailItemsAdvancedSearch(userUniqueId, backupIdentifier, isFullySelected ? null : userSelectionInfo);
								break;
							case "contact":
								isEnumerationSuccessful = enumerateContactItemsAdvancedSearch(userUniqueId, backupIdentifier, isFullySelected ? null : userSelectionInfo);
								break;
							case "event":
								isEnumerationSuccessful = enumerateCalendarEventsAdvancedSearch(userUniqueId, backupIdentifier, isFullySelected ? null : userSelectionInfo);
								break;
							case "file":
								isEnumerationSuccessful = enumerateDriveFilesAdvancedSearch(userUniqueId, backupIdentifier, isFullySelected ? null : userSelectionInfo);
								break;
						}
					}
					else if (isFullySelected)
					{
						// Chained with && so the first failing service skips the rest. For
						// example, if mail returns false, contacts, calendar and drive are not
						// enumerated and the user is reported as failed.
						isEnumerationSuccessful = isEnumerationSuccessful && enumerateAllMailItems(userUniqueId, backupIdentifier);
						isEnumerationSuccessful = isEnumerationSuccessful && enumerateAllContactItems(userUniqueId, backupIdentifier);
						isEnumerationSuccessful = isEnumerationSuccessful && enumerateAllCalendarEvents(userUniqueId, backupIdentifier);
						isEnumerationSuccessful = isEnumerationSuccessful && enumerateAllDriveFiles(userUniqueId, backupIdentifier);
					}
					else
					{
						// Only services present in the user's selection are enumerated, and the
						// same && chain skips later services after a failure.
						if (userSelectionInfo.has("MAIL"))
						{
							isEnumerationSuccessful = isEnumerationSuccessful && enumerateMailItems(userUniqueId, backupIdentifier, userSelectionInfo.getJSONObject("MAIL"));
						}

						if (userSelectionInfo.has("CONTACTS"))
						{
							isEnumerationSuccessful = isEnumerationSuccessful && enumerateContactItems(userUniqueId, backupIdentifier, userSelectionInfo.getJSONObject("CONTACTS"));
						}

						if (userSelectionInfo.has("CALENDAR"))
						{
							isEnumerationSuccessful = isEnumerationSuccessful && enumerateCalendarEvents(userUniqueId, backupIdentifier, userSelectionInfo.getJSONObject("CALENDAR"));
						}

						if (userSelectionInfo.has("DRIVE"))
						{
							isEnumerationSuccessful = isEnumerationSuccessful && enumerateDriveFiles(userUniqueId, backupIdentifier, userSelectionInfo.getJSONObject("DRIVE"));
						}
					}

					// Force flush the temp table before fetching the count
					this.restoreCollector.getTempTableDumper().flush();

					// Get the total number of items enumerated from the temp table, in order to make progress bar calculation consistent
					String tableName = this.restoreCollector.getTempTableDumper().getTableName();

					// Counts this user's rows but leaves out rows typed mail_label, contact_group
					// and calendar; folder rows written by the drive methods are typed folder and
					// are therefore counted.
					Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(

							Column.getColumn(tableName, "TYPE"), new String[] { "mail_label", "contact_group", "calendar" }, QueryConstants.NOT_IN);

					totalItems = this.restoreCollector.getTempTableDumper().getCount(criteria);
				}
				catch (Exception e)
				{
					GUtil.getLogger().logExceptionStackTrace(this, e);
					// Any failure in this user's enumeration or count marks only this user failed,
					// and the loop moves on to the next user.
					isEnumerationSuccessful = false;
				}
				finally
				{
					// Runs for every user that got past the detail lookup, success or not, so the
					// pool receives each such user with its flag and count.
					this.restoreCollector.addToChildrenThreadPool(userUniqueId, userDetails, isEnumerationSuccessful, totalItems);
				}
			}
		}
		catch (Exception e)
		{
			// Failures outside the per-user block end the whole enumeration through terminate.
			terminate(e);
		}
		finally
		{
			// Because this runs in finally, the pool is shut down on normal completion, after a
			// force-termination break and after an exception alike.
			this.restoreCollector.shutDownChildrenThreadPool();
			GUtil.getLogger().logInfo(this + " completed. Status: " + this.getStatusString());
		}
	}

	@Override
	public void updateRunningStatus()
	{
		// Stops the search in progress on force termination. Any exception from terminate,
		// including when no search has been created yet, is ignored so the step update below still
		// runs.
		if (isForceTerminated())
		{
			try
			{
				this.restoreSearchObject.terminate();
			}
			catch (Exception ignore)
			{
			}
		}
		this.currentStep.update();
	}

	@Override
	public void finishDBUpdate()
	{
		GUtil.getLogger().logMessage("info", this + " Enumerated " + this.restoreCollector.getTotalItems() + " items selected for restore");

		// Sets step status 1 with the enumerated message on success, or 0 with the failure message
		// otherwise. Both report the collector's total item count and clear the per-user message.
		this.currentStep.setStepStatus(this.isSuccessful() ? 1 : 0).setStep(this.isSuccessful() ? "rmp.gsuite.restore.enumerated_selected_items" : "rmp.gsuite.restore.enumeration_failed", String.valueOf(this.restoreCollector.getTotalItems())).setStepMessage("").update();
	}

	/*
	 * Enumerates entire mail of the given user
	 */
	private boolean enumerateAllMailItems(long userUniqueId, long backupIdentifier)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			// No selection lists or additional queries are set, so nothing narrows the search
			// beyond service, user and backup.
			JSONObject params = new JSONObject();
			params.put("service", 0);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "mail");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

			// Success is the negation of the isFailed flag in the returned map; exceptions are
			// logged and reported as false below.
			return !(Boolean) this.restoreSearchObject.enumerateSelectionInfoMail().get("isFailed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates the given labels of the given user. The argument passed as "labelsSelectionInfo" contain the selection info of the given user's mail labels.
	 */
	private boolean enumerateMailItems(long userUniqueId, long backupIdentifier, JSONObject labelsSelectionInfo)
	{
		try
		{
			boolean isEnumerationSuccessful = true;

			// A fully selected mail object defers to enumerateAllMailItems and ignores any LABELS
			// inside it.
			if (labelsSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
			{
				return this.enumerateAllMailItems(userUniqueId, backupIdentifier);
			}

			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 0);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "mail");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);

			JSONArray labels = labelsSelectionInfo.getJSONObject("LABELS").names();
			// If no labels are selected, then the above API returns null.
			if (labels == null)
			{
				labels = new JSONArray();
			}

			for (int i = 0; i < labels.length(); i++)
			{
				if (isForceTerminated())
				{
					return false;
				}

				// One params object is reused for every label, so the selection lists are removed
				// at the top of each pass to keep one label's lists out of the next label's
				// search.
				params.remove("unselectedItems");
				params.remove("selectedItems");

				if (!labels.get(i).equals("")) // An empty key adds no label filter
				{
					params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("label_ids", labels.get(i)));
				}

				JSONObject labelSelectionInfo = labelsSelectionInfo.getJSONObject("LABELS").getJSONObject(labels.get(i).toString());

				// Within a partly selected label, UN_SELECTED_ITEMS wins when both lists are
				// present; a fully selected label sends neither list.
				if (!labelSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
				{
					if (labelSelectionInfo.has("UN_SELECTED_ITEMS"))
					{
						params.put("unselectedItems", labelSelectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
					}
					else if (labelSelectionInfo.has("SELECTED_ITEMS"))
					{
						params.put("selectedItems", labelSelectionInfo.getJSONArray("SELECTED_ITEMS"));
					}
				}
				// Each label gets its own search object, and each one replaces restoreSearchObject
				// so termination targets the current label.
				this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

				// Once a label fails, && stops later labels' searches from running, though the
				// loop still walks the remaining keys and returns false.
				isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) this.restoreSearchObject.enumerateSelectionInfoMail().get("isFailed");
			}
			return isEnumerationSuccessful;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates entire contacts of the given user
	 */
	private boolean enumerateAllContactItems(long userUniqueId, long backupIdentifier)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 1);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "contact");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

			return !(Boolean) this.restoreSearchObject.enumerateSelectionInfoContacts().get("isFailed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates the given contact groups of the given user. The argument passed as "contactGroupsSelectionInfo" contain the selection info of the given user's contact groups.
	 */
	private boolean enumerateContactItems(long userUniqueId, long backupIdentifier, JSONObject contactGroupsSelectionInfo)
	{
		try
		{
			boolean isEnumerationSuccessful = true;

			// A fully selected contacts object defers to enumerateAllContactItems and ignores any
			// CONTACT_GROUPS inside it.
			if (contactGroupsSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
			{
				return this.enumerateAllContactItems(userUniqueId, backupIdentifier);
			}

			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 1);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "contact");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);

			JSONArray contactGroups = contactGroupsSelectionInfo.getJSONObject("CONTACT_GROUPS").names();
			// If no contact groups are selected, then the above API returns null.
			if (contactGroups == null)
			{
				contactGroups = new JSONArray();
			}

			for (int i = 0; i < contactGroups.length(); i++)
			{
				if (isForceTerminated())
				{
					return false;
				}

				params.remove("unselectedItems");
				params.remove("selectedItems");

				// Contact groups are filtered through additionalQuery2 on the label_ids field,
				// where mail labels use additionalQuery1.
				if (!contactGroups.get(i).equals("")) // An empty key adds no group filter
				{
					params.put("additionalQuery2", ESQueryUtil.getTermQueryBuilder("label_ids", contactGroups.get(i)));
				}

				JSONObject contactGroupSelectionInfo = contactGroupsSelectionInfo.getJSONObject("CONTACT_GROUPS").getJSONObject(contactGroups.get(i).toString());

				// UN_SELECTED_ITEMS wins over SELECTED_ITEMS for a partly selected group.
				if (!contactGroupSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
				{
					if (contactGroupSelectionInfo.has("UN_SELECTED_ITEMS"))
					{
						params.put("unselectedItems", contactGroupSelectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
					}
					else if (contactGroupSelectionInfo.has("SELECTED_ITEMS"))
					{
						params.put("selectedItems", contactGroupSelectionInfo.getJSONArray("SELECTED_ITEMS"));
					}
				}

				this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

				// After the first failed group, && skips the searches for the remaining groups.
				isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) this.restoreSearchObject.enumerateSelectionInfoContacts().get("isFailed");

			}
			return isEnumerationSuccessful;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates entire event items of the given user
	 */
	private boolean enumerateAllCalendarEvents(long userUniqueId, long backupIdentifier)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			// Builds the shape enumerateCalendarEvents accepts: CALENDARS maps each backed-up
			// calendar id to a fully selected entry. The wrapper has no top-level
			// IS_FULLY_SELECTED, so the call below does not loop back here.
			JSONObject calendarSelectionInfo = new JSONObject();

			// Only the id field is requested, and each hit's id becomes a key of the selection.
			for (SearchHit calendar : GBackupExplorerServer.getCalendarSearchHits(null, this.restoreCollector.getBackupId(), backupIdentifier, userUniqueId, null, "id"))
			{
				calendarSelectionInfo.put((String) calendar.getSourceAsMap().get("id"), new JSONObject().put("IS_FULLY_SELECTED", true));
			}

			return this.enumerateCalendarEvents(userUniqueId, backupIdentifier, new JSONObject().put("CALENDARS", calendarSelectionInfo));
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates the given calendars of the given user. The argument passed as "calendarsSelectionInfo" contain the selection info of the given user's calendars.
	 */
	private boolean enumerateCalendarEvents(long userUniqueId, long backupIdentifier, JSONObject calendarsSelectionInfo)
	{
		try
		{
			boolean isEnumerationSuccessful = true;

			// A top-level IS_FULLY_SELECTED delegates to enumerateAllCalendarEvents, which
			// rebuilds the selection from every backed-up calendar of the user.
			if (calendarsSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
			{
				return this.enumerateAllCalendarEvents(userUniqueId, backupIdentifier);
			}

			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 2);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "event");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);

			JSONArray calendars = calendarsSelectionInfo.getJSONObject("CALENDARS").names();
			// If no calendars are selected, then the above API returns null
			if (calendars == null)
			{
				calendars = new JSONArray();
			}

			for (int i = 0; i < calendars.length(); i++)
			{
				if (isForceTerminated())
				{
					return false;
				}

				params.remove("unselectedItems");
				params.remove("selectedItems");

				// Unlike mail labels, every calendar key, empty or not, adds a calendar_id term
				// filter, overwriting the previous calendar's filter.
				params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("calendar_id", calendars.get(i)));

				JSONObject calendarSelectionInfo = calendarsSelectionInfo.getJSONObject("CALENDARS").getJSONObject(calendars.get(i).toString());

				// UN_SELECTED_ITEMS wins over SELECTED_ITEMS for a partly selected calendar.
				if (!calendarSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
				{
					if (calendarSelectionInfo.has("UN_SELECTED_ITEMS"))
					{
						params.put("unselectedItems", calendarSelectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
					}
					else if (calendarSelectionInfo.has("SELECTED_ITEMS"))
					{
						params.put("selectedItems", calendarSelectionInfo.getJSONArray("SELECTED_ITEMS"));
					}
				}

				this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

				isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) this.restoreSearchObject.enumerateSelectionInfoCalendar().get("isFailed");
			}
			return isEnumerationSuccessful;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates entire drive items of the given user
	 */
	private boolean enumerateAllDriveFiles(long userUniqueId, long backupIdentifier)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			// Requests only the id field of each root folder in the user's drive backup.
			ArrayList<Map<String, Object>> rootFolders = GBackupExplorerServer.getRootFolders(null, this.restoreCollector.getBackupId(), backupIdentifier, userUniqueId, new ArrayList<>(Collections.singletonList("id")));

			if (rootFolders == null)
			{
				// Return failure and don't attempt to select entire drive if error is occurring while enumerating the root folders
				return false;
			}

			// An empty list of root folders counts as success with nothing enumerated.
			if (rootFolders.size() > 0)
			{
				// Each root folder is passed to enumerateDriveFiles as its own one-entry, fully
				// selected map; the first failing root stops the rest and returns false.
				for (Map<String, Object> rootFolder : rootFolders)
				{
					if (isForceTerminated())
					{
						return false;
					}

					// Select each root folder fully
					if (!this.enumerateDriveFiles(userUniqueId, backupIdentifier, new JSONObject().put((String) rootFolder.get("id"), new JSONObject().put("IS_FULLY_SELECTED", true))))
					{
						return false;
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerates the given drive items of the given user. The argument passed as "folderSelectionInfo" contain the selection info of the given user's drive folders, keyed by folder ID.
	 */
	@SuppressWarnings("unchecked")
	private boolean enumerateDriveFiles(long userUniqueId, long backupIdentifier, JSONObject folderSelectionInfo)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			boolean isEnumerationSuccessful = true;

			JSONObject params = new JSONObject();
			params.put("service", 3);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "file");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);

			// Folder IDs of the selection
			JSONArray folders = folderSelectionInfo.names();

			// If no folders are selected, then the above API returns null.
			if (folders == null)
			{
				folders = new JSONArray();
			}

			// Example: {A: {IS_FULLY_SELECTED: true}} with sub folders B and C in the backup
			// enumerates A's files, gives A a FOLDERS map with B and C fully selected, writes
			// folder rows B and C with parent A, then recurses into that map.
			for (int i = 0; i < folders.length(); i++)
			{
				if (isForceTerminated())
				{
					return false;
				}

				// includeFields is set for the sub folder search further down, so it is removed
				// along with the selection lists before the next folder's file search.
				params.remove("unselectedItems");
				params.remove("selectedItems");
				params.remove("includeFields");

				JSONObject folderSelection = folderSelectionInfo.getJSONObject(folders.get(i).toString());

				// UN_SELECTED_ITEMS wins over SELECTED_ITEMS for a partly selected folder.
				if (!folderSelection.optBoolean("IS_FULLY_SELECTED", false))
				{
					if (folderSelection.has("UN_SELECTED_ITEMS"))
					{
						params.put("unselectedItems", folderSelection.getJSONArray("UN_SELECTED_ITEMS"));
					}
					else if (folderSelection.has("SELECTED_ITEMS"))
					{
						params.put("selectedItems", folderSelection.getJSONArray("SELECTED_ITEMS"));
					}
				}

				// Add the non folder items directly under this folder
				this.restoreSearchObject = new GRestoreSearchObject(params.put("additionalQuery1", new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("parent", folders.get(i))).mustNot(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder"))), this.restoreCollector.getTempTableDumper());

				// params.put returns the same params object. The selection lists set above
				// therefore remain in params when the sub folder search is built below, and
				// additionalQuery1 is replaced there.
				isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) this.restoreSearchObject.enumerateSelectionInfoDrive().get("isFailed");

				// Fetch the IDs of the sub folders directly under this folder
				GSearchObject folderSearchObject = new GSearchObject(params.put("additionalQuery1", new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("parent", folders.get(i))).must(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder"))).put("includeFields", (Object) new ArrayList(Collections.singletonList("id"))));

				// The folder search asks only for ids and is a plain GSearchObject, so it is not
				// stored in restoreSearchObject and a force termination cannot stop it through
				// updateRunningStatus.
				HashMap<String, Object> searchResponse = folderSearchObject.getSearchResults();

				isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) searchResponse.get("isFailed");

				// Results are read from the first entry of the users list; its items are the sub
				// folder maps, each carrying an id.
				ArrayList<Map<String, Object>> folderItems = (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Object>) searchResponse.get("users")).get(0)).get("items");

				// A FOLDERS map is created only when sub folders exist; entries the caller already
				// put in FOLDERS keep their own partial selection.
				if (folderItems.size() > 0 && !folderSelection.has("FOLDERS"))
				{
					folderSelection.put("FOLDERS", new JSONObject());
				}

				// Sub folders without their own selection are selected fully
				for (Map<String, Object> folder : folderItems)
				{
					if (isForceTerminated())
					{
						return false;
					}

					// The has check below keeps an explicit partial selection for this sub folder
					// from being overwritten by a full one.
					String folderId = (String) folder.get("id");

					if (!folderSelection.getJSONObject("FOLDERS").has(folderId))
					{
						folderSelection.getJSONObject("FOLDERS").put(folderId, new JSONObject().put("IS_FULLY_SELECTED", true));
					}
				}

				// Clear this folder's own selection before recursing into its sub folders
				folderSelection.remove("IS_FULLY_SELECTED");
				// These removals, together with the FOLDERS removal at the end of the pass, change
				// the JSON passed in, leaving each processed folder's entry without its selection
				// keys.
				folderSelection.remove("SELECTED_ITEMS");
				folderSelection.remove("UN_SELECTED_ITEMS");

				// Every child folder id in FOLDERS gets a folder row with this folder as parent
				// before recursing, whether the caller listed it or it was added above.
				if (folderSelection.has("FOLDERS"))
				{
					JSONArray childrenFolderIds = folderSelection.getJSONObject("FOLDERS").names();

					// names() returns null for an empty FOLDERS object, which happens when the
					// caller supplied one with no keys.
					if (childrenFolderIds == null)
					{
						childrenFolderIds = new JSONArray();
					}

					for (int j = 0; j < childrenFolderIds.length(); j++)
					{
						if (isForceTerminated())
						{
							return false;
						}

						String childFolderId = childrenFolderIds.getString(j);

						/*
						 * Adds a folder row into the temp table with the following parameters:
						 *
						 * userUniqueId: The user unique id of that particular user
						 * service: 3 as it denotes the Drive service
						 * type: "folder"
						 * itemId: The ID of the child folder
						 * parentId: The ID of the parent folder
						 */

						this.restoreCollector.getTempTableDumper().addRow(userUniqueId, 3, "folder", childFolderId, folders.get(i).toString());
					}

					// Recursion descends one tree level per call, taking the FOLDERS map as the
					// next selection; once the result is false, && skips this recursion and the
					// file searches of later folders.
					isEnumerationSuccessful = isEnumerationSuccessful && this.enumerateDriveFiles(userUniqueId, backupIdentifier, folderSelection.getJSONObject("FOLDERS"));
				}
				// Removed after recursion, so the entry holds no FOLDERS map once this folder is
				// done.
				folderSelection.remove("FOLDERS");
			}
			return isEnumerationSuccessful;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerate mail using advanced search filter data
	 */
	private boolean enumerateMailItemsAdvancedSearch(long userUniqueId, long backupIdentifier, JSONObject selectionInfo)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 0);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "mail");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			// uiFilter carries the FILTER array from the selection, shared by every user of this
			// restore.
			params.put("uiFilter", this.advancedSearchFilter);

			// Here SELECTED_ITEMS takes precedence over UN_SELECTED_ITEMS, the reverse of the
			// per-label and per-folder methods. A null selection, passed for fully selected users,
			// sends neither list.
			if (selectionInfo != null)
			{
				if (selectionInfo.has("SELECTED_ITEMS"))
				{
					params.put("selectedItems", selectionInfo.getJSONArray("SELECTED_ITEMS"));
				}
				else if (selectionInfo.has("UN_SELECTED_ITEMS"))
				{
					params.put("unselectedItems", selectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
				}
			}

			this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

			return !(Boolean) this.restoreSearchObject.enumerateSelectionInfoMail().get("isFailed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerate contacts using advanced search filter data
	 */
	private boolean enumerateContactItemsAdvancedSearch(long userUniqueId, long backupIdentifier, JSONObject selectionInfo)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 1);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "contact");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			// The same filter array is applied to contacts; selection list precedence matches the
			// mail variant.
			params.put("uiFilter", this.advancedSearchFilter);

			if (selectionInfo != null)
			{
				if (selectionInfo.has("SELECTED_ITEMS"))
				{
					params.put("selectedItems", selectionInfo.getJSONArray("SELECTED_ITEMS"));
				}
				else if (selectionInfo.has("UN_SELECTED_ITEMS"))
				{
					params.put("unselectedItems", selectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
				}
			}

			this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

			return !(Boolean) this.restoreSearchObject.enumerateSelectionInfoContacts().get("isFailed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerate calendar events using advanced search filter data
	 */
	private boolean enumerateCalendarEventsAdvancedSearch(long userUniqueId, long backupIdentifier, JSONObject selectionInfo)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			JSONObject params = new JSONObject();
			params.put("service", 2);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "event");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			// The same filter array is applied to events; selection list precedence matches the
			// mail variant.
			params.put("uiFilter", this.advancedSearchFilter);

			if (selectionInfo != null)
			{
				if (selectionInfo.has("SELECTED_ITEMS"))
				{
					params.put("selectedItems", selectionInfo.getJSONArray("SELECTED_ITEMS"));
				}
				else if (selectionInfo.has("UN_SELECTED_ITEMS"))
				{
					params.put("unselectedItems", selectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
				}
			}

			this.restoreSearchObject = new GRestoreSearchObject(params, this.restoreCollector.getTempTableDumper());

			return !(Boolean) this.restoreSearchObject.enumerateSelectionInfoCalendar().get("isFailed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	/*
	 * Enumerate drive files using advanced search filter data
	 */
	private boolean enumerateDriveFilesAdvancedSearch(long userUniqueId, long backupIdentifier, JSONObject selectionInfo)
	{
		try
		{
			if (isForceTerminated())
			{
				return false;
			}

			String rootFolderId = null;

			// Ends with the id of the last root folder whose id is not the string -1; if every
			// root has that id, rootFolderId stays null and is written as the parent of the folder
			// rows below.
			for (Map<String, Object> rootFolder : GBackupExplorerServer.getRootFolders(null, this.restoreCollector.getBackupId(), backupIdentifier, userUniqueId, new ArrayList<>(Collections.singletonList("id"))))
			{
				if (isForceTerminated())
				{
					return false;
				}

				if (!"-1".equals(rootFolder.get("id"))) // Different ID value for root folder from
														// different scenarios
				{
					rootFolderId = (String) rootFolder.get("id");
				}
			}

			boolean isEnumerationSuccessful = true;

			JSONObject params = new JSONObject();
			params.put("service", 3);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "file");
			params.put("backupId", this.restoreCollector.getBackupId());
			params.put("backupIdentifier", backupIdentifier);
			params.put("uiFilter", this.advancedSearchFilter);

			if (selectionInfo != null)
			{
				if (selectionInfo.has("SELECTED_ITEMS"))
				{
					params.put("selectedItems", selectionInfo.getJSONArray("SELECTED_ITEMS"));
				}
				else if (selectionInfo.has("UN_SELECTED_ITEMS"))
				{
					params.put("unselectedItems", selectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
				}
			}

			// Collect the non folder items
			this.restoreSearchObject = new GRestoreSearchObject(params.put("additionalQuery1", new BoolQueryBuilder().mustNot(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder"))), this.restoreCollector.getTempTableDumper());

			// The file search excludes folders by mime type only, with no parent filter, so files
			// matching the filter anywhere in the user's drive are enumerated.
			isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) this.restoreSearchObject.enumerateSelectionInfoDrive().get("isFailed");

			// Collect the folders
			GSearchObject folderSearchObject = new GSearchObject(params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder")).put("includeFields", (Object) new ArrayList(Collections.singletonList("id"))));

			// The folder search reuses params, replacing additionalQuery1 with a folder mime type
			// term and adding includeFields for ids, so uiFilter and any selection lists also
			// narrow which folders match.
			HashMap<String, Object> searchResponse = folderSearchObject.getSearchResults();

			isEnumerationSuccessful = isEnumerationSuccessful && !(Boolean) searchResponse.get("isFailed");

			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> folderItems = (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Object>) searchResponse.get("users")).get(0)).get("items");

			for (Map<String, Object> folderItem : folderItems)
			{
				if (isForceTerminated())
				{
					return false;
				}

				String folderId = (String) folderItem.get("id");

				// Every matching folder is written directly under the chosen root folder id,
				// whatever its real depth.
				this.restoreCollector.getTempTableDumper().addRow(userUniqueId, 3, "folder", folderId, rootFolderId);

				// With recursive selection, each matching folder is expanded fully through
				// enumerateDriveFiles, which also writes rows for its sub folders; && skips
				// further expansions after a failure.
				if (this.advancedSearchRecursivelySelectFolders)
				{
					isEnumerationSuccessful = isEnumerationSuccessful && this.enumerateDriveFiles(userUniqueId, backupIdentifier, new JSONObject().put(folderId, new JSONObject().put("IS_FULLY_SELECTED", true)));
				}
			}

			return isEnumerationSuccessful;
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Used as the prefix in this thread's log messages, tying them to the collector's restore
		// identifier.
		return "SelectionInfoEnumerationThread_" + this.restoreCollector.getRestoreIdentifier();
	}
}
