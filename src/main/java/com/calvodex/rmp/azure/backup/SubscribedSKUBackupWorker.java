/*
 * Backs up the tenant's subscribed SKUs by paging through the Graph subscribedSkus collection with
 * all properties selected and passing each page to processObjectsBackupData. No delta link is read
 * or saved, so each run reads the whole set.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.SubscribedSku;
import com.microsoft.graph.requests.extensions.ISubscribedSkuCollectionPage;
import com.microsoft.graph.requests.extensions.ISubscribedSkuCollectionRequestBuilder;

import java.util.List;

public class SubscribedSKUBackupWorker extends IObjectBackupWorker {

	public SubscribedSKUBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {

		super(backupWorker, AzureConstants.BackupEntity.SUBSCRIBED_SKU, azureOperationType);
	}
	
	@Override
	public void doWork() throws Exception {
		
		int innerRetryCount = 0;
		
		try {

			ISubscribedSkuCollectionRequestBuilder subscribedSkuCollectionRequestBuilder = graphServiceClient.subscribedSkus();
			
			ISubscribedSkuCollectionPage subscribedSkuCollectionPage;
			
			backupWorker.checkForTermination();
			
			// A failed page request is retried with the same builder while checkInnerRetry allows
			// it. A success moves to the next page, until no next page is left.
			do {
				try {
										
					subscribedSkuCollectionPage = subscribedSkuCollectionRequestBuilder.buildRequest().select("*").get();
					
					List<SubscribedSku> simpleSkusList = subscribedSkuCollectionPage.getCurrentPage();
							
					processObjectsBackupData(simpleSkusList);
					
					subscribedSkuCollectionRequestBuilder = subscribedSkuCollectionPage.getNextPage();
				}
				catch(Exception e) {
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
			} while (subscribedSkuCollectionRequestBuilder != null);

		}
		catch(Exception e){
			
			// The message comes from the cause when there is one; the exception is then logged and
			// rethrown.
			String errorMsg;
			if (e.getCause() != null)
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in SubscribedSKUBackupWorker, Description = " + errorMsg);
			
			throw e;
		}		
	}	
}
