/*
 * Backs up devices by walking the Graph device collection page by page and passing each page to
 * processObjectsBackupData. It keeps no delta link, so every run reads all devices. One retry
 * counter covers the whole walk; when backupWorker.checkInnerRetry refuses a retry, the outer
 * handler logs the error and rethrows it.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.Device;
import com.microsoft.graph.requests.extensions.IDeviceCollectionPage;
import com.microsoft.graph.requests.extensions.IDeviceCollectionRequestBuilder;

import java.util.List;

public class DeviceBackupWorker extends IObjectBackupWorker{

	public DeviceBackupWorker(BackupWorker backupWorker,
			AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.DEVICE, azureOperationType);
	}

	@Override
	public void doWork() throws Exception
	{
		boolean isFirstPage = true;
		// Counts failures across all pages, not per page.
		int innerRetryCount = 0;
		
	
		try
		{
			
			IDeviceCollectionRequestBuilder deviceCollectionRequestBuilder = graphServiceClient.devices();
			backupWorker.checkForTermination();
			IDeviceCollectionPage deviceCollectionPage = null;
			
			String properties = AttributeManager.getRequestAttributesString(azureObjectType); 
			
			do
			{
				try
				{	
					// The select is added only on the first request; later builders come from
					// getNextPage. The flag clears only after a page has been read, so a failed
					// first request is retried with the select.
					if(!isFirstPage)
						deviceCollectionPage = deviceCollectionRequestBuilder.buildRequest().get();
					else
						deviceCollectionPage = deviceCollectionRequestBuilder.buildRequest().select(properties).get();
					
					List<Device> fullDevicesList = deviceCollectionPage.getCurrentPage();
					isFirstPage = false;
					
					processObjectsBackupData(fullDevicesList);
					// Advanced after processing, so a failed page is requested again on retry;
					// null ends the loop.
					deviceCollectionRequestBuilder = deviceCollectionPage.getNextPage();

				}
				catch(Exception e)
				{
					if(!backupWorker.checkInnerRetry(innerRetryCount++))
					{
						throw e;
					}
				}
			}while (deviceCollectionRequestBuilder != null);
			
		}
		catch(Exception e)
		{
			// Uses the cause's message when present, otherwise the exception's text, logs it with
			// the stack trace and rethrows.
			String errorMsg;
			if(e.getCause() != null) 
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in DeviceBackupWorker, Description = " + errorMsg);
			throw e;
		}
		
		
	}

}
