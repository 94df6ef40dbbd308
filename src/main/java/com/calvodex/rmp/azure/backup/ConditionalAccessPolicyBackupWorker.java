/*
 * Backs up conditional access policies by walking the Graph policy collection one page at a time
 * and handing each page to processObjectsBackupData. Every run reads the full collection, since no
 * delta link is kept. A single retry counter spans all pages; when backupWorker.checkInnerRetry
 * refuses a retry, the error reaches the outer handler, which logs it and rethrows.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.ConditionalAccessPolicy;
import com.microsoft.graph.requests.extensions.IConditionalAccessPolicyCollectionPage;
import com.microsoft.graph.requests.extensions.IConditionalAccessPolicyCollectionRequestBuilder;

import java.util.List;

public class ConditionalAccessPolicyBackupWorker extends IObjectBackupWorker{

	public ConditionalAccessPolicyBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.CONDITIONAL_ACCESS_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		
		boolean isFirstPage = true;
		// Shared by all pages rather than reset per page, so it caps retries for the whole run.
		int innerRetryCount = 0;
		
		try
		{
			IConditionalAccessPolicyCollectionRequestBuilder policyCollectionRequestBuilder = graphServiceClient.policies().conditionalAccessPolicies();
			backupWorker.checkForTermination();
			IConditionalAccessPolicyCollectionPage policyCollectionPage = null;
			String properties = AttributeManager.getRequestAttributesString(azureObjectType); 
			
			do
			{
				try
				{
					// Only the first request carries the select; later builders come from
					// getNextPage and are sent unchanged. isFirstPage is cleared after a page has
					// been read, so a failed first request is retried with the select.
					if(!isFirstPage)
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().get();
					else
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().select(properties).get();
					
					List<ConditionalAccessPolicy> policyList = policyCollectionPage.getCurrentPage();
					isFirstPage = false;
					
					processObjectsBackupData(policyList);
					// Moves to the next page only after processing succeeds, so a retry
					// re-requests the page that failed; null ends the loop.
					policyCollectionRequestBuilder = policyCollectionPage.getNextPage();
	
				}
				catch(Exception e)
				{
					if(!backupWorker.checkInnerRetry(innerRetryCount++))
					{
						throw e;
					}
				}
			}while (policyCollectionRequestBuilder != null);
			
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
			LogWriter.azure.severe("Exception in ConditionalAccessPolicyBackupWorker, Description = " + errorMsg);
			throw e;
		}
	}

}
