/*
 * Backs up activity-based timeout policies by reading the policy collection from Microsoft Graph
 * page by page and handing each page to processObjectsBackupData. Paging follows next-page
 * builders with no delta link, so every run reads the whole collection. One retry counter, shared
 * by all pages, is passed to backupWorker.checkInnerRetry to decide whether a failed page is
 * requested again or the error is rethrown.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.ActivityBasedTimeoutPolicy;
import com.microsoft.graph.requests.extensions.IActivityBasedTimeoutPolicyCollectionPage;
import com.microsoft.graph.requests.extensions.IActivityBasedTimeoutPolicyCollectionRequestBuilder;

import java.util.List;

public class ActivityBasedTimeoutPolicyBackupWorker extends IObjectBackupWorker{

	public ActivityBasedTimeoutPolicyBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.ACTIVITY_BASED_TIMEOUT_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		
		boolean isFirstPage = true;
		// Counted over the whole walk rather than per page, so failures on different pages draw on
		// one budget.
		int innerRetryCount = 0;
		
		try
		{
			IActivityBasedTimeoutPolicyCollectionRequestBuilder policyCollectionRequestBuilder = graphServiceClient.policies().activityBasedTimeoutPolicies();
			backupWorker.checkForTermination();
			IActivityBasedTimeoutPolicyCollectionPage policyCollectionPage = null;
			String properties = AttributeManager.getRequestAttributesString(azureObjectType); 
			
			do
			{
				try
				{
					// Only the first request adds the select; later builders come from getNextPage
					// and are sent as they are. isFirstPage flips only after a page has been read,
					// so a failed first request is retried with the select.
					if(!isFirstPage)
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().get();
					else
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().select(properties).get();
					
					List<ActivityBasedTimeoutPolicy> policyList = policyCollectionPage.getCurrentPage();
					isFirstPage = false;
					
					processObjectsBackupData(policyList);
					// The builder advances only after the page is processed, so after a failure it
					// still points at the same page and the retry requests that page again. A null
					// here ends the loop.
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
			// Uses the cause's message when there is a cause and the exception's own text
			// otherwise, logs it with the stack trace, then rethrows so the caller sees the
			// failure.
			String errorMsg;
			if(e.getCause() != null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in ActivityBasedTimeoutPolicyBackupWorker, Description = " + errorMsg);
			throw e;
		}
	}

}
