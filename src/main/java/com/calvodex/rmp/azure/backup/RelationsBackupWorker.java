/*
 * Backs up one forward relation of directory objects by paging through a Microsoft Graph query for
 * the matching object kind and passing each page's raw "value" array to the shared BackupWorker.
 * doWork first picks a request builder from the relation and from the delta link that the base
 * class returns. A second if-chain then runs a page loop that follows next-page builders until a
 * page carries a delta link, and stores that link for the next incremental run. Group-to-group
 * membership instead walks a plain groups listing with expanded members, and only when
 * BackupWorker reports a full backup of user group membership. Failed page requests are retried
 * under BackupWorker.checkInnerRetry, and a failure that is not retried reaches the outer catch,
 * which logs it and rethrows it.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureConstants.BackupEntity;
import com.calvodex.rmp.azure.AzureConstants.ForwardRelation;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.requests.extensions.IAdministrativeUnitDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IAdministrativeUnitDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IApplicationDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IApplicationDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDirectoryRoleDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IDirectoryRoleDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionRequestBuilder;

import org.json.JSONObject;

/**
 * Worker for a single ForwardRelation; the base class gets the BackupEntity of the same name, the
 * owning BackupWorker and the operation type, and supplies graphServiceClient, getDeltaLink and
 * updateDeltaLink.
 */
public class RelationsBackupWorker extends IObjectBackupWorker{

    /**
     * Relation this worker backs up; set once in the constructor, and it selects both the Graph
     * endpoint and the $select value sent with each page request.
     */
    ForwardRelation forwardRelation;

    public RelationsBackupWorker(ForwardRelation forwardRelation, BackupWorker backupWorker, AzureOperationType azureOperationType) {
        // BackupEntity.valueOf(forwardRelation.toString()) needs a BackupEntity constant named
        // exactly like the relation, or construction fails with IllegalArgumentException before
        // any backup starts.
        super(backupWorker, BackupEntity.valueOf(forwardRelation.toString()), azureOperationType);
        this.forwardRelation = forwardRelation;
    }

