/*
 * Restores one user's backed-up contacts and contact groups into the live account through the
 * People API, run as a worker under a per-user restore thread. runTask sets up the batch requests,
 * restores groups, and goes on to contacts only if the group phase did not fail outright. Both
 * phases page ids out of the temp table 100 at a time, load their backed-up details from the
 * search repository, and push them through queues that flush at 100 entries or when forced at the
 * end. Groups are probed and then recreated or matched by name. Contacts are probed, compared and
 * then created, updated or skipped, with photos uploaded afterwards. Each item's outcome is
 * indexed back into Elasticsearch.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ContactGroup;
import com.google.api.services.people.v1.model.ContactGroupMembership;
import com.google.api.services.people.v1.model.CreateContactGroupRequest;
import com.google.api.services.people.v1.model.DomainMembership;
import com.google.api.services.people.v1.model.FieldMetadata;
import com.google.api.services.people.v1.model.ListContactGroupsResponse;
import com.google.api.services.people.v1.model.Membership;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.PersonMetadata;
import com.google.api.services.people.v1.model.Source;
import com.google.api.services.people.v1.model.UpdateContactPhotoRequest;
import com.google.api.services.people.v1.model.UpdateContactPhotoResponse;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.contacts.GContactsParser;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

/**
 * Holds its batch requests and queues as instance state. That state is filled and drained across
 * the private methods within a single runTask call, so one instance serves one pass.
 */
public class GContactsRestoreThread extends GRestoreWorkerThread
{
    private final GRestoreCollector               restoreCollector;
    private final GUserRestoreThread              userRestoreThread;
    /**
     * Field mask passed as updatePersonFields on contact updates, so each of these fields on the
     * live contact is overwritten from the backup.
     */
    private final String                          allPersonFields = "addresses,biographies,birthdays,clientData,emailAddresses,events,externalIds,fileAses,genders,imClients,interests,locales,memberships,miscKeywords,names,nicknames,occupations,organizations,phoneNumbers,relations,residences,sipAddresses,skills,urls,userDefined";
    /**
     * Person fields requested when probing whether a backed-up contact still exists. Only the
     * metadata (used for the change check) and the memberships (used for the restore-group check)
     * are needed.
     */
    private final String                          metadata        = "metadata,memberships";
    private final GESDumper                       mailboxContentDumper;
    private final GESDumper                       mailboxTreeDumper;
    private final GRestoreTempTableDumper         tempTableDumper;
    /**
     * Resource name of the extra group that every restored contact is added to. It stays null when
     * no such group is configured or when creating it failed.
     */
    private       String                          restoreContactGroup;
    private       PeopleService                   service         = null;
    /**
     * Created in initialize; only reachable after runTask has passed its empty-temp-table check.
     */
    private       GRequestUtil.GBatchRequest<GRequestUtil.GContactGroupCallback, ContactGroup>      contactGroupBatchRequest;
    /**
     * Batch used only to probe contacts for existence in checkRestore.
     */
    private       GRequestUtil.GBatchRequest<GRequestUtil.GContactCallback, Person>                 contactsBatchRequest;
    /**
     * Batch used for creates and updates. It is kept apart from contactsBatchRequest because
     * restoreItems runs from inside checkRestore's loop over the probe results, and sharing one
     * batch there would reinitialise the batch whose results are being read.
     */
    private       GRequestUtil.GBatchRequest<GRequestUtil.GContactCallback, Person>                 contactsBatchRequest1;
    private       GRequestUtil.GBatchRequest<GRequestUtil.GContactPhotoCallback, UpdateContactPhotoResponse> contactPhotoBatchRequest;
    /**
     * Maps a backed-up group id to the resource name of the live group that replaces it.
     * getPersonObject reads this map to rewrite memberships.
     */
    private final HashMap<String, String>         contactGroupsWithNewId   = new HashMap<>();
    /**
     * Maps a live group's display name to its resource name. It lets a backed-up group, or the
     * restore group, reuse an existing group with the same name instead of creating a duplicate.
     */
    private final HashMap<String, String>         contactGroupsInLive      = new HashMap<>();
    /**
     * Backed-up group documents keyed by id, waiting to be probed in the live account.
     */
    private final HashMap<String, Map<String, Object>> contactGroupsToBeChecked  = new HashMap<>();
    private final HashMap<String, Map<String, Object>> contactGroupsToBeRestored = new HashMap<>();
    /**
     * Contacts waiting to be probed, keyed by their backed-up resource name.
     */
    private final TupleList<String, Map<String, Object>> itemsToBeChecked         = new TupleList<>();
    /**
     * Contacts missing from the live account, queued for creation.
     */
    private final TupleList<String, Map<String, Object>> itemsToBeRestored        = new TupleList<>();
    /**
     * Contacts found live but changed, or missing the restore group, queued for update.
     */
    private final TupleList<String, Map<String, Object>> itemsToBeModified        = new TupleList<>();
    /**
     * Photo uploads queued for contacts that were created or updated successfully.
     */
    private final ArrayList<PeopleService.People.UpdateContactPhoto> photosToBeUpdated     = new ArrayList<>();
    /**
     * Groups that could not be probed or recreated. getPersonObject drops memberships pointing at
     * these.
     */
    private final HashSet<String>                 failedContactGroups      = new HashSet<>();
    private final long                            repositoryId;
    private final String                          secretKey;

