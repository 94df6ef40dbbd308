/*
 * Backs up applications in two phases: a Graph delta query over live applications, then a paged
 * read of the directory's deleted applications. The delta phase resumes from the stored delta link
 * and drops entries that have neither a display name nor an app id. On a ResourceNotFound error it
 * rebuilds the page by fetching each application by id through getApplicationByIdsQuery. The new
 * delta link is saved, and the deleted-items phase runs, only if the delta phase ends without
 * error, because the outer catch rethrows. Each phase keeps its own retry counter, checked through
 * backupWorker.checkInnerRetry.
 */
package com.calvodex.rmp.azure.backup;

import com.google.gson.JsonObject;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Application;
import com.microsoft.graph.requests.extensions.IApplicationDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IApplicationDeltaCollectionRequestBuilder;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationBackupWorker extends IObjectBackupWorker 
{	
	public ApplicationBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.APPLICATION, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		try
		{
			int deltaInnerRetryCount = 0;
			backupWorker.checkForTermination();
			String deltaLink = getDeltaLink();
			IApplicationDeltaCollectionRequestBuilder applicationDeltaRequestBuilder;
			if(deltaLink != null)
				applicationDeltaRequestBuilder = graphServiceClient.applications().delta(deltaLink);
			else
				applicationDeltaRequestBuilder = graphServiceClient.applications().delta();
			
			String newDeltaLink = null;
			backupWorker.checkForTermination();
			IApplicationDeltaCollectionPage deltaCollectionPage = null;
			// Created once and shared across all pages and with getApplicationByIdsQuery, which
			// appends to it. Nothing in this method clears it, so each call to
			// processObjectsBackupData receives every kept application read so far.
			List<Application> fullApplicationList = new LinkedList<Application>();
			String properties = AttributeManager.getRequestAttributesString(azureObjectType);
			do
			{
				try
				{
					deltaCollectionPage = applicationDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
					newDeltaLink = deltaCollectionPage.deltaLink();
					List<Application> applicationList = deltaCollectionPage.getCurrentPage();
					for(Application application : applicationList)
					{
						// An entry is kept if either field is set; an entry with both fields null
						// is logged by id and left out.
						if(application.displayName != null || application.appId != null)
						{
							fullApplicationList.add(application);
						}
						else
						{
							LogWriter.azure.info("skipped application backup of id : " + application.id + " because of no data");
						}
					}
					processObjectsBackupData(fullApplicationList);
					applicationDeltaRequestBuilder = deltaCollectionPage.getNextPage();
				}
				catch (GraphServiceException e)
				{
					GraphError graphError = e.getServiceError();
					// Matches any code containing ResourceNotFound, since the contains test also
					// covers both exact names.
					if(graphError.code != null && (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound")))
					{
						// A recovered page goes on to the next one without using up a retry.
						deltaCollectionPage = getApplicationByIdsQuery(applicationDeltaRequestBuilder, fullApplicationList);
						processObjectsBackupData(fullApplicationList);
						newDeltaLink = deltaCollectionPage.deltaLink();
						applicationDeltaRequestBuilder = deltaCollectionPage.getNextPage();
						// In a do-while, continue jumps to the loop condition, so the new delta
						// link and builder decide whether another page is read.
						continue;
					}
					// Other Graph service errors share the retry budget with every other exception
					// type.
					if(!backupWorker.checkInnerRetry(deltaInnerRetryCount++))
					{
						throw e;
					}
				}
				catch(Exception e)
				{
					if(!backupWorker.checkInnerRetry(deltaInnerRetryCount++))
					{
						throw e;
					}
				}
			}while(newDeltaLink == null && applicationDeltaRequestBuilder != null);
			// May store null if the last page reached carried no delta link.
			updateDeltaLink(newDeltaLink);
			
		}
		catch(Exception e)
		{
			String errorMsg;
			if(e.getCause() != null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in ApplicationBackupWorker, Description = " + errorMsg);
			throw e;
		}
		
		//deleted applications api
		int innerRetryCount = 0;
		// A relative path for customRequest; after each good page it is replaced by the next-page
		// link.
		String deletedItemsUrl = "/directory/deleteditems/microsoft.graph.application";
		// The deleted-items read has its own retry count; break leaves the loop after a good
		// response with no next-page link, and a response without "value" is accepted as having nothing to process.
		do
		{
			try
			{
				backupWorker.checkForTermination();
				// The response is read as a Gson object and converted through its string form to
				// an org.json object for the has and getJSONArray checks.
				JsonObject responseJson = graphServiceClient.customRequest(deletedItemsUrl).buildRequest().get();
				JSONObject modifiedResponseJSON = new JSONObject(responseJson.toString());
				if (modifiedResponseJSON.has("value")) 
				{
					JSONArray deletedApplicationsList = modifiedResponseJSON.getJSONArray("value");
					processObjectsBackupData(deletedApplicationsList);
				}
				if (modifiedResponseJSON.has("@odata.nextLink"))
				{
					// The next link is absolute. Dropping as many leading characters as the
					// service root has leaves the relative path that customRequest takes; with a
					// 30-character root, substring(30) keeps everything after it. This relies on
					// the link starting with the service root.
					deletedItemsUrl = modifiedResponseJSON.getString("@odata.nextLink").substring(graphServiceClient.getServiceRoot().length());
					continue;
				}
				break;
			}
			catch(Exception e)
			{
				// The URL changes only after a successful read, so a retry requests the same page
				// again.
				if(!backupWorker.checkInnerRetry(innerRetryCount++))
				{
					String errorMsg;
					if(e.getCause() != null) 
						errorMsg = e.getCause().getMessage();
					else
						errorMsg = e.toString();
					
					LogWriter.azure.severe("Exception in ApplicationBackupWorker Deleted items, Description = " + errorMsg);
					throw e;
				}
			}
		}while(true);
	}
	
	/**
	 * Requests the failed delta page again with select("*"), then fetches each application that
	 * has a display name or app id by its id, with the configured attributes, and appends it to
	 * fullApplicationList. A fetch that fails with a Graph code containing ResourceNotFound, or
	 * with a null code, is skipped without logging; any other Graph error is logged and rethrown.
	 * Returns the page so the caller can take its delta link and next-page builder.
	 */
	private IApplicationDeltaCollectionPage getApplicationByIdsQuery(
			IApplicationDeltaCollectionRequestBuilder deltaQueryRequestBuilder, List<Application> fullApplicationList ) throws Exception 
	{
		IApplicationDeltaCollectionPage deltaCollectionPage = deltaQueryRequestBuilder.buildRequest().select("*").get();
		List<Application> applicationList = deltaCollectionPage.getCurrentPage();
		String properties = AttributeManager.getRequestAttributesString(azureObjectType);
		Application fullApplication;
		for(Application application : applicationList)
		{
			// Termination is checked before each per-id request, since a single page can lead to
			// many calls.
			backupWorker.checkForTermination();
			if(application.displayName != null || application.appId != null)
			{
				String id = application.id;
				try
				{
					fullApplication = graphServiceClient.applications(id).buildRequest().select(properties).get();
					fullApplicationList.add(fullApplication);
				}
				catch (GraphServiceException e)
				{
					GraphError graphError = e.getServiceError();
					if(graphError.code != null && !(graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound")))
					{
						LogWriter.azure.severe(LogWriter.getStackTrace(e));
						throw e;
					}
				}
			}
			else
			{
				LogWriter.azure.info("skipped application backup of id : " + application.id + " because of no data");
			}
		}
		return deltaCollectionPage;
	}

}
