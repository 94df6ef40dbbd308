/*
 * Backs up token lifetime policies by paging through the Graph policies collection and passing
 * each page to processObjectsBackupData. No delta link is used, so each run reads the full set.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.TokenLifetimePolicy;
import com.microsoft.graph.requests.extensions.ITokenLifetimePolicyCollectionPage;
import com.microsoft.graph.requests.extensions.ITokenLifetimePolicyCollectionRequestBuilder;

import java.util.List;

public class TokenLifetimePolicyBackupWorker extends IObjectBackupWorker {

	public TokenLifetimePolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {

		super(backupWorker, AzureConstants.BackupEntity.TOKEN_LIFETIME_POLICY, azureOperationType);
	}
	
	@Override
	public void doWork() throws Exception {
		
		// Only the first request carries the attribute selection; later requests follow the
		// next-page link returned by Graph as is.
		boolean isFirstPage = true;
		
		int innerRetryCount = 0;
		
		try {
			
			ITokenLifetimePolicyCollectionRequestBuilder policyCollectionRequestBuilder = graphServiceClient.policies().tokenLifetimePolicies();
			
			ITokenLifetimePolicyCollectionPage policyCollectionPage;
			
			backupWorker.checkForTermination();
			
			String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
			
			do {
				try {
										
					if (isFirstPage == false) {
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().get();
					}
					else {
						policyCollectionPage = policyCollectionRequestBuilder.buildRequest().select(properties).get();
					}
					
					List<TokenLifetimePolicy> policyList = policyCollectionPage.getCurrentPage();
					
					// The flag is cleared only after a successful get, so if the first request
					// fails and is retried, the retry still selects the configured attributes.
					isFirstPage = false;
							
					processObjectsBackupData(policyList);
					
					policyCollectionRequestBuilder = policyCollectionPage.getNextPage();
				}
				catch(Exception e) {
					// The builder is not advanced on failure, so the same page is requested again
					// until checkInnerRetry refuses and the exception is rethrown.
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
			} while (policyCollectionRequestBuilder != null);

		}
		catch(Exception e){
			
			// The cause's message is preferred for the log, and the exception is then rethrown
			// unchanged.
			String errorMsg;
			if (e.getCause() != null)
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in TokenLifetimePolicyBackupWorker, Description = " + errorMsg);
			
			throw e;
		}		
	}	
}
