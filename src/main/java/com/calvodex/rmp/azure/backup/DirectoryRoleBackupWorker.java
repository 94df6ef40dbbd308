/*
 * Backs up directory roles through a Graph delta query. It resumes from the stored link when
 * getDeltaLink returns one and starts a full delta otherwise. Each page goes to
 * processObjectsBackupData, and the loop stops at the first page that carries a delta link or when
 * no next page is returned. That link is then stored with updateDeltaLink for the next run. Failed
 * pages are retried through backupWorker.checkInnerRetry with one counter for the whole walk.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.DirectoryRole;
import com.microsoft.graph.requests.extensions.IDirectoryRoleDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IDirectoryRoleDeltaCollectionRequestBuilder;

import java.util.List;

public class DirectoryRoleBackupWorker extends IObjectBackupWorker  
{

	public DirectoryRoleBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.DIRECTORY_ROLE, azureOperationType);
	}

	@Override
	public void doWork() throws Exception 
	{
		try
		{
			backupWorker.checkForTermination();
			// Declared once per run, so every page draws on the same retry budget.
			int innerRetryCount = 0;
			String deltaLink = getDeltaLink();
			IDirectoryRoleDeltaCollectionRequestBuilder directoryRoleBuilder;
			
			if(deltaLink != null)
				directoryRoleBuilder = graphServiceClient.directoryRoles().delta(deltaLink);
			else
				directoryRoleBuilder = graphServiceClient.directoryRoles().delta();
			
			String newDeltaLink = null;
			
			IDirectoryRoleDeltaCollectionPage deltaCollectionPage = null;
			List<DirectoryRole> fullDirectoryRolesList = null;
			
			do
			{
				try
				{
					// The attribute string is looked up again for each request, and no top is set,
					// so the page size is left to the service.
					deltaCollectionPage = directoryRoleBuilder.buildRequest().select(AttributeManager.getRequestAttributesString(azureObjectType)).get();
					// Null on intermediate pages; a non-null value marks the final page and ends
					// the loop.
					newDeltaLink = deltaCollectionPage.deltaLink();
					fullDirectoryRolesList = deltaCollectionPage.getCurrentPage();
					
					processObjectsBackupData(fullDirectoryRolesList);
					// Reassigned only after processing succeeds, so a retry requests the same page
					// again.
					directoryRoleBuilder = deltaCollectionPage.getNextPage();
				}
				catch(Exception e)
				{
					if(!backupWorker.checkInnerRetry(innerRetryCount++))
					{
						throw e;
					}
				}
			}while(newDeltaLink == null && directoryRoleBuilder != null);
			// Runs only if the loop finished without a rethrown exception; it may store null if no
			// page returned a delta link.
			updateDeltaLink(newDeltaLink);
			
		}
		catch(Exception e)
		{
			// Takes the cause's message when there is one, otherwise the exception's text, and
			// logs it with the stack trace before rethrowing.
			String errorMsg;
			if(e.getCause() != null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in DirectoryRoleBackupWorker, Description = " + errorMsg);
			throw e;
		}
	}

}
