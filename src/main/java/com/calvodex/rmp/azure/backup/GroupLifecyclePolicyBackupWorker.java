/*
 * Backs up group lifecycle policies by paging through the Graph collection and passing each page
 * to the base worker's shared processing. Only the first request carries the configured attribute
 * selection; later pages come straight from each page's next-page builder. Failed requests repeat
 * while the backup worker's inner retry check allows, and a final failure is logged and rethrown.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.GroupLifecyclePolicy;
import com.microsoft.graph.requests.extensions.IGroupLifecyclePolicyCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupLifecyclePolicyCollectionRequestBuilder;

import java.util.List;

/**
 * Worker class to get backup data for the GroupLifecyclePolicy azure entity
 */
public class GroupLifecyclePolicyBackupWorker extends IObjectBackupWorker {

    public GroupLifecyclePolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType)
    {
        super(backupWorker, AzureConstants.BackupEntity.GROUP_LIFECYCLE_POLICY, azureOperationType);
    }

    @Override
    public void doWork() throws Exception {
        // Stays true until a page is fetched successfully, so a retried first request keeps the
        // attribute selection.
        boolean isFirstPage = true;
        int innerRetryCount = 0;
        try {

            IGroupLifecyclePolicyCollectionPage groupLifecyclePolicyCollectionPage = null;
            IGroupLifecyclePolicyCollectionRequestBuilder groupLifecyclePolicyCollectionRequestBuilder = this.graphServiceClient.groupLifecyclePolicies();
            this.backupWorker.checkForTermination();
            String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
            do
            {
                try
                {
                    if(!isFirstPage)
                    {
                        // Requests built from a next-page builder are sent without adding a select
                        // clause.
                        groupLifecyclePolicyCollectionPage = groupLifecyclePolicyCollectionRequestBuilder.buildRequest().get();
                    }
                    else
                    {
                        groupLifecyclePolicyCollectionPage = groupLifecyclePolicyCollectionRequestBuilder.buildRequest().select(properties).get();
                    }
                    List<GroupLifecyclePolicy> GroupLifecyclePolicyList = groupLifecyclePolicyCollectionPage.getCurrentPage();
                    isFirstPage = false;
                    processObjectsBackupData(GroupLifecyclePolicyList);
                    // A null next page ends the loop; after an exception this line is skipped and
                    // the same builder is used again.
                    groupLifecyclePolicyCollectionRequestBuilder = groupLifecyclePolicyCollectionPage.getNextPage();
                }
                catch(Exception e)
                {
                    // The counter spans the whole listing rather than one page.
                    if(!backupWorker.checkInnerRetry(innerRetryCount++))
                    {
                        throw e;
                    }
                }
            }while(groupLifecyclePolicyCollectionRequestBuilder != null);
        }
        catch (Exception e)
        {
            // Message taken from the cause when present, falling back to the exception's string
            // form.
            String errorMsg;
            if (e.getCause() != null)
                errorMsg = e.getCause().getMessage();
            else
                errorMsg = e.toString();
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            LogWriter.azure.severe("Exception in GroupLifecyclePolicyBackupWorker, Description = " + errorMsg);
            throw e;
        }
    }
}