    @Override
    public void runTask()
    {
        try
        {
            GUtil.getLogger().logMessage("info", this + " started");
            // Nothing of type 1 is queued for this user in the temp table, so the thread ends
            // before building any API client.
            if (tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 1, null, null) == 0) {
                return;
            }
            initialize();
            // A false result means termination or an unexpected error in the group phase. Contacts
            // are then not restored at all, since their memberships would refer to unmapped
            // groups.
            if (restoreContactGroups()) {
                restoreContactItems();
            }
        }
        catch (Exception e)
        {
            setFailureMessage(e);
        }
        finally
        {
            GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString());
        }
    }

    private void initialize()
    {
        service = GServicesHandler.getPeopleService(userRestoreThread.getCredential());
        contactGroupBatchRequest = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GContactGroupCallback(), userRestoreThread.errorHandler);
        contactGroupBatchRequest.initialize();
        contactsBatchRequest = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GContactCallback(), userRestoreThread.errorHandler);
        contactsBatchRequest.initialize();
        contactsBatchRequest1 = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GContactCallback(), userRestoreThread.errorHandler);
        contactsBatchRequest1.initialize();
        contactPhotoBatchRequest = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GContactPhotoCallback(), userRestoreThread.errorHandler);
        contactPhotoBatchRequest.initialize();
    }

    private boolean restoreContactGroups()
    {
        try
        {
            if (isForceTerminated()) {
                return false;
            }
            // Only this single list call's groups are loaded into the name lookup. If
            // getContactGroups returns null, the loop throws and the outer catch fails the group
            // phase.
            ListContactGroupsResponse contactGroupsResponse = GRequestUtil.execute(service.contactGroups().list(), userRestoreThread.errorHandler);
            for (ContactGroup contactGroup : contactGroupsResponse.getContactGroups())
            {
                contactGroupsInLive.put(contactGroup.getName(), contactGroup.getResourceName());
            }
            // Kept as a double so that totalCount / pageSize is a floating division and ceil
            // rounds up. For example, 250 ids give 3 pages of 100, 100 and 50.
            double pageSize = 100;
            int    pageNo   = 0;
            int    totalCount  = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 1, "contact_group", null);
            int    totalPages  = (int) Math.ceil(totalCount / pageSize);
            while (pageNo < totalPages)
            {
                if (isForceTerminated()) {
                    return false;
                }
                int size = (int) pageSize;
                // The last page takes only the remainder: with 250 ids, pageNo 2 gives 250 - 2*100
                // = 50.
                if (pageNo == totalPages-1) {
                    size = totalCount - pageNo * size;
                }
                // The offset is 1-based and pageNo is post-incremented inside the argument. Pages
                // 0, 1 and 2 therefore read from offsets 1, 101 and 201.
                addToContactGroupsToBeChecked(tempTableDumper.getIds(userRestoreThread.getUserUniqueId(), 1, "contact_group", null, pageNo++ * (int) pageSize + 1, size));
            }
            // The forced flushes drain whatever is left below the 100-entry thresholds. Probing
            // must run first, because it is what fills contactGroupsToBeRestored.
            checkRestoreContactGroup(true);
            restoreContactGroups(true);
            String restoreContactGroupName = restoreCollector.getContactRestoreGroup();
            if (restoreContactGroupName != null && ! isForceTerminated())
            {
                try
                {
                    // Reuses a live group with the configured name, or else creates one. A failure
                    // here is recorded but does not fail the phase, so contacts are still restored
                    // without the extra membership.
                    restoreContactGroup = contactGroupsInLive.containsKey(restoreContactGroupName) ? contactGroupsInLive.get(restoreContactGroupName) : GRequestUtil.execute(service.contactGroups().create(new CreateContactGroupRequest().setContactGroup(new ContactGroup().setName(restoreContactGroupName))), userRestoreThread.errorHandler).getResourceName();
                }
                catch (Exception e)
                {
                    GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                    GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact group - " + restoreContactGroupName + " (new)");
                    setFailureMessage("Failed to restore label - " + restoreContactGroupName + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                }
            }
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
            setFailureMessage("Failed to restore labels (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
            return false;
        }
        return true;
    }

    private void addToContactGroupsToBeChecked(String[] items)
    {
        // Looks up the backed-up group documents for this page of ids in the repository. A null
        // result means the repository could not be read, so the whole thread is terminated.
        ArrayList<SearchHit> contactGroupSearchHits = GBackupExplorerServer.getContactGroupSearchHits(null, restoreCollector.getBackupId(), userRestoreThread.getBackupIdentifier(), userRestoreThread.getUserUniqueId(), new IterableWithSize<>(items));
        if (contactGroupSearchHits == null)
        {
            terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
            return;
        }
        for (SearchHit contactGroupHit : contactGroupSearchHits)
        {
            Map<String, Object> source = contactGroupHit.getSourceAsMap();
            contactGroupsToBeChecked.put((String) source.get("id"), source);
            // Called per hit so the probe queue flushes as soon as it reaches 100, rather than
            // growing for the whole page.
            checkRestoreContactGroup(false);
        }
    }

    private void checkRestoreContactGroup(boolean forceRestore)
    {
        // Flushes when forced and non-empty, or when 100 or more groups are waiting.
        if ( ( forceRestore && contactGroupsToBeChecked.size() > 0 ) || contactGroupsToBeChecked.size() >= 100 )
        {
            try
            {
                if (isForceTerminated())
                {
                    // On termination, pending groups are dropped without being probed or indexed.
                    contactGroupsToBeChecked.clear();
                    return;
                }
                ArrayList<String> toRemove = new ArrayList<>(contactGroupsToBeChecked.size());
                contactGroupBatchRequest.initializeBatch(false);
                for (String contactGroupResourceName : contactGroupsToBeChecked.keySet())
                {
                    try
                    {
                        // The backed-up id is used directly as the resource name of the get call.
                        // A group that cannot even be queued is marked failed and removed from the
                        // queue below.
                        contactGroupBatchRequest.add(service.contactGroups().get(contactGroupResourceName));
                    }
                    catch (Exception e)
                    {
                        toRemove.add(contactGroupResourceName);
                        failedContactGroups.add(contactGroupResourceName);
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact group - " + (contactGroupsToBeChecked.get(contactGroupResourceName).get("name")) + " (" + (contactGroupsToBeChecked.get(contactGroupResourceName).get("id")) + ")(" + (contactGroupsToBeChecked.get(contactGroupResourceName).get("docId")) + ")");
                        setFailureMessage("Failed to restore label - " + (contactGroupsToBeChecked.get(contactGroupResourceName).get("name")) + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                    }
                    // Each queued group is indexed into the tree index, including ones whose
                    // request could not be queued.
                    indexContactGroupToES(contactGroupsToBeChecked.get(contactGroupResourceName));
                }
                // Removal happens after the loop because the map's key set is being iterated
                // above.
                CollectionUtil.remove(contactGroupsToBeChecked, toRemove);
                contactGroupBatchRequest.execute();
                // Groups still present in the live account need no restore
                for (String contactGroupResourceName : contactGroupBatchRequest.getCallback().getSuccessfulContactGroupResourceNames())
                {
                    contactGroupsToBeChecked.remove(contactGroupResourceName);
                }
                // Whatever remains was not returned by the batch, so it is treated as missing and
                // handed to the restore queue. That queue flushes itself once it holds 100 groups.
                for(String contactGroupResourceName : contactGroupsToBeChecked.keySet())
                {
                    contactGroupsToBeRestored.put(contactGroupResourceName, contactGroupsToBeChecked.get(contactGroupResourceName));
                    restoreContactGroups(false);
                }
            }
            catch (Exception e)
            {
                setFailureMessage(e);
            }
            // Cleared even after an exception, so a failed batch is not probed again on the next
            // flush.
            contactGroupsToBeChecked.clear();
        }
    }

    private void restoreContactGroups(boolean forceRestore)
    {
        // Same threshold rule as the probe queue: forced and non-empty, or 100 or more entries.
        if( (forceRestore && contactGroupsToBeRestored.size()>0) || contactGroupsToBeRestored.size()>=100 )
        {
            // When group restore is switched off, the queued groups are discarded.
            // contactGroupsWithNewId then stays empty and contacts keep their original group ids.
            if (isForceTerminated() || ! restoreCollector.isRestoreContactGroups())
            {
                contactGroupsToBeRestored.clear();
                return;
            }
            try
            {
                for (Map<String, Object> source : contactGroupsToBeRestored.values())
                {
                    try
                    {
                        // Maps the old id either to an existing live group with the same name or
                        // to a newly created one. A failed create leaves the id unmapped and
                        // records it as failed.
                        contactGroupsWithNewId.put((String) source.get("id"), contactGroupsInLive.containsKey(source.get("name")) ? contactGroupsInLive.get(source.get("name")) : GRequestUtil.execute(service.contactGroups().create(new CreateContactGroupRequest().setContactGroup(new ContactGroup().setName((String) source.get("name")))), userRestoreThread.errorHandler).getResourceName());
                    }
                    catch (Exception e)
                    {
                        failedContactGroups.add((String) source.get("id"));
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact group - " + (source.get("name")) + " (" + (source.get("id")) + ")(" + (source.get("docId")) + ")");
                        setFailureMessage("Failed to restore label - " + (source.get("name")) + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                    }
                }
            }
            catch (Exception e)
            {
                setFailureMessage(e);
            }
            contactGroupsToBeRestored.clear();
        }
    }

    private void restoreContactItems()
    {
        try
        {
            double pageSize = 100;
            int    pageNo   = 0;
            // Same paging scheme as the group phase, applied to rows of type "contact". For
            // example, 101 ids give 2 pages: 100 from offset 1, then 1 from offset 101.
            int    totalCount  = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 1, "contact", null);
            int    totalPages  = (int) Math.ceil(totalCount / pageSize);

            while (pageNo < totalPages)
            {
                if (isForceTerminated()) {
                    return;
                }
                int size = (int) pageSize;
                if (pageNo == totalPages-1) {
                    size = totalCount - pageNo * size;
                }
                String[] itemIds = tempTableDumper.getIds(userRestoreThread.getUserUniqueId(), 1, "contact", null, pageNo++ * (int) pageSize + 1, size);
                ArrayList<Map<String, Object>> items = GItemsExplorerServer.getContactItems(userRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(), userRestoreThread.getBackupIdentifier(), itemIds);
                // A null result from the repository aborts the whole thread rather than skipping
                // the page.
                if (items == null)
                {
                    terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                    return;
                }
                addToItemsToBeChecked(items);
            }
            // Forced flushes run in this order so that the probe results feed the restore and
            // update queues before those queues are forced empty.
            checkRestore(true);
            restoreItems(true);
        }
        catch (Exception e)
        {
            setFailureMessage(e);
        }
    }

    private void addToItemsToBeChecked(ArrayList<Map<String, Object>> items)
    {
        for (Map<String, Object> item : items)
        {
            itemsToBeChecked.add((String) item.get("id"), item);
            // Called per item so probing starts once 100 contacts have accumulated.
            checkRestore(false);
        }
    }

    private void checkRestore(boolean forceRestore)
    {
        if( (forceRestore && itemsToBeChecked.size()>0) || itemsToBeChecked.size()>=100 )
        {
            if (isForceTerminated())
            {
                itemsToBeChecked.clear();
                return;
            }
            // When restoring into a different target user, the source resource names have no
            // meaning there. Every contact is therefore sent straight to creation without probing.
            if (restoreCollector.getTargetUserDetails() != null)
            {
                addToItemsToBeRestored(itemsToBeChecked);
                itemsToBeChecked.clear();
                return;
            }
            try
            {
                ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeChecked.size());
                // Sorting by resource name is what makes the binary search on the probe results
                // below valid. Removing failed indices afterwards keeps the order.
                itemsToBeChecked.sortBasedOnFirst();
                contactsBatchRequest.initializeBatch(false);
                for (int i = 0; i < itemsToBeChecked.size(); i++)
                {
                    try
                    {
                        // Probes the live contact under its backed-up resource name. If the
                        // request cannot be built, the contact counts as failed immediately and is
                        // dropped from the queue.
                        contactsBatchRequest.add(service.people().get(itemsToBeChecked.get(i).getFirst()).setPersonFields(metadata));
                    }
                    catch (Exception e)
                    {
                        toRemoveIndices.add(i);
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact - " + (itemsToBeChecked.get(i).getSecond().get("name")) + " (" + (itemsToBeChecked.get(i).getSecond().get("id")) + ")(" + (itemsToBeChecked.get(i).getSecond().get("docId")) + ")");
                        indexFailedItemToES(itemsToBeChecked.get(i).getSecond(), e);
                        userRestoreThread.setFailedItems(1);
                    }
                }
                itemsToBeChecked.remove(toRemoveIndices);
                contactsBatchRequest.execute();
                toRemoveIndices.clear();
                // Contacts found in the live account are either skipped or updated; the rest get created
                for (Person contact : contactsBatchRequest.getCallback().getSuccessfulContacts())
                {
                    // Finds the backed-up entry matching the returned live contact. The live
                    // resource name is expected to equal the backed-up id that was probed.
                    int                 index            = itemsToBeChecked.binarySearchBasedOnFirst(contact.getResourceName());
                    Map<String, Object> backedUpContact  = itemsToBeChecked.get(index).getSecond();
                    long                currentLastModifiedTime = GContactsParser.getLastModified(contact);
                    long                prevLastModifiedTime    = (Long) backedUpContact.get("last_modified_time");
                    boolean             modified         = true;
                    // Timestamps are compared when both sides have one. For example, 1700 live
                    // against 1700 backed up means unchanged, but 1800 against 1700 means changed.
                    // If either timestamp is 0, equal etags are used to decide instead.
                    if(currentLastModifiedTime != 0 && prevLastModifiedTime != 0)
                    {
                        if (currentLastModifiedTime == prevLastModifiedTime)
                        {
                            modified = false;
                        }
                    }
                    else if (backedUpContact.get("etag").toString().equals(contact.getEtag()))
                    {
                        modified = false;
                    }
                    // Even an unchanged contact is updated when a restore group is set and the
                    // live contact is not yet a member. The update then adds the membership.
                    if (! modified && restoreContactGroup != null && ! GContactsParser.isInContactGroup(contact, restoreContactGroup))
                    {
                        modified = true;
                    }
                    if (! modified)
                    {
                        userRestoreThread.setSkippedItems(1);
                        indexSkippedItemToES(backedUpContact);
                    }
                    else
                    {
                        // The live metadata is carried along so that getContactUpdateRequest can
                        // send it with the update in place of the backed-up metadata.
                        backedUpContact.put("extra_metadata", contact.getMetadata());
                        itemsToBeModified.add(itemsToBeChecked.get(index).getFirst(), backedUpContact);
                        restoreItems(false);
                    }
                    // Every contact returned by the probe is removed, whether skipped or queued
                    // for update. Contacts never returned are left behind and are treated as
                    // missing.
                    toRemoveIndices.add(index);
                }
                itemsToBeChecked.remove(toRemoveIndices);
                addToItemsToBeRestored(itemsToBeChecked);
            }
            catch (Exception e)
            {
                setFailureMessage(e);
            }
            // Always cleared, even after an exception, so the same contacts are never probed
            // twice.
            itemsToBeChecked.clear();
        }
    }

    private void addToItemsToBeRestored(TupleList<String, Map<String, Object>> items)
    {
        // Items are moved one at a time so that the create queue flushes each time it reaches 100.
        for (int i = 0; i < items.size(); i++)
        {
            itemsToBeRestored.add(items.get(i));
            restoreItems(false);
        }
    }

    private void restoreItems(boolean forceRestore)
    {
        try
        {
            // The create, update and photo queues each flush independently on the same rule:
            // forced and non-empty, or at least 100 entries.
            if( ( forceRestore && itemsToBeRestored.size()>0 ) || itemsToBeRestored.size()>=100 )
            {
                // Returning here on termination also skips the photo flush below.
                if (isForceTerminated())
                {
                    itemsToBeRestored.clear();
                    return;
                }
                // Missing contacts are all counted and indexed as skipped when the collector says
                // not to restore missing items.
                if (restoreCollector.doNotRestoreMissingItems())
                {
                    userRestoreThread.setSkippedItems(itemsToBeRestored.size());
                    indexSkippedItemToES(itemsToBeRestored);
                }
                else
                {
                    ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeRestored.size());
                    // This initialisation form also takes the user's and the collector's success
                    // counters, which the photo batch initialisation does not.
                    contactsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(), restoreCollector.getSuccessfulItemsObject());
                    for (int i = 0; i < itemsToBeRestored.size(); i++)
                    {
                        try
                        {
                            contactsBatchRequest1.add(getContactCreateRequest(itemsToBeRestored.get(i).getSecond()));
                        }
                        catch (Exception e)
                        {
                            toRemoveIndices.add(i);
                            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                            GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact - " + (itemsToBeRestored.get(i).getSecond().get("name")) + " (" + (itemsToBeRestored.get(i).getSecond().get("id")) + ")(" + (itemsToBeRestored.get(i).getSecond().get("docId")) + ")");
                            indexFailedItemToES(itemsToBeRestored.get(i).getSecond(), e);
                            userRestoreThread.setFailedItems(1);
                        }
                    }
                    // Items whose create request could not be built are removed first. Batch
                    // request i then lines up with itemsToBeRestored index i, which the
                    // failed-index logging and indexing below rely on.
                    itemsToBeRestored.remove(toRemoveIndices);
                    contactsBatchRequest1.execute();
                    for (int failedIndex : contactsBatchRequest1.getFailedRequestsIndex())
                    {
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact - " + failedIndex + " - " + (itemsToBeRestored.get(failedIndex).getSecond().get("name")) + " (" + (itemsToBeRestored.get(failedIndex).getSecond().get("id")) + ")(" + (itemsToBeRestored.get(failedIndex).getSecond().get("docId")) + ")");
                    }
                    // Counts batch-level failures. Build failures were already counted one by one
                    // in the catch above.
                    userRestoreThread.setFailedItems(contactsBatchRequest1.getFailedCount());
                    // Successful items may queue photo uploads during this call. Those uploads are
                    // sent in the photo block further down when the flush is forced or reaches
                    // 100.
                    indexRestoredItemToES(itemsToBeRestored, contactsBatchRequest1.getFailureMessages(), contactsBatchRequest1.getCallback().getSuccessfulResourceNames());
                }
                itemsToBeRestored.clear();
            }
            if( ( forceRestore && itemsToBeModified.size()>0 ) || itemsToBeModified.size()>=100 )
            {
                if (isForceTerminated())
                {
                    itemsToBeModified.clear();
                    return;
                }
                // Changed contacts are counted and indexed as skipped when the collector says not
                // to overwrite changed items.
                if (restoreCollector.doNotRestoreChangedItems())
                {
                    userRestoreThread.setSkippedItems(itemsToBeModified.size());
                    indexSkippedItemToES(itemsToBeModified);
                }
                else
                {
                    ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeModified.size());
                    contactsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(), restoreCollector.getSuccessfulItemsObject());
                    for (int i = 0; i < itemsToBeModified.size(); i++)
                    {
                        try
                        {
                            // getContactUpdateRequest removes "extra_metadata" from the item map,
                            // so the document indexed afterwards does not carry the live metadata.
                            contactsBatchRequest1.add(getContactUpdateRequest(itemsToBeModified.get(i).getSecond()));
                        }
                        catch (Exception e)
                        {
                            toRemoveIndices.add(i);
                            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                            GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact - " + (itemsToBeModified.get(i).getSecond().get("name")) + " (" + (itemsToBeModified.get(i).getSecond().get("id")) + ")(" + (itemsToBeModified.get(i).getSecond().get("docId")) + ")");
                            indexFailedItemToES(itemsToBeModified.get(i).getSecond(), e);
                            userRestoreThread.setFailedItems(1);
                        }
                    }
                    // Keeps batch indices aligned with list indices, as in the create block.
                    itemsToBeModified.remove(toRemoveIndices);
                    contactsBatchRequest1.execute();
                    for (int failedIndex : contactsBatchRequest1.getFailedRequestsIndex())
                    {
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore contact - " + failedIndex + " - " + (itemsToBeModified.get(failedIndex).getSecond().get("name")) + " (" + (itemsToBeModified.get(failedIndex).getSecond().get("id")) + ")(" + (itemsToBeModified.get(failedIndex).getSecond().get("docId")) + ")");
                    }
                    userRestoreThread.setFailedItems(contactsBatchRequest1.getFailedCount());
                    indexRestoredItemToES(itemsToBeModified, contactsBatchRequest1.getFailureMessages(), contactsBatchRequest1.getCallback().getSuccessfulResourceNames());
                }
                itemsToBeModified.clear();
            }
            // Runs last so that photos queued by the create and update flushes in this same call
            // are sent along with them.
            if( ( forceRestore && photosToBeUpdated.size()>0 ) || photosToBeUpdated.size()>=100 )
            {
                // Initialised without success counters, so photo uploads do not change
                // restored-item totals. Failures here are left to the batch's error handler.
                contactPhotoBatchRequest.initializeBatch(true);
                for (PeopleService.People.UpdateContactPhoto updateContactPhoto : photosToBeUpdated)
                {
                    contactPhotoBatchRequest.add(updateContactPhoto);
                }
                contactPhotoBatchRequest.execute();
                photosToBeUpdated.clear();
            }
        }
        catch (Exception e)
        {
            setFailureMessage(e);
        }
    }

    private PeopleService.People.CreateContact getContactCreateRequest(Map<String, Object> item) throws Exception
    {
        Person person = getPersonObject(item);
        // A created contact gets a new identity, so the backed-up resource name, etag and metadata
        // are stripped. Photos are stripped because they are uploaded separately after creation.
        person.setResourceName(null);
        person.setEtag(null);
        person.setMetadata(null);
        person.setPhotos(null);
        person.setCoverPhotos(null);
        // Must run after the metadata is stripped and before the create request is built, so that
        // no nested field still points at a source id from the backup.
        refineContactData(person);
        return service.people().createContact(person);
    }

    // Clears the source ids of all nested field metadata so the contact can be created anew
    private <T extends AbstractMap<String, ?>> void refineContactData(T value)
    {
        // Each value is replaced in place, so typed FieldMetadata objects and raw map forms of
        // "metadata" are both handled.
        for (String key : value.keySet())
        {
            if (value.get(key) instanceof FieldMetadata)
            {
                Source source = ((FieldMetadata) value.get(key)).getSource();
                if (source != null)
                {
                    source.setId(null);
                }
            }
            else if (value.get(key) instanceof AbstractMap<?, ?> )
            {
                // A "metadata" entry that parsed as a plain map rather than FieldMetadata has its
                // source id nulled directly. Such maps are not recursed into any further.
                if (key.equals("metadata") && ((Map<?, ?>) value.get(key)).containsKey("source") && ((Map<?, ?>)((Map<?, ?>) value.get(key)).get("source")).containsKey("id") )
                {
                    ((Map<String, Object>)((Map<?, ?>) value.get(key)).get("source")).put("id", null);
                }
                else
                {
                    refineContactData((AbstractMap<String, ?>) value.get(key));
                }
            }
            else if (value.get(key) instanceof List<?> )
            {
                // Lists such as emailAddresses hold one map per entry, each with its own metadata.
                // Non-map elements are skipped.
                for (Object item : (List<?>) value.get(key))
                {
                    if (item instanceof AbstractMap<?, ?> )
                    {
                        refineContactData((AbstractMap<String, ?>) item);
                    }
                }
            }
        }
    }

    private PeopleService.People.UpdateContact getContactUpdateRequest(Map<String, Object> item) throws Exception
    {
        // The entry is taken out of the map, so the backed-up item later indexed to ES no longer
        // contains it. A null here sends the update without metadata.
        PersonMetadata metadata = (PersonMetadata) item.remove("extra_metadata");
        Person person = getPersonObject(item);
        person.setMetadata(metadata);
        // The backed-up resource name is used as the update target. checkRestore only queues
        // contacts that the probe found under that name.
        return service.people().updateContact(person.getResourceName(), person).setUpdatePersonFields(allPersonFields);
    }

    private PeopleService.People.UpdateContactPhoto getContactPhotoUpdateRequest(String resourceName, Map<String, Object> item) throws Exception
    {
        UpdateContactPhotoRequest updateContactPhotoRequest = new UpdateContactPhotoRequest();
        // Connects to the storage path before the native read. getPersonObject uses the same two
        // steps to load the backed-up contact.
        restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
        JSONObject result = StorageManagedNative.readData(repositoryId, Long.parseLong(item.get("path_id").toString()), (String) item.get("file_path"), secretKey);
        // Stored data is base64 text, and its decoded bytes are the raw photo passed to
        // encodePhotoBytes.
        updateContactPhotoRequest.encodePhotoBytes(Base64.getDecoder().decode(result.getString("data")));
        return service.people().updateContactPhoto(resourceName, updateContactPhotoRequest);
    }

    private Person getPersonObject(Map<String, Object> item) throws Exception
    {
        restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
        JSONObject result = StorageManagedNative.readData(repositoryId, Long.parseLong(item.get("path_id").toString()), (String) item.get("file_path"), secretKey);
        // The decoded base64 data is the contact's JSON, parsed with the shared JSON factory into
        // a Person.
        Person     person = GServicesHandler.getJsonFactory().fromString(new String(Base64.getDecoder().decode(result.getString("data"))), Person.class);
        List<String> contactGroupResourceNames = (List<String>) item.get("label_ids");
        List<String> modifiedContactGroupResourceNames = new ArrayList<>();
        if (restoreCollector.isRestoreContactGroups() && contactGroupResourceNames != null)
        {
            for (String contactGroupResourceName : contactGroupResourceNames)
            {
                // Old group ids are translated to their replacement groups. An id with no mapping,
                // such as a group that still existed live, is kept as is.
                modifiedContactGroupResourceNames.add(contactGroupsWithNewId.getOrDefault(contactGroupResourceName, contactGroupResourceName));
            }
        }
        // The restore group is added at most once, even if it was already among the backed-up
        // labels.
        if (restoreContactGroup != null && ! modifiedContactGroupResourceNames.contains(restoreContactGroup))
        {
            modifiedContactGroupResourceNames.add(restoreContactGroup);
        }
        List<Membership> memberships = new ArrayList<>();
        for (String contactGroupResourceName : modifiedContactGroupResourceNames)
        {
            // Memberships pointing at groups that failed to probe or recreate are dropped, so the
            // create or update does not reference them.
            if (failedContactGroups.contains(contactGroupResourceName))
            {
                continue;
            }
            memberships.add(new Membership().setContactGroupMembership(new ContactGroupMembership().setContactGroupResourceName(contactGroupResourceName)));
        }
        // Of the backed-up memberships, only domain memberships are carried over. Contact group
        // memberships come solely from the list rebuilt above.
        if (person.getMemberships() != null)
        {
            for (Membership membership : person.getMemberships())
            {
                DomainMembership domainMembership = membership.getDomainMembership();
                if (domainMembership != null)
                {
                    memberships.add(membership);
                }
            }
        }
        person.setMemberships(memberships);
        return person;
    }

    private void indexContactGroupToES(Map<String, Object> contactGroup)
    {
        // Writes the group document into the tree index and counts it in the user thread's tree
        // counter.
        mailboxTreeDumper.indexDocument(new ESIndexer.Document(mailboxTreeDumper.getIndexName(), "_doc", true).setSource(contactGroup), userRestoreThread.indexedDocsCountTree);
    }

    private void indexRestoredItemToES(Map<String, Object> item, int type, String failureMessage)
    {
        // Status codes written by this class are 1 for restored, 0 for failed and 3 for skipped. A
        // null error_message clears any earlier message on the document.
        item.put("restore_status", type);
        item.put("error_message", failureMessage);
        mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), userRestoreThread.indexedDocsCountContent);
    }

    private void indexSkippedItemToES(Map<String, Object> item)
    {
        indexRestoredItemToES(item, 3, null);
    }

    private void indexFailedItemToES(Map<String, Object> item, Exception exception)
    {
        indexRestoredItemToES(item, 0, new GErrorHandlerAPI.ErrorsList(exception).getErrorMessage());
    }

    private void indexSkippedItemToES(TupleList<String, Map<String, Object>> items)
    {
        for (int i = 0; i < items.size(); i++)
        {
            indexRestoredItemToES(items.get(i).getSecond(), 3, null);
        }
    }

    /**
     * Pairs items with batch outcomes by position. failedItems is keyed by batch index, and each
     * successful item consumes the next resource name in order, so the callback's list must follow
     * batch order.
     */
    private void indexRestoredItemToES(TupleList<String, Map<String, Object>> items, HashMap<Integer, GErrorHandlerAPI.ErrorsList> failedItems, ArrayList<String> newResourceNames)
    {
        for (int i = 0; i < items.size(); i++)
        {
            boolean             failed  = failedItems.containsKey(i);
            Map<String, Object> item    = items.get(i).getSecond();
            if (failed)
            {
                indexRestoredItemToES(item, 0, failedItems.get(i).getErrorMessage());
            }
            else
            {
                // For a created contact, this is the new resource name its photo must be uploaded
                // to. For an update, it is the existing name.
                String newResourceName = newResourceNames.remove(0);
                if (item.containsKey("photo"))
                {
                    try
                    {
                        // Only queues the upload. A photo that cannot be read fails on its own
                        // without marking the contact itself as failed.
                        photosToBeUpdated.add(getContactPhotoUpdateRequest(newResourceName, (Map<String, Object>) item.get("photo")));
                    }
                    catch (Exception e)
                    {
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore photo of contact - " + (item.get("name")) + " (" + (item.get("id")) + ")(" + (item.get("docId")) + ")");
                        setFailureMessage("Failed to restore photo of " + (item.get("name")) + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                    }
                }
                indexRestoredItemToES(item, 1, null);
            }
        }
    }

    /**
     * The parent of the user thread must be a GRestoreCollector. The dumpers, repository id and
     * key are fetched once here and reused for every item.
     */
    GContactsRestoreThread(GUserRestoreThread userRestoreThread)
    {
        this.userRestoreThread = userRestoreThread;
        restoreCollector       = (GRestoreCollector) this.userRestoreThread.getParent();
        mailboxTreeDumper      = restoreCollector.getMailboxTreeDumper();
        mailboxContentDumper   = restoreCollector.getMailboxContentDumper();
        tempTableDumper        = restoreCollector.getTempTableDumper();
        repositoryId           = restoreCollector.getRepositoryId();
        secretKey              = this.userRestoreThread.getSecretKey();
        doNotSetUserInterruptionErrorMessage();
        GUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public String toString()
    {
        // Used as the prefix of every log line this thread writes.
        return "Contacts " + userRestoreThread;
    }

}
