/*
 * Backs up administrative units through a Graph delta query. It resumes from the stored link when
 * getDeltaLink returns one and starts a full delta otherwise. Each page is requested with the
 * configured attributes and a page size of 999, and its items go to processObjectsBackupData. When
 * the walk ends, the delta link from the last page is saved with updateDeltaLink for the next run.
 * Failed pages are retried through backupWorker.checkInnerRetry, with one counter for the whole
 * walk.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.AdministrativeUnit;
import com.microsoft.graph.requests.extensions.IAdministrativeUnitDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IAdministrativeUnitDeltaCollectionRequestBuilder;

import java.util.List;

public class AdministrativeUnitBackupWorker extends IObjectBackupWorker{
	
	public AdministrativeUnitBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.ADMINISTRATIVE_UNIT, azureOperationType);
	}

	@Override
	public void doWork() throws Exception 
	{
		boolean isFirstPage = true;
		// Shared by every page, so it limits retries across the whole run rather than per page.
		int innerRetryCount = 0;
		
	
		try
		{
			String newDeltaLink = null;
			IAdministrativeUnitDeltaCollectionPage administrativeUnitDeltaCollectionPage = null;
			IAdministrativeUnitDeltaCollectionRequestBuilder  administrativeUnitDeltaRequestBuilder;
			
			String deltaLink = getDeltaLink();
			if(deltaLink != null)
				administrativeUnitDeltaRequestBuilder = graphServiceClient.directory().administrativeUnits().delta(deltaLink);
			else
				administrativeUnitDeltaRequestBuilder = graphServiceClient.directory().administrativeUnits().delta();
			
			String properties = AttributeManager.getRequestAttributesString(azureObjectType); 
			
			do
			{
				try
				{	
					
					// select and top are applied on every request, including pages reached through
					// getNextPage.
					administrativeUnitDeltaCollectionPage = administrativeUnitDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
					// Null on intermediate pages; a non-null value marks the final page and ends
					// the loop.
					newDeltaLink = administrativeUnitDeltaCollectionPage.deltaLink();
				    List<AdministrativeUnit> AdministrativeUnitList = administrativeUnitDeltaCollectionPage.getCurrentPage();
					int i = 0;
					
						processObjectsBackupData(AdministrativeUnitList);
				
					// Reassigned only after a page is processed, so a retried failure requests the
					// same page again.
					administrativeUnitDeltaRequestBuilder = administrativeUnitDeltaCollectionPage.getNextPage();
				}
				catch(Exception e)
				{
					if(!backupWorker.checkInnerRetry(innerRetryCount++))
					{
						throw e;
					}
				}
			}while(newDeltaLink == null && administrativeUnitDeltaRequestBuilder != null); 
			
			// Reached only when the loop exits without a rethrown exception. If the loop ends
			// because no next page was returned and no page carried a delta link, the value passed
			// is null.
			updateDeltaLink(newDeltaLink);
			
		}
		catch(Exception e)
		{
			// The cause's message is preferred over the exception text; both the stack trace and
			// the message are logged before rethrowing.
			String errorMsg;
			if(e.getCause()!=null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in AdministrativeUnitBackupWorker, Description = " + errorMsg );
			throw e;
		}
		
	}

	

}
