/*
 * Backs up groups through the Graph delta query, continuing from the stored delta link during an
 * incremental backup and starting a full delta query otherwise. Pages of up to 999 groups are read
 * with the configured attribute list and handed to the base worker's processing until a page
 * returns a new delta link, which is then saved for the next run. When a page fails with a
 * mailbox, access or not-found service error, the page is read again and each of its groups is
 * fetched individually. Other failures go through the backup worker's inner retry check.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionRequestBuilder;

import java.util.LinkedList;
import java.util.List;

public class GroupBackupWorker extends IObjectBackupWorker {

    public GroupBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType)
    {
        super(backupWorker, AzureConstants.BackupEntity.GROUP, azureOperationType);
    }

    @Override
    public void doWork() throws Exception {
        try
        {
            int innerRetryCount = 0;
            this.backupWorker.checkForTermination();
            // Null unless this is an incremental backup, in which case the delta request resumes
            // from the saved link.
            String deltaLink = getDeltaLink();
            IGroupDeltaCollectionRequestBuilder groupDeltaRequestBuilder;
            if(deltaLink != null)
            {
                groupDeltaRequestBuilder = this.graphServiceClient.groups().delta(deltaLink);
            }
            else
            {
                groupDeltaRequestBuilder = this.graphServiceClient.groups().delta();
            }
            String newDeltaLink = null;
            this.backupWorker.checkForTermination();
            IGroupDeltaCollectionPage deltaCollectionPage = null;
            List<Group> fullGroupList = new LinkedList<>();
            String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
            do
            {
                try
                {
                    deltaCollectionPage = groupDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
                    // Graph returns a delta link only on the last page of a delta query; earlier
                    // pages give null here and a next-page builder instead.
                    newDeltaLink = deltaCollectionPage.deltaLink();
                    fullGroupList = deltaCollectionPage.getCurrentPage();
                    processObjectsBackupData(fullGroupList);
                    groupDeltaRequestBuilder = deltaCollectionPage.getNextPage();
                }
                catch (GraphServiceException e) {

                    GraphError graphError = e.getServiceError();

                    if (graphError.code != null)
                    {
                        if (graphError.code.equals("MailboxNotEnabledForRESTAPI") || graphError.code.equals("ErrorAccessDenied") || graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound"))
                        {
                            fullGroupList = new LinkedList<>();
                            // The builder still points at the failing page because the assignment
                            // at the end of the try block was never reached, so the fallback
                            // re-reads that same page.
                            deltaCollectionPage = getGroupByIdsQuery(groupDeltaRequestBuilder, fullGroupList);
                            processObjectsBackupData(fullGroupList);
                            newDeltaLink = deltaCollectionPage.deltaLink();
                            groupDeltaRequestBuilder = deltaCollectionPage.getNextPage();
                            // In a do-while, continue jumps to the loop condition, so the fallback
                            // page's delta link and next page decide whether to go on, and the
                            // retry count is left unchanged.
                            continue;
                        }
                    }
                    // When the per-group fallback does not apply, the retry counter advances and
                    // the loop repeats with the same builder.
                    if(!backupWorker.checkInnerRetry(innerRetryCount++))
                    {
                        throw e;
                    }
                }
                catch(Exception e)
                {
                    // Shares one counter with the service-error branch, so both kinds of failure
                    // draw on the same retry budget for the whole run.
                    if(!backupWorker.checkInnerRetry(innerRetryCount++))
                    {
                        throw e;
                    }
                }
            }while(newDeltaLink == null && groupDeltaRequestBuilder != null);

            // Stores whatever link the final page gave; if the pages ran out without one, null is
            // passed.
            updateDeltaLink(newDeltaLink);
        }
        catch (Exception e)
        {
            String errorMsg;
            if (e.getCause() != null)
                errorMsg = e.getCause().getMessage();
            else
                errorMsg = e.toString();
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            LogWriter.azure.severe("Exception in GroupBackupWorker, Description = " + errorMsg);
            throw e;
        }
    }

    /**
     * Few Special Group Objects ended up with a Mailbox Issue
     * So fetching group by Id
     */
    private IGroupDeltaCollectionPage getGroupByIdsQuery(IGroupDeltaCollectionRequestBuilder groupDeltaRequestBuilder, List<Group> fullGroupList) throws Exception
    {
        Group fullGroup;
        // Reads the failing page with every property selected; only the ids and mailEnabled flags
        // of its groups are used below.
        IGroupDeltaCollectionPage deltaCollectionPage = groupDeltaRequestBuilder.buildRequest().select("*").get();

        List<Group> groupList = deltaCollectionPage.getCurrentPage();

        String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);

        for (Group simpleGroup: groupList)
        {
            // Checked before each lookup, so a termination request stops the loop between groups.
            this.backupWorker.checkForTermination();
            String id = simpleGroup.id;
            try
            {
                // Only groups whose mailEnabled is true get the configured attribute list; false
                // or null falls back to every property.
                fullGroup = graphServiceClient.groups(id).buildRequest().select(simpleGroup.mailEnabled != null && simpleGroup.mailEnabled ? properties : "*").get();
                fullGroupList.add(fullGroup);
            }
            catch (GraphServiceException e){

                GraphError graphError = e.getServiceError();

                // A service error without a code is passed over, and that group is left out of the
                // list.
                if (graphError.code != null)
                {
                    if (graphError.code.equals("MailboxNotEnabledForRESTAPI") || graphError.code.equals("ErrorAccessDenied"))
                    {
                        // A second failure here is not caught and leaves the method.
                        fullGroup = graphServiceClient.groups(id).buildRequest().select("*").get();
                        fullGroupList.add(fullGroup);
                    }
                    else if (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound"))
                        continue;
                    else
                    {
                        // Unexpected codes are logged with the group id; the rethrow escapes
                        // doWork's inner catches and reaches its outer handler.
                        LogWriter.azure.severe("id: " + id + " " + LogWriter.getStackTrace(e));
                        throw e;
                    }
                }
            }
        }
        return deltaCollectionPage;
    }
}
