/*
 * Backs up claims-mapping policies by walking the Graph policy collection page by page and passing
 * each page to processObjectsBackupData. There is no delta link, so each run reads the whole
 * collection. One retry counter covers all pages; once backupWorker.checkInnerRetry returns false,
 * the exception goes to the outer handler, which logs it and rethrows.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.ClaimsMappingPolicy;
import com.microsoft.graph.requests.extensions.IClaimsMappingPolicyCollectionPage;
import com.microsoft.graph.requests.extensions.IClaimsMappingPolicyCollectionRequestBuilder;

import java.util.List;

public class ClaimsMappingPolicyBackupWorker extends IObjectBackupWorker
{
	public ClaimsMappingPolicyBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.CLAIMS_MAPPING_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		
		boolean isFirstPage = true;
		// Not reset between pages, so it is a budget for the whole walk.
		int innerRetryCount = 0;
		
		try
		{
			IClaimsMappingPolicyCollectionRequestBuilder policyCollectionRequestBuilder = graphServiceClient.policies().claimsMappingPolicies();
			backupWorker.checkForTermination();
			IClaimsMappingPolicyCollectionPage policyCollectionPage = null;
			String properties = AttributeManager.getRequestAttributesString(azureObjectType); 
			
			do
			{
				try
				{
					// The select is sent only on the first request; later builders come from
					// getNextPage. isFirstPage is cleared only after a page has been read, so a
					// failed first request is retried with the select.
					if(!isFirstPage)
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().get();
					else
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().select(properties).get();
					
					List<ClaimsMappingPolicy> policyList = policyCollectionPage.getCurrentPage();
					isFirstPage = false;
					
					processObjectsBackupData(policyList);
					// Advanced only after processing succeeds, so a retry requests the same page
					// again; null ends the loop.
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
			// Prefers the cause's message and falls back to the exception's own text, then logs it
			// with the stack trace and rethrows.
			String errorMsg;
			if(e.getCause() != null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in ClaimsMappingPolicyBackupWorker, Description = " + errorMsg);
			throw e;
		}
	}

}
