/*
 * Backs up the tenant's domains by walking the Graph domain collection one page at a time and
 * passing each page to the shared processing in the base worker. Each request selects the
 * attribute list configured for the domain object type. A failed page request asks the backup
 * worker's inner retry check whether to try again. If it allows, the same request is rebuilt;
 * otherwise the error is logged with its stack trace and rethrown to the caller.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.Domain;
import com.microsoft.graph.requests.extensions.IDomainCollectionPage;
import com.microsoft.graph.requests.extensions.IDomainCollectionRequestBuilder;

import java.util.List;

public class DomainBackupWorker extends IObjectBackupWorker {

    public DomainBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType)
    {
        super(backupWorker, AzureConstants.BackupEntity.DOMAIN, azureOperationType);
    }

    @Override
    public void doWork() throws Exception {
        // The counter is never reset, so one retry budget covers all pages of the listing.
        int innerRetryCount = 0;
        try
        {
            IDomainCollectionPage domainCollectionPage = null;
            IDomainCollectionRequestBuilder domainCollectionRequest = this.graphServiceClient.domains();
            this.backupWorker.checkForTermination();
            do
            {
                try
                {
                    domainCollectionPage = domainCollectionRequest.buildRequest().select(AttributeManager.getRequestAttributesString(this.azureObjectType)).get();
                    List<Domain> fullDomains = domainCollectionPage.getCurrentPage();
                    processObjectsBackupData(fullDomains);
                    // On failure this assignment is skipped and the loop rebuilds the same page; a
                    // null next page ends the loop.
                    domainCollectionRequest = domainCollectionPage.getNextPage();
                }
                catch(Exception e)
                {
                    if(!backupWorker.checkInnerRetry(innerRetryCount++))
                    {
                        throw e;
                    }
                }
            }while(domainCollectionRequest != null);
        }
        catch (Exception e)
        {
            String errorMsg;
            // Logs the wrapped cause's message when one exists, otherwise the exception's own
            // text.
            if (e.getCause() != null)
                errorMsg = e.getCause().getMessage();
            else
                errorMsg = e.toString();
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            LogWriter.azure.severe("Exception in DomainBackupWorker, Description = " + errorMsg);
            throw e;
        }
    }
}