    @Override
    public void doWork() throws Exception {
        // Checked before any Graph call, so a stop request ends the work before the first page is
        // fetched.
        backupWorker.checkForTermination();
        ForwardRelation forwardRelation = this.forwardRelation;
        // A non-null link resumes the earlier delta query so that only changes since the last
        // stored link come back; null starts a new delta query over all objects.
        String deltaLink = getDeltaLink();
        // Only the builder for the current relation is assigned in the first if-chain; the loop
        // chosen in the second chain uses that same builder, and the rest stay null.
        IUserDeltaCollectionRequestBuilder userDeltaRequestBuilder=null;
        IGroupDeltaCollectionRequestBuilder groupDeltaRequestBuilder = null;
        IGroupCollectionRequestBuilder groupRequestBuilder = null;
        IDirectoryRoleDeltaCollectionRequestBuilder directoryRoleBuilder = null;
        IApplicationDeltaCollectionRequestBuilder applicationRoleBuilder = null;
        IServicePrincipalDeltaCollectionRequestBuilder servicePrincipalDeltaCollectionRequestBuilder = null;
        IAdministrativeUnitDeltaCollectionRequestBuilder administrativeUnitRequestBuilder = null;
        try {
            // Both user relations read from the users delta endpoint and differ only in the
            // $select value taken from the relation.
            if (forwardRelation == ForwardRelation.USER_MANAGERS || forwardRelation == ForwardRelation.USER_LICENSES) {
                if (deltaLink != null)
                    userDeltaRequestBuilder = graphServiceClient.users().delta(deltaLink);
                else
                    userDeltaRequestBuilder = graphServiceClient.users().delta();
            } else if (forwardRelation == ForwardRelation.GROUP_MEMBERS_USER || forwardRelation == ForwardRelation.GROUP_OWNERS || forwardRelation == ForwardRelation.GROUP_LICENSES) {
                // The three group relations share the groups delta endpoint; the matching loop
                // below runs only when the relation is not in full-backup mode.
                if (deltaLink != null)
                    groupDeltaRequestBuilder = graphServiceClient.groups().delta(deltaLink);
                else
                    groupDeltaRequestBuilder = graphServiceClient.groups().delta();
            } else if (forwardRelation == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER) {
                // Directory role membership is read through the directoryRoles delta endpoint.
                if (deltaLink != null)
                    directoryRoleBuilder = graphServiceClient.directoryRoles().delta(deltaLink);
                else
                    directoryRoleBuilder = graphServiceClient.directoryRoles().delta();
            } else if (forwardRelation == ForwardRelation.APP_OWNERS) {
                // Application owners come from the applications delta endpoint.
                if (deltaLink != null)
                    applicationRoleBuilder = graphServiceClient.applications().delta(deltaLink);
                else
                    applicationRoleBuilder = graphServiceClient.applications().delta();
            } else if (forwardRelation == ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL) {
                // Service principal owners use the servicePrincipals delta endpoint;
                // SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY below builds the same kind of builder with
                // its own $select value.
                if (deltaLink != null)
                    servicePrincipalDeltaCollectionRequestBuilder = graphServiceClient.servicePrincipals().delta(deltaLink);
                else
                    servicePrincipalDeltaCollectionRequestBuilder = graphServiceClient.servicePrincipals().delta();
            }
            else if (forwardRelation == ForwardRelation.GROUP_MEMBERS_GROUP) {
           		// Group-in-group membership uses the plain groups listing rather than a delta
           		// query, so any stored delta link is ignored for this relation.
           		groupRequestBuilder = graphServiceClient.groups();
            }
            else if (forwardRelation == ForwardRelation.SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY) {
                // Same endpoint as APP_OWNERS_SERVICE_PRINCIPAL; the relation's select value
                // decides which service principal fields are fetched.
                if (deltaLink != null)
                	servicePrincipalDeltaCollectionRequestBuilder = graphServiceClient.servicePrincipals().delta(deltaLink);
                else
                	servicePrincipalDeltaCollectionRequestBuilder = graphServiceClient.servicePrincipals().delta();
            }
            else if (forwardRelation == ForwardRelation.ADMINUNIT_MEMBERS_GROUP) {
        		// Administrative units are reached under directory(), resuming from the stored
        		// delta link when there is one.
        		if(deltaLink!=null)
        			administrativeUnitRequestBuilder = graphServiceClient.directory().administrativeUnits().delta(deltaLink);
        		else
        			administrativeUnitRequestBuilder = graphServiceClient.directory().administrativeUnits().delta();
        	}

            // Second chain: fetch pages with the builder chosen above and hand each page to
            // BackupWorker.
            if (forwardRelation == ForwardRelation.USER_MANAGERS || forwardRelation == ForwardRelation.USER_LICENSES) {
                // Stays null on every page but the last one of a delta round, which is the page
                // that carries the delta link.
                String newDeltaLink = null;
                // Termination is checked once before the loop, not between pages.
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                // innerRetryCount is never reset after a successful page, so failures add up
                // across the whole loop; for example, two failures on page one and one on page
                // three give a count of 3 by the third failure.
                int innerRetryCount = 0, innerLoopCount=0;
                IUserDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;
                do {
                    try {
                        // Up to 900 users per page; each request re-applies the relation's
                        // $select, including requests made through next-page builders.
                        deltaCollectionPage = userDeltaRequestBuilder.buildRequest().top(900).select(forwardRelation.getSelectValue()).get();
                        // Graph returns a deltaLink only on the final page, which ends the loop
                        // and becomes the link stored for the next run.
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        // The SDK's raw JSON is re-parsed with org.json so that the "value" array
                        // can be passed to BackupWorker unchanged.
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        // Delta pages always pass false here; the full-backup path further down
                        // calls processRelationsDataFullBackup instead.
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        // Null when this was the last page, which also ends the loop.
                        userDeltaRequestBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        // The count passed is the value before the increment, so the first failure
                        // reports 0; when BackupWorker refuses another retry, the exception goes
                        // to the outer catch.
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && userDeltaRequestBuilder != null);
                // Saves the link for the next incremental run; if the loop ended with no next page
                // and no delta link, the value passed is null.
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            }
            else if (backupWorker.isGroupMemberUserFullBackup(forwardRelation) == false && ( forwardRelation == ForwardRelation.GROUP_MEMBERS_USER || forwardRelation == ForwardRelation.GROUP_OWNERS || forwardRelation == ForwardRelation.GROUP_LICENSES )) {
                String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IGroupDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;
                do {
                    try {
                        // Groups are paged at up to 999 per request, with the relation's $select.
                        deltaCollectionPage = groupDeltaRequestBuilder.buildRequest().top(999).select(forwardRelation.getSelectValue()).get();
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        groupDeltaRequestBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && groupDeltaRequestBuilder != null);
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            } else if (forwardRelation == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER) {
                String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IDirectoryRoleDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;
                do {
                    try {
                        // No page size is set, so Graph's default page size for directory roles
                        // applies.
                        deltaCollectionPage = directoryRoleBuilder.buildRequest().select(forwardRelation.getSelectValue()).get();
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        directoryRoleBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && directoryRoleBuilder != null);
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            } else if (forwardRelation == ForwardRelation.APP_OWNERS) {
                String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IApplicationDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;
                do {
                    try {
                        // Same loop shape as the user branch, without a top value, for application
                        // owners.
                        deltaCollectionPage = applicationRoleBuilder.buildRequest().select(forwardRelation.getSelectValue()).get();
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        applicationRoleBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && applicationRoleBuilder != null);
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            } else if (forwardRelation == ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL) {
                String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IServicePrincipalDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;

                do {
                    try {
                        // Service principal pages use the relation's $select and the server's
                        // default page size.
                        deltaCollectionPage = servicePrincipalDeltaCollectionRequestBuilder.buildRequest().select(forwardRelation.getSelectValue()).get();
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        servicePrincipalDeltaCollectionRequestBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && servicePrincipalDeltaCollectionRequestBuilder != null);
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            } else if (forwardRelation == ForwardRelation.GROUP_MEMBERS_GROUP && backupWorker.isGroupMemberUserFullBackup(ForwardRelation.GROUP_MEMBERS_USER)) {
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount = 0;
                // Starts null because it is assigned only inside the try block.
                IGroupCollectionPage deltaCollectionPage = null;
                JSONObject rawObject;
                // Only the first request carries top, select and expand; a next-page builder
                // already carries those query options, so later pages are fetched with a bare get.
                // If the first request fails, the flag stays true and the retry sends the options
                // again.
                boolean isFirstLoop = true;
                do {
                    try {
                    	// Each group comes back with id, membershipRuleProcessingState and its
                    	// members expanded to id and name, up to 999 groups per page.
                    	if ( isFirstLoop )
                    		deltaCollectionPage = groupRequestBuilder.buildRequest().top(999).select("id,membershipRuleProcessingState").expand("members($select=id,name)").get();
                    	else
                    		deltaCollectionPage = groupRequestBuilder.buildRequest().get();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        // The page is recorded as GROUP_MEMBERS_USER through the full-backup
                        // handler, even though this worker's relation is GROUP_MEMBERS_GROUP.
                        backupWorker.processRelationsDataFullBackup(rawObject.getJSONArray("value"), ForwardRelation.GROUP_MEMBERS_USER);
                        // As in the delta loops, a failure before this line leaves the builder
                        // unchanged, so the same page is requested again.
                        groupRequestBuilder = deltaCollectionPage.getNextPage();
                        isFirstLoop = false;
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while ( groupRequestBuilder != null);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            }
            else if (forwardRelation == ForwardRelation.SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY) {
                // Same page loop as APP_OWNERS_SERVICE_PRINCIPAL, but its own select value is sent
                // and its own delta link is stored.
                String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IServicePrincipalDeltaCollectionPage deltaCollectionPage;
                JSONObject rawObject;

                do {
                    try {
                        // The relation's $select decides which service principal fields Graph
                        // returns for this relation.
                        deltaCollectionPage = servicePrincipalDeltaCollectionRequestBuilder.buildRequest().select(forwardRelation.getSelectValue()).get();
                        newDeltaLink = deltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(deltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"), forwardRelation, false);
                        servicePrincipalDeltaCollectionRequestBuilder = deltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if (backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink == null && servicePrincipalDeltaCollectionRequestBuilder != null);
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            }
            else if (forwardRelation == ForwardRelation.ADMINUNIT_MEMBERS_GROUP) {
            	String newDeltaLink = null;
                backupWorker.checkForTermination();
                LogWriter.azure.info("loopings starts up relations - " + forwardRelation.toString());
                int innerRetryCount = 0, innerLoopCount=0;
                IAdministrativeUnitDeltaCollectionPage administrativeUnitDeltaCollectionPage;
                JSONObject rawObject;

                do {
                    try {
                    	// Administrative unit pages are requested with no select or top, so Graph
                    	// returns its default fields and page size.
                    	administrativeUnitDeltaCollectionPage = administrativeUnitRequestBuilder.buildRequest().get();
                    	// As in the other delta loops, a non-null link marks the last page of this
                    	// round.
                    	newDeltaLink = administrativeUnitDeltaCollectionPage.deltaLink();
                        rawObject = new JSONObject(administrativeUnitDeltaCollectionPage.getRawObject().toString());
                        backupWorker.processRelationsData(rawObject.getJSONArray("value"),forwardRelation, false);
                        administrativeUnitRequestBuilder = administrativeUnitDeltaCollectionPage.getNextPage();
                    } catch (Exception e) {
                        LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + " Retry Count = " + (innerRetryCount) + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
                        if(backupWorker.checkInnerRetry(innerRetryCount++) == false) {
                            throw e;
                        }
                    }
                } while (newDeltaLink==null && administrativeUnitRequestBuilder != null);
                // Stores the administrative unit delta link so the next run fetches only changes
                // since this one.
                updateDeltaLink(newDeltaLink);
                LogWriter.azure.info("loopings ends for relations - " + forwardRelation.toString());
            }
        } catch (Exception e) {
            String errorMsg ;
            // Logs the cause's message when there is one, since the wrapper's own text is usually
            // less specific.
            if ( e.getCause() != null ) {
                errorMsg = e.getCause().getMessage();
            } else {
                errorMsg = e.toString();
            }
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            LogWriter.azure.severe("Exception in RelationsBackupWorker, Relation: " + forwardRelation.getSelectValue() + "final Description = " + errorMsg);
            // For administrative units only, an exception whose own message is exactly "Error
            // during http request" is logged and then dropped, so doWork returns normally and the
            // stored delta link is not updated.
            if ( forwardRelation == ForwardRelation.ADMINUNIT_MEMBERS_GROUP && e.getMessage() !=null && e.getMessage().equals("Error during http request"))
            	return;
            // Every other failure goes back to the caller after it has been logged.
            throw e;
        }
    }
}
