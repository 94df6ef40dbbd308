/*
 * Backs up one user's Google contacts. It opens a People service, indexes the contact groups into
 * the tree index, then pages through the user's connections in one of three modes chosen by the
 * stored CONTACTS_SYNC_TOKEN. Each page of up to 500 people goes to a first-full, successive-full
 * or incremental helper built around this thread. A new sync token is kept only when a mode ends
 * without forced termination. The finally block saves that token, clears this user's category-1
 * temp-table rows and logs the outcome.
 */
package com.calvodex.rmp.gsuite.backup.contacts;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ContactGroup;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.ListContactGroupsResponse;
import com.google.api.services.people.v1.model.Person;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class GContactsBackupThread extends GBackupWorkerThread {
	final GBackupCollector backupCollector;
	final GUserBackupThread userBackupThread;
	/**
	 * Every mode requests the same person fields, so each helper's parser gets the same fields.
	 */
	private final String allPersonFields = "metadata,addresses,ageRanges,biographies,birthdays,calendarUrls,clientData,coverPhotos,emailAddresses,events,externalIds,fileAses,genders,imClients,interests,locales,memberships,miscKeywords,names,nicknames,occupations,organizations,phoneNumbers,photos,relations,residences,sipAddresses,skills,urls,userDefined";
	PeopleService service;
	/**
	 * Stays null unless a mode finishes without forced termination; runTask saves it only when
	 * set, so a failed or stopped run saves no token.
	 */
	private String syncToken;
	final String backupPath;
	final String photoBackupPath;
	
	public GContactsBackupThread(final GUserBackupThread userBackupThread) 
	{
		service = null;
		backupCollector = (GBackupCollector) userBackupThread.getParent();
		this.userBackupThread = userBackupThread;
		backupPath = this.userBackupThread.getBackupPath() + File.separator + "contact";
		photoBackupPath = this.userBackupThread.getBackupPath() + File.separator + "contact" + "_photo";
		doNotSetUserInterruptionErrorMessage();
		GUtil.getLogger().logMessage("info", this + " object created");
	}
	
	@Override
	public void runTask() 
	{
		try 
		{
			GUtil.getLogger().logMessage("info", this + " started");
			this.initialize();
			backupContactGroups();
			// No stored key selects a first full backup, an empty token selects a successive full
			// backup, and any other token starts an incremental backup from it.
			if(userBackupThread.getPrevSyncDetails().has("CONTACTS_SYNC_TOKEN")) 
			{
				if(userBackupThread.getPrevSyncDetails().getString("CONTACTS_SYNC_TOKEN").equals("")) doSuccessiveFullBackup();
				else doIncrementalBackup(userBackupThread.getPrevSyncDetails().getString("CONTACTS_SYNC_TOKEN"));
			}			
			else doFirstFullBackup();
		}
		catch(Exception ae) 
		{
			terminate(ae);
		}
		finally 
		{
			// Runs after every outcome; flushing first means rows still buffered are written
			// before this user's category-1 rows are deleted.
			backupCollector.getTempTableDumper().flush();
			backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 1);
			if(getSyncToken()!=null)
			{
				userBackupThread.setSyncDetails("CONTACTS_SYNC_TOKEN", getSyncToken());
			}
			GUtil.getLogger().logMessage("info", this+" completed. Status: "+this.getStatusString()+" ("+userBackupThread.getContactsItemsCount()+" items) ("+GeneralUtil.formatSize("0.#", userBackupThread.getContactsItemsSize())+")");
		}
	}
	
	private void initialize() 
	{
		service = GServicesHandler.getPeopleService(userBackupThread.getCredential());
	}
	
	private void backupContactGroups() 
	{
		try 
		{
			if(isForceTerminated()) return;
			// One request with page size 500 is made, and each group returned becomes one
			// contact_group document; any failure terminates the thread.
			PeopleService.ContactGroups.List request = service.contactGroups().list().setPageSize(500);
			ListContactGroupsResponse response = GRequestUtil.execute(request, userBackupThread.errorHandler);
			long backupIdentifier = backupCollector.getBackupIdentifier();
			long userUniqueId = userBackupThread.getUserUniqueId();
			GESDumper mailboxTreeDumper = backupCollector.getMailboxTreeDumper();
			for(ContactGroup contactGroup: response.getContactGroups()) 
			{
				HashMap<String, Object> source = new HashMap<String, Object>();
				source.put("id", contactGroup.getResourceName());
				source.put("name", contactGroup.getName());
				source.put("backup_identifier", backupIdentifier);
				source.put("user_unique_id", userUniqueId);
				source.put("type", "contact_group");
				mailboxTreeDumper.indexDocument(new com.calvodex.rmp.es.ESIndexer.Document(mailboxTreeDumper.getIndexName(), "_doc", true).setSource(source), userBackupThread.indexedDocsCountTree);
			}
		}
		catch(Exception e) 
		{
			terminate(e);
		}
	}
	
	/**
	 * Parses each page as it arrives; unlike the other two modes, no finish step follows.
	 */
	private void doFirstFullBackup()
	{
		try 
		{
			if(isForceTerminated()) return;
			GUtil.getLogger().logAPICall(this.toString());
			GContactsFirstFullBackup backupObject = new GContactsFirstFullBackup(this);
			PeopleService.People.Connections.List pagedRequest = service.people().connections().list(getUserId())
							.setPersonFields(allPersonFields).setPageSize(500).setRequestSyncToken(true);
			ListConnectionsResponse response = GRequestUtil.execute(pagedRequest, userBackupThread.errorHandler);
			// Paging stops on a page without connections, on the last page, or on forced
			// termination; the same request object is reused with each next page token.
			while (response.getConnections() != null && !isForceTerminated()) 
			{
				backupObject.backupContacts(response.getConnections());
				if (response.getNextPageToken() != null) 
				{
					String nextPageToken = response.getNextPageToken();
					response = GRequestUtil.execute(pagedRequest.setPageToken(nextPageToken), userBackupThread.errorHandler);
				} 
				else 
				{
					break;
				}
			}
			// The sync token is read from the last response fetched.
			if(!isForceTerminated()) setSyncToken(response.getNextSyncToken());
		}
		catch(Exception e) 
		{
			terminate(e);
		}
	}

	/**
	 * Lists connections with the most recently modified first and buffers them in the helper;
	 * finish() runs after the last page.
	 */
	private void doSuccessiveFullBackup()
	{
		try 
		{
			if(isForceTerminated()) return;
			GUtil.getLogger().logAPICall(this.toString());
			GContactsSuccessiveFullBackup backupObject = new GContactsSuccessiveFullBackup(this);
			PeopleService.People.Connections.List pagedRequest = service.people().connections().list(getUserId())
							.setPersonFields(allPersonFields).setPageSize(500).setSortOrder("LAST_MODIFIED_DESCENDING").setRequestSyncToken(true);
			ListConnectionsResponse response = GRequestUtil.execute(pagedRequest, userBackupThread.errorHandler);
			while (response.getConnections() != null && !isForceTerminated()) 
			{
				backupObject.addToContactsToBeBackedUp(response.getConnections());
				if (response.getNextPageToken() != null) 
				{
					String nextPageToken = response.getNextPageToken();
					response = GRequestUtil.execute(pagedRequest.setPageToken(nextPageToken), userBackupThread.errorHandler);
				} 
				else 
				{
					break;
				}
			}
			backupObject.finish();
			if(!isForceTerminated()) setSyncToken(response.getNextSyncToken());
		}
		catch(Exception e) 
		{
			terminate(e);
		}
	}
	
	/**
	 * The stored token limits the listing to changes since that token was issued.
	 */
	private void doIncrementalBackup(String syncToken)
	{
		try 
		{
			if(isForceTerminated()) return;
			GUtil.getLogger().logAPICall(this.toString());
			GContactsIncrementalBackup backupObject = new GContactsIncrementalBackup(this);
			PeopleService.People.Connections.List pagedRequest = service.people().connections().list(getUserId())
							.setPersonFields(allPersonFields).setPageSize(500).setRequestSyncToken(true).setSyncToken(syncToken);
			ListConnectionsResponse response = GRequestUtil.execute(pagedRequest, userBackupThread.errorHandler);
			while (response.getConnections() != null && !isForceTerminated()) 
			{
				backupObject.backupContacts(response.getConnections());
				if (response.getNextPageToken() != null) 
				{
					String nextPageToken = response.getNextPageToken();
					response = GRequestUtil.execute(pagedRequest.setPageToken(nextPageToken), userBackupThread.errorHandler);
				} 
				else 
				{
					break;
				}
			}
			backupObject.finish();
			if(!isForceTerminated()) setSyncToken(response.getNextSyncToken());
		}
		catch (GoogleJsonResponseException g) 
		{
			// A 400 response is taken as an expired sync token and the run falls back to a
			// successive full backup; any other error code terminates the thread.
			if(g.getDetails().getCode()==400) 
			{
				GUtil.getLogger().logMessage("info", this+" syncToken expired. Doing full backup...");
				// Before the fallback, the content index is refreshed, contact items for this user
				// and backup identifier are deleted, and the category-1 temp rows are flushed and
				// deleted.
				backupCollector.getMailboxContentDumper().refresh();
				GItemsExplorerServer.deleteContactItems(userBackupThread.getUserUniqueId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), backupCollector.getRepositoryId());
				backupCollector.getTempTableDumper().flush();
				backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 1);
				doSuccessiveFullBackup();
			}
			else 
			{
				terminate(g);
			}
		}
		catch(Exception e) 
		{
			terminate(e);
		}
	}
	
	public String getUserId()
	{
		// The People API resource name for the authenticated user.
		return "people/me";
	}
	
	/**
	 * Passes the same count to both the per-user thread and the collector.
	 */
	public void setSuccessfulItemsCount(long count) 
	{
		this.userBackupThread.setContactsItemsCount(count);
		this.backupCollector.setContactsItemsCount(count);
	}

	public void setSuccessfulItemsSize(long size) 
	{
		this.userBackupThread.setContactsItemsSize(size);
		this.backupCollector.setContactsItemsSize(size);
	}
	
	public void setSyncToken(String syncToken) 
	{
		this.syncToken = syncToken;
	}
	
	public String getSyncToken() 
	{
		return syncToken;
	}
	
	/**
	 * A last-modified value of 0 is checked as the current time rather than as the epoch.
	 */
	boolean retentionCheck(Person person) 
	{
		long lastModified = GContactsParser.getLastModified(person);
		return backupCollector.retentionCheck(lastModified==0 ? new Date() : new Date(lastModified));
	}
	
	@Override
	public String toString()
	{
		return "Contacts "+userBackupThread;
	}
}
