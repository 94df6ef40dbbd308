/*
 * Backs up home realm discovery policies read from the Graph policies endpoint, one page at a
 * time, with each page going to the base worker's shared processing. The configured attributes are
 * selected on the first request only. Failures repeat the current request while the inner retry
 * check permits; otherwise the error is logged with its stack trace and rethrown.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.HomeRealmDiscoveryPolicy;
import com.microsoft.graph.requests.extensions.IHomeRealmDiscoveryPolicyCollectionPage;
import com.microsoft.graph.requests.extensions.IHomeRealmDiscoveryPolicyCollectionRequestBuilder;

import java.util.List;

/**
 * Worker class to get backup data for the homeRealmDiscoveryPolicy azure entity
 */
public class HomeRealmDiscoveryPolicyBackupWorker extends IObjectBackupWorker {

    public HomeRealmDiscoveryPolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType)
    {
        super(backupWorker, AzureConstants.BackupEntity.HOME_REALM_DISCOVERY_POLICY, azureOperationType);
    }

    @Override
    public void doWork() throws Exception {
        // Cleared only after a successful fetch, so if the first request fails, its retry still
        // selects the configured attributes.
        boolean isFirstPage = true;
        int innerRetryCount = 0;
        try {

            IHomeRealmDiscoveryPolicyCollectionPage policyCollectionPage = null;
            IHomeRealmDiscoveryPolicyCollectionRequestBuilder policyCollectionRequestBuilder = this.graphServiceClient.policies().homeRealmDiscoveryPolicies();
            this.backupWorker.checkForTermination();
            String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
            do
            {
                try
                {
                    if(!isFirstPage)
                    {
                        // Pages after the first are requested from the next-page builder as given,
                        // with no select added.
                        policyCollectionPage = policyCollectionRequestBuilder.buildRequest().get();
                    }
                    else
                    {
                        policyCollectionPage = policyCollectionRequestBuilder.buildRequest().select(properties).get();
                    }
                    List<HomeRealmDiscoveryPolicy> policyList = policyCollectionPage.getCurrentPage();
                    isFirstPage = false;
                    processObjectsBackupData(policyList);
                    // Skipped when the fetch or processing throws, so the retry repeats the same
                    // page; null here means no more pages.
                    policyCollectionRequestBuilder = policyCollectionPage.getNextPage();
                }
                catch(Exception e)
                {
                    // One retry counter for all pages; it is not reset after a success.
                    if(!backupWorker.checkInnerRetry(innerRetryCount++))
                    {
                        throw e;
                    }
                }
            }while(policyCollectionRequestBuilder != null);
        }
        catch (Exception e)
        {
            // Prefers the cause's message for the log line, else the exception's own description.
            String errorMsg;
            if (e.getCause() != null)
                errorMsg = e.getCause().getMessage();
            else
                errorMsg = e.toString();
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            LogWriter.azure.severe("Exception in HomeRealmDiscoveryPolicyBackupWorker, Description = " + errorMsg);
            throw e;
        }
    }
}
