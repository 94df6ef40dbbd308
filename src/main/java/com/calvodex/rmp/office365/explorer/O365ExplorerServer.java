/*
 * Serves an Office 365 mailbox backup explorer: it reads mailbox, folder and item documents from
 * Elasticsearch indices named per backup or per restore, plus database tables for addresses,
 * backup steps and backup stats, and returns JSON or map trees for the UI and for restore jobs.
 * Mailbox lists come from a cardinality estimate followed by partitioned terms aggregations that
 * keep each mailbox's newest document at or below a backup identifier. Missing item totals are
 * counted through getMailboxItems and written back as TOTAL_COUNT. Folder trees are built
 * recursively, one query per level. Bodies and attachments are read from backup storage between
 * connect and disconnect.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.Gson;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share state only through Elasticsearch, the
 * database tables and the static bulk indexer that getMailboxes flushes.
 */
public class O365ExplorerServer {

    /**
     * Wraps the id in a one-element list and reuses the batch lookup; returns null when the
     * mailbox has no row or when the batch lookup failed, because the batch method then returns a
     * map without that key.
     */
    public static String getMailboxUpn(Long mailboxId) {
        ArrayList<Long> tempList = new ArrayList<>();
        tempList.add(mailboxId);
        HashMap<Long, String> returnValue = getMailboxUpn(tempList);
        if (returnValue.containsKey(mailboxId)) {
            return returnValue.get(mailboxId);
        }
        else {
            return null;
        }
    }

    /**
     * Uses one IN query over MAILBOX_ID for the whole list; ids with no row are simply absent from
     * the returned map. Any database error is logged and whatever was put before the failure is
     * returned, which is an empty map when the query itself fails.
     */
    public static HashMap<Long, String> getMailboxUpn(List<Long> mailboxIds) {
        HashMap<Long, String> returnValue = new HashMap<>();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds.toArray(), QueryConstants.IN));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Each value is the PRIMARY_SMTP_ADDRESS column as text, keyed by the Long
                    // mailbox id from the same row.
                    returnValue.put((Long) row.get("MAILBOX_ID"), row.get("PRIMARY_SMTP_ADDRESS").toString());
                }
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxUpn: " + LogWriter.getStackTrace(e));
        }

        return returnValue;
    }

    /**
     * Shorthand for every mailbox at or below the backup point: with no id list the mustQuery flag
     * has no effect.
     */
    public static BoolQueryBuilder getMailboxesQuery(long backupIdentifier) {
        return getMailboxesQuery(backupIdentifier, null, true);
    }

    /**
     * Every clause is a must or must-not, so a document has to satisfy all of them. The range
     * keeps BACKUP_IDENTIFIER at or below the requested point, so a mailbox last captured in an
     * earlier run still appears; callers then take the newest copy per mailbox by sorting top hits
     * on BACKUP_IDENTIFIER descending. With mustQuery false the list becomes an exclusion list,
     * e.g. ids [5, 9] return every other mailbox.
     */
    public static BoolQueryBuilder getMailboxesQuery(long backupIdentifier, ArrayList<Long> mailboxIds, boolean mustQuery) {
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));

        query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));

        if (mailboxIds != null) {
            if (mustQuery) {
                query.must(ESQueryUtil.getTermsQueryBuilder("MAILBOX_ID", mailboxIds));
            }
            else {
                query.mustNot(ESQueryUtil.getTermsQueryBuilder("MAILBOX_ID", mailboxIds));
            }
        }

        return query;
    }

    /*
     * Returns a mailbox's backup step(status)
     *
     * Parameters: BACKUP_ID - the backup id
     * BACKUP_IDENTIFIER - identifier for that backup(each time backup is done for that configuration)
     * MAILBOX_ID - id of the mailbox
     *
     */

    public static JSONObject getMailBoxStatus(JSONObject params) {
        JSONObject mailboxStatus = new JSONObject();

        try {
            // The three keys are read with getLong, so a missing or non-numeric key throws
            // JSONException, which the catch logs, and an empty object is returned.
            Long backupId = params.getLong("BACKUP_ID");
            Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
            Long mailboxId = params.getLong("MAILBOX_ID");

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSteps"));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));

            // LESS_EQUAL on the identifier combined with the descending TIME_STAMP sort below
            // makes the first row the most recent step recorded for this mailbox in this or any
            // earlier backup run.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.LESS_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(new Column("RMPO365BackupSteps", "TIME_STAMP"), false));

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupSteps");

                // The displayed message is what O365Util.getStep builds from the stored message
                // text and the step status.
                mailboxStatus.put("BACKUP_STEP_MESSAGE", O365Util.getStep(row.get("BACKUP_STEP_MESSAGE").toString(), (Integer) row.get("BACKUP_STEP_STATUS")));
                // Durations of 0 or 1 show as "-" and only values above 1 are formatted, e.g. 1
                // gives "-" while 90 is passed to GeneralUtil.formatTimeUnit.
                long backupDuration= (long) row.get("BACKUP_STEP_DURATION");
                String backupDurationStr = "-";
                if(backupDuration >1) {
                    backupDurationStr = GeneralUtil.formatTimeUnit(backupDuration);
                }
                mailboxStatus.put("BACKUP_STEP_DURATION",backupDurationStr);
                mailboxStatus.put("BACKUP_STEP_STATUS", row.get("BACKUP_STEP_STATUS"));

                // Looks up the same mailbox in the tree index; when its newest mailbox document
                // carries ERROR_MSG, that error replaces the step message and the status is forced
                // to 0 whatever the step row said.
                JSONArray mbxInfoArray = getMailboxes(backupId, backupIdentifier, JSONArrayUtil.toLongArrayList(new JSONArray().put(mailboxId)),true);
                // has() works as an error test because org.json drops keys put with a null value,
                // so errorMessage exists only when ERROR_MSG was present on the document.
                if (mbxInfoArray.length() > 0 && mbxInfoArray.getJSONObject(0).has("errorMessage")) {
                    mailboxStatus.put("BACKUP_STEP_MESSAGE", O365Util.getStep(mbxInfoArray.getJSONObject(0).getString("errorMessage"), (Integer) row.get("BACKUP_STEP_STATUS")));
                    mailboxStatus.put("BACKUP_STEP_STATUS", 0);
                }
            }
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailBoxStatus: " + LogWriter.getStackTrace(ex));
        }

        return mailboxStatus;
    }

    /**
     * Returns, keyed by mailbox id text, a map with the display name under "upn" and the backup
     * identifier under "bid" for each mailbox's newest document at or below backupIdentifier.
     * There is no try/catch here, so any exception thrown during the searches propagates to the
     * caller.
     */
    public static HashMap<String, HashMap<String, Object>> getMailboxesUpnAndBid(long backupId, long backupIdentifier) {
        HashMap<String, HashMap<String, Object>> mailBoxes = new HashMap<>();
        ESRetriever retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
        // Size 0 requests no hits, only the cardinality aggregation, which gives an approximate
        // count of distinct MAILBOX_ID values.
        retriever.setSize(0);
        retriever.setQuery(getMailboxesQuery(backupIdentifier));
        retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "MAILBOX_ID"));

        retriever.executeWithRetry();

        Aggregations aggregations = retriever.getAggregations();

        // Pads the estimate by half plus one so each partition's bucket limit covers the real
        // number even when the estimate is low. Example: cardinality 20000 gives ceil(30000) + 1 =
        // 30001 and ceil(30001 / 10000) = 4 partitions; cardinality 6000 gives 9001 and 1
        // partition.
        long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
        int numberOfPartitions = (int) Math.ceil((double) approximateItems / 10000);

        if (numberOfPartitions == 0) {
            numberOfPartitions = 1;
        }

        // Each pass asks for partition i of numberOfPartitions, so every MAILBOX_ID falls into
        // exactly one pass and the passes together cover all mailboxes without repeating a bucket.
        // A fresh retriever is built per pass.
        for (int i = 0; i < numberOfPartitions; i++) {
            retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
            retriever.addSortField("DISPLAY_NAME");
            retriever.setSize(0);
            retriever.setQuery(getMailboxesQuery(backupIdentifier));

            // The sub-aggregation keeps one hit per mailbox bucket, sorted by BACKUP_IDENTIFIER
            // descending, which is the newest copy of that mailbox inside the range.
            retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "MAILBOX_ID", approximateItems, i, numberOfPartitions)
                    .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", true)));

            retriever.executeWithRetry();

            aggregations = retriever.getAggregations();
            Terms terms = aggregations.get("TERMS");
            List termsList = terms.getBuckets();

            for (int j = 0; j < termsList.size(); j++) {
                TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                // A terms bucket exists only when at least one document falls in it, so index 0 is
                // always present.
                SearchHit hit = topHits.getHits().getHits()[0];
                Map<String, Object> source = hit.getSourceAsMap();
                HashMap<String, Object> mailboxDetails = new HashMap<>();

                // The upn entry carries the DISPLAY_NAME field of the document; bid carries its
                // BACKUP_IDENTIFIER as text.
                mailboxDetails.put("upn", source.get("DISPLAY_NAME").toString());
                mailboxDetails.put("bid", source.get("BACKUP_IDENTIFIER").toString());

                // Keys are mailbox ids as strings; the advanced-search branch of getMailBoxFolders
                // looks them up with Long.toString.
                mailBoxes.put(source.get("MAILBOX_ID").toString(), mailboxDetails);
            }
        }

        return mailBoxes;
    }

    /**
     * Paged variant that reads from O365BackupUtil.getBackedupMailboxes rather than from
     * Elasticsearch; it passes the id filter, page number and page size through and maps each
     * record to the UI keys name, upn, id, totalItems and backupIdentifier. COUNT is put before
     * the list is mapped, so a failure while mapping can leave COUNT without MAILBOXES.
     */
    public static JSONObject getMailboxes(long backupId, long backupIdentifier, ArrayList<Long> mailboxIds, int pageNo, int tableLimit, boolean mustQuery) {
        JSONObject response = new JSONObject();
        try {
            JSONObject params = new JSONObject()
                                    .put("backupId", backupId)
                                    .put("backupIdentifier", backupIdentifier)
                                    .put("mailboxIds", (Object) mailboxIds)
                                    .put("mustQuery", mustQuery)
                                    .put("pageNo", pageNo)
                                    .put("tableLimit", tableLimit);
            JSONObject mailboxesInfo = O365BackupUtil.getBackedupMailboxes(params);
            response.put("COUNT", mailboxesInfo.getInt("COUNT"));
            JSONArray mailboxList = mailboxesInfo.getJSONArray("MAILBOXES");
            JSONArray mailboxes = new JSONArray();
            for (int i = 0; i < mailboxList.length(); i++) {
                JSONObject mailboxInfo = mailboxList.getJSONObject(i);
                JSONObject object = new JSONObject()
                                        .put("name", mailboxInfo.getString("DISPLAY_NAME"))
                                        .put("upn", mailboxInfo.getString("EMAIL_ADDRESS"))
                                        .put("id", mailboxInfo.getLong("MAILBOX_ID"))
                                        .put("totalItems", mailboxInfo.getLong("ITEMS_COUNT"))
                                        .put("backupIdentifier", mailboxInfo.getLong("BACKUP_IDENTIFIER"));
                mailboxes.put(object);
            }
            response.put("MAILBOXES", mailboxes);
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxes: " + LogWriter.getStackTrace(ex));
        }
        return response;
    }

    /**
     * Full-detail listing without sizes; item totals come from the cached TOTAL_COUNT whenever the
     * document has one.
     */
    public static JSONArray getMailboxes(long backupId, long backupIdentifier, ArrayList<Long> mailboxIds, boolean mustQuery) {
        return getMailboxes(backupId, backupIdentifier, false, false, false, mailboxIds, mustQuery);
    }

    /**
     * Core mailbox listing. needOnlyIds yields a flat array of ids; otherwise each entry has name,
     * upn, id, totalItems, backupIdentifier and, when present, errorMessage.
     * includeOnlyChangesAtBackupPoint or needSize forces a fresh count through
     * getItemsInfoInAMailbox instead of the cached TOTAL_COUNT, because the cached figure is a
     * full total with no size. Errors are logged and the entries gathered so far are returned.
     */
    private static JSONArray getMailboxes(long backupId, long backupIdentifier, boolean needOnlyIds, boolean includeOnlyChangesAtBackupPoint, boolean needSize, ArrayList<Long> mailboxIds, boolean mustQuery) {
        JSONArray mailBoxes = new JSONArray();
        try {

            ESRetriever retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
            retriever.addSortField("DISPLAY_NAME");
            retriever.setSize(0);
            retriever.setQuery(getMailboxesQuery(backupIdentifier, mailboxIds, mustQuery));
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "MAILBOX_ID"));

            retriever.executeWithRetry();

            Aggregations aggregations = retriever.getAggregations();

            // Same padding as getMailboxesUpnAndBid: cardinality 20000 becomes 30001 items and 4
            // partitions.
            long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
            int numberOfPartitions = (int) Math.ceil((double) approximateItems / 10000);

            if (numberOfPartitions == 0) {
                numberOfPartitions = 1;
            }

            for (int i = 0; i < numberOfPartitions; i++) {
                retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
                retriever.addSortField("DISPLAY_NAME");
                retriever.setSize(0);
                retriever.setQuery(getMailboxesQuery(backupIdentifier, mailboxIds, mustQuery));

                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "MAILBOX_ID", approximateItems, i, numberOfPartitions)
                        .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", true)));

                retriever.executeWithRetry();

                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List termsList = terms.getBuckets();

                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                    SearchHit hit = topHits.getHits().getHits()[0];
                    long total = 0;
                    long size = 0;
                    Map<String, Object> source = hit.getSourceAsMap();

                    if (needOnlyIds) {
                        mailBoxes.put(Long.parseLong(source.get("MAILBOX_ID").toString()));
                    }
                    else {
                        // The cached count is used only for plain listings; any request for
                        // changes-only counts or sizes recomputes the figure.
                        if (source.get("TOTAL_COUNT") != null && !includeOnlyChangesAtBackupPoint && !needSize) {
                            if (source.get("TOTAL_COUNT") != null) {
                                total = Long.valueOf(source.get("TOTAL_COUNT").toString());
                            }
                        }
                        else {
                            // Besides counting, this call queues a TOTAL_COUNT write-back on the
                            // mailbox document unless includeOnlyChangesAtBackupPoint is set.
                            JSONObject itemsInfo = getItemsInfoInAMailbox(Long.parseLong(source.get("MAILBOX_ID").toString()), source.get("MAILBOX_UPN").toString(), backupId, backupIdentifier, includeOnlyChangesAtBackupPoint, needSize);
                            total = itemsInfo.getLong("count");
                            if (needSize) {
                                size = itemsInfo.getLong("size");
                            }
                        }
                        JSONObject object = new JSONObject()
                                                .put("name", source.get("DISPLAY_NAME").toString())
                                                .put("upn", source.get("MAILBOX_UPN").toString())
                                                .put("id", source.get("MAILBOX_ID").toString())
                                                .put("totalItems", total)
                                                .put("backupIdentifier", source.get("BACKUP_IDENTIFIER"))
                                                .put("errorMessage", source.get("ERROR_MSG"));
                        if (needSize) {
                            object.put("size", size);
                        }

                        mailBoxes.put(object);
                    }
                }
            }
            // Sends the bulk TOTAL_COUNT updates queued by getItemsCountInAFolder during the loop,
            // so later listings find the cached counts.
            ESIndexer.flushStaticIndexer();
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxes: " + LogWriter.getStackTrace(e));
        }
        return mailBoxes;
    }

    /**
     * Same listing with the choice of returning ids only; counts are neither size- nor
     * change-restricted.
     */
    public static JSONArray getMailboxes(long backupId, long backupIdentifier, boolean needOnlyIds, ArrayList<Long> mailboxIds, boolean mustQuery) {
        return getMailboxes(backupId, backupIdentifier, needOnlyIds, false, false, mailboxIds, mustQuery);
    }

    // Return the number of items backed up and the size in that backup for all mailboxes
    public static JSONObject getItemsCountAndSizeInABackupPoint(long backupId, long backupIdentifier, boolean updateSteps) {
        JSONObject returnValue = new JSONObject();
        // Step messages are stored as a JSON array whose first element is a message key; only
        // steps whose key is one of these four get their count and size refreshed.
        List<String> transferredItemsCountAndSizeStepsKeys = Arrays.asList(new String[]{"rmp.exchange.backup_transferred_items_size", "rmp.exchange.backup_transferred_items_size_in_time",
                "rmp.exchange.backup_transferred_items_size_failed_to_dump", "rmp.exchange.backup_transferred_items_size_with_failure_message"});
        try {
            long count = 0;
            long size = 0;
            // Requests changes-only counts with sizes for every mailbox at or below this backup
            // point, so each mailbox is counted by a fresh search instead of cached totals.
            JSONArray mailBoxes = getMailboxes(backupId, backupIdentifier, false, true, true, null, true);
            for (int i = 0; i < mailBoxes.length(); i++) {
                long mailboxId = mailBoxes.getJSONObject(i).getLong("id");
                long mailboxSize = mailBoxes.getJSONObject(i).getLong("size");
                long mailboxItemsCount = mailBoxes.getJSONObject(i).getLong("totalItems");
                // Running totals across mailboxes: mailboxes with 120 and 30 items and sizes 4000
                // and 1000 give count 150 and size 5000.
                count += mailboxItemsCount;
                size += mailboxSize;

                if (updateSteps) {
                    // Update backup step message with new count and size for each mailbox
                    Criteria criteria = new Criteria(new Column("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), 3, QueryConstants.EQUAL);
                    criteria = criteria.and(new Column("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
                    criteria = criteria.and(new Column("RMPO365BackupSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
                    DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
                    Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps");

                    while (stepsIterator.hasNext()) {
                        Row row = (Row) stepsIterator.next();
                        if (row.get("BACKUP_STEP_MESSAGE").toString().length() > 0) {
                            JSONArray oldStep = new JSONArray(row.get("BACKUP_STEP_MESSAGE").toString());
                            String oldMessageKey = oldStep.getString(0);
                            if (transferredItemsCountAndSizeStepsKeys.contains(oldMessageKey)) {
                                // Position 1 takes the raw item count and position 2 the formatted
                                // size, e.g. [key, oldCount, oldSize] becomes [key, 120,
                                // GeneralUtil.formatSize(4000)]; position 0 keeps the key.
                                oldStep.put(1, mailboxItemsCount);
                                oldStep.put(2, GeneralUtil.formatSize(mailboxSize));
                                row.set("BACKUP_STEP_MESSAGE", oldStep.toString());
                                stepsDobj.updateRow(row);
                            }
                        }
                    }
                    // Persists the changed rows of this mailbox in one update per mailbox, run
                    // whether or not any row matched.
                    CommonUtil.getPersistence().update(stepsDobj);
                }
            }
            returnValue.put("count", count);
            returnValue.put("size", size);
            // mailboxesCount is the number of mailboxes listed, including those with no items.
            returnValue.put("mailboxesCount", mailBoxes.length());
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getItemsCountAndSizeInABackupPoint: " + LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Mailbox-wide count: null folder ids make getItemsCountInAFolder count every item of the
     * mailbox and cache the result on the mailbox document.
     */
    public static JSONObject getItemsInfoInAMailbox(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, boolean includeOnlyChangesAtBackupPoint, boolean needSize) {
        return getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, null, null, includeOnlyChangesAtBackupPoint, needSize);
    }

    /**
     * Counts items through getMailboxItems with a page size of 1 and needTotal set; needSize also
     * asks for the ITEM_SIZE sum. On failure the returned object is empty, so callers reading
     * count get a JSONException.
     */
    public static JSONObject getItemsCountInAFolder(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String folderId, String folderUniqueId, boolean includeOnlyChangesAtBackupPoint, boolean needSize) {
        JSONObject returnValue = new JSONObject();

        try {
            JSONObject params = new JSONObject();
            params.put("mailboxUpn", mailboxUpn);
            params.put("mailboxId", mailboxId);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            if (folderId != null) {
                // folderId narrows the search to items whose parent is this folder; without it the
                // whole mailbox is counted.
                params.put("parentId", folderId);
            }
            params.put("folderType", "");
            params.put("forRestore", false);
            params.put("advancedSearch", false);
            params.put("includeFields", new JSONArray());
            params.put("pageNo", 0);
            params.put("size", 1);
            params.put("needTotal", true);

            if (includeOnlyChangesAtBackupPoint) {
                params.put("includeOnlyChangesAtBackupPoint", true);
            }

            if (needSize) {
                params.put("needSum", true);
                params.put("sumField", "ITEM_SIZE");
            }

            // forRestore is false here, so getMailboxItems returns either a JSONObject or null;
            // null makes the next line throw into the catch below.
            JSONObject mailboxItems = (JSONObject) getMailboxItems(params);

            returnValue.put("count", mailboxItems.getLong("totalItems"));

            if (needSize) {
                // The sum is read from the first mailbox entry, matching the single mailbox
                // requested.
                returnValue.put("size", mailboxItems.getJSONArray("mailboxes").getJSONObject(0).getLong("sumValue"));
            }

            // Changes-only counts cover part of the mailbox, so they are returned without
            // overwriting the cached full total.
            if (includeOnlyChangesAtBackupPoint) {
                return returnValue;
            }

            if (folderId == null) {
                // The pattern covers all indices of the backup; getIndexNameFromBid finds the
                // concrete index holding documents of this identifier, since the update is
                // addressed to one index and one document id.
                String indexName = O365ExplorerServer.getIndexNameFromBid("o365mailboxtree_" + backupId + "_*", backupIdentifier);
                // Document id of the mailbox node, e.g. mailbox 42 at identifier 7 gives
                // mailbox_42_7.
                String documentId = "mailbox_" + mailboxId + "_" + backupIdentifier;

                Map<String, Object> source = new HashMap<>();
                source.put("TOTAL_COUNT", mailboxItems.getLong("totalItems"));
                // Queued on the shared bulk indexer; getMailboxes calls
                // ESIndexer.flushStaticIndexer after its loop to send these updates.
                ESIndexer.updateDocumentBulk(new ESIndexer.Document(indexName, "_doc", documentId).setSource((HashMap) source));
            }
            else {
                String indexName = O365ExplorerServer.getIndexNameFromBid("o365mailboxtree_" + backupId + "_*", backupIdentifier);
                // Folder documents are keyed by unique folder id and identifier, e.g. U1 at
                // identifier 7 gives U1_7.
                String documentId = folderUniqueId + "_" + backupIdentifier;

                Map<String, Object> source = new HashMap<>();
                source.put("TOTAL_COUNT", mailboxItems.getLong("totalItems"));
                ESIndexer.updateDocumentBulk(new ESIndexer.Document(indexName, "_doc", documentId).setSource((HashMap) source));
            }

        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getItemsCountInAFolder: " + LogWriter.getStackTrace(e));
        }

        return returnValue;
    }

    /**
     * Builds nested children for parentId by scanning the whole list at each level and recursing
     * on each match, so the work grows with folder count times depth. Each node carries name,
     * folderType, folderId and parentFolderId, with children only when it has any. An exception
     * ends the scan and returns the children found so far.
     */
    private static JSONArray getChildrenFolders(ArrayList<HashMap> foldersList, String parentId) {
        JSONArray childrenFolders = new JSONArray();

        try {
            for (HashMap folder : foldersList) {
                if (parentId.compareTo(folder.get("PARENT_FOLDER_ID").toString()) == 0) {
                    JSONObject child = new JSONObject().put("name", folder.get("DISPLAY_NAME"))
                            .put("folderType", folder.get("FOLDER_TYPE"))
                            .put("folderId", folder.get("FOLDER_ID"))
                            .put("parentFolderId", parentId);

                    JSONArray grandChildren = getChildrenFolders(foldersList, folder.get("FOLDER_ID").toString());

                    if (grandChildren.length() > 0) {
                        child.put("children", grandChildren);
                    }

                    childrenFolders.put(child);
                }
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getChildrenFolders: " + LogWriter.getStackTrace(e));
        }

        return childrenFolders;
    }

    /**
     * Fetches the mailbox's current folder list through ExchangeManagedNative.syncFolders using
     * the account's connection properties, filters it, and returns one root node named after the
     * mailbox with the tree under children. On any failure, including an ERROR_MSG from the sync,
     * the object holds ERROR_MSG with the exception message instead of FOLDERS_LIST.
     */
    private static JSONObject getLiveFolders(long o365AccountId, long mailboxId) {
        JSONObject returnValue = new JSONObject();

        try {
            Properties accountDetails = TenantConfigurationServer.getO365AccountProps(o365AccountId);
            int exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
            int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));

            // EXCHANGE_TYPE 1 needs an EWS endpoint for the account's AZURE_ENVIRONMENT; any other
            // type passes an empty URL.
            String ewsUrl = (exchangeType == 1) ? O365Util.getEWSEndPoint(o365AccountId, azureEnvironment) : "";

            JSONObject mbxInfo = MailboxManagerServer.getMailboxInfoFromId(mailboxId);
            int mailboxType = mbxInfo.getInt("MAILBOX_TYPE");
            // Group mailboxes are accessed as their owner and all others as their own UPN; the
            // mailbox address itself still goes into BACKUP_MAILBOX_SMTP.
            String impersonationUsername = (mailboxType == O365Constants.RecipientType.GroupMailbox.ordinal()) ? MailboxManagerServer.getGroupMailboxOwner(mailboxId) : mbxInfo.get("UPN").toString();
            accountDetails.put("IMPERSONATION_USERNAME", impersonationUsername);
            accountDetails.put("BACKUP_MAILBOX_SMTP", mbxInfo.get("UPN").toString());
            accountDetails.put("MAILBOX_ID", (Long) mbxInfo.get("MAILBOX_ID"));
            accountDetails.put("IS_DELETED", mbxInfo.get("IS_DELETED"));
            accountDetails.put("accountID", String.valueOf(o365AccountId));
            HashMap folderRoots = ExchangeManagedNative.syncFolders(accountDetails, ewsUrl, o365AccountId, exchangeType, false, Integer.parseInt(mbxInfo.get("MAILBOX_TYPE").toString()));
            HashMap msgFolderRoot = ((HashMap) folderRoots.get("MsgFolderRoot"));

            // A sync error is turned into an exception so the catch records it as ERROR_MSG in the
            // result.
            if (msgFolderRoot.containsKey("ERROR_MSG")) {
                throw new Exception("Error occurred during folder sync: " + msgFolderRoot.get("ERROR_MSG").toString());
            }

            ArrayList<HashMap> foldersList = (ArrayList<HashMap>) msgFolderRoot.get("FOLDERS_LIST");
            // Removes folders whose type code is in the listed set before the tree is built, so
            // those folders never reach the UI.
            O365BackupUtil.removeFoldersFromList(foldersList, Arrays.asList(new Integer[]{1, 3, 5, 6, 7, 8, 10, 11, 12}), true, 0);

            // Maps each folder to its parent; a parent id that is not itself a key is the root the
            // other folders hang from.
            HashMap<String, String> idParentIdMap = new HashMap<>();
            for (HashMap folder : foldersList) {
                idParentIdMap.put(folder.get("FOLDER_ID").toString(), folder.get("PARENT_FOLDER_ID").toString());
            }

            String rootFolder = null;

            // Takes the first such parent in HashMap order. Example: folders A with parent R and B
            // with parent A give root R.
            for (String parent : idParentIdMap.values()) {
                if (idParentIdMap.get(parent) == null) {
                    rootFolder = parent;
                    break;
                }
            }

            returnValue.put("FOLDERS_LIST",
                    new JSONArray()
                            .put(new JSONObject().put("name", mbxInfo.getString("DISPLAY_NAME"))
                                                    .put("folderType", "Mailbox")
                                                    .put("folderId", rootFolder)
                                                    .put("parentFolderId", (Collection) null)
                                                    .put("children", getChildrenFolders(foldersList, rootFolder))
                            )
            );
        }
        catch (Exception e) {
            // The nested try is needed because JSONObject.put declares JSONException.
            try {
                LogWriter.office365.severe("Exception in O365ExplorerServer.getLiveFolders: " + LogWriter.getStackTrace(e));
                returnValue.put("ERROR_MSG", e.getMessage());
            }
            catch (JSONException ex) {
                LogWriter.office365.severe("Exception in O365ExplorerServer.getLiveFolders: " + LogWriter.getStackTrace(ex));
            }
        }

        return returnValue;
    }

    /**
     * Returns every root parent id among a mailbox's folder documents, from a backup tree index
     * or, with isRestoreIdentifier, from a restore index where the identifier is the restore id. A
     * root is a PARENT_FOLDER_ID that no folder document has as its FOLDER_ID; duplicates are
     * dropped. Example: A with parent R1, B with parent A and C with parent R2 give [R1, R2].
     * Errors are logged and an empty list returned.
     */
    public static ArrayList<String> getRootFolderId(long mailboxId, Long backupId, long backupIdentifier, boolean isRestoreIdentifier) {
        ArrayList<String> rootFolder = new ArrayList<>();

        try {
            HashMap<String, String> idParentIdMap = new HashMap<>();

            TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(typeQuery);

            String indexName;

            // Restore indices are named by the restore identifier and filtered on RESTORE_ID,
            // backup indices are named by backupId and filtered on BACKUP_IDENTIFIER; both use an
            // exact match, unlike the range used for mailbox documents.
            if (isRestoreIdentifier) {
                TermQueryBuilder restoreIdentifierQuery = ESQueryUtil.getTermQueryBuilder("RESTORE_ID", backupIdentifier);
                query.must(restoreIdentifierQuery);
                indexName = "o365restoremailbox_" + backupIdentifier + "_*";
            }
            else {
                TermQueryBuilder backupIdentifierQuery = ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
                query.must(backupIdentifierQuery);
                indexName = "o365mailboxtree_" + backupId + "_*";
            }

            TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
            query.must(mailboxIdQuery);

            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(query);
            // Only the two id fields are fetched because nothing else is needed to find roots.
            retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "PARENT_FOLDER_ID"}, new String[]{});

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                idParentIdMap.put(source.get("FOLDER_ID").toString(), source.get("PARENT_FOLDER_ID").toString());
            }

            for (String parent : idParentIdMap.values()) {
                if (idParentIdMap.get(parent) == null) {
                    if (!rootFolder.contains(parent)) {
                        rootFolder.add(parent);
                    }
                }
            }

        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getRootFolderId: " + LogWriter.getStackTrace(e));
        }

        return rootFolder;
    }

    /**
     * Query for one level of folders: with parentId, the direct children of that folder; without
     * it, the children of each root found by getRootFolderId, joined as should clauses inside a
     * must so at least one root has to match. The identifier filter follows the same
     * restore-or-backup switch as getRootFolderId.
     */
    public static BoolQueryBuilder getMailBoxFoldersQuery(long mailboxId, Long backupId, long backupIdentifier, String parentId, boolean isRestoreIdentifier) {
        BoolQueryBuilder query = new BoolQueryBuilder();

        TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
        query.must(typeQuery);

        if (isRestoreIdentifier) {
            TermQueryBuilder restoreIdentifierQuery = ESQueryUtil.getTermQueryBuilder("RESTORE_ID", backupIdentifier);
            query.must(restoreIdentifierQuery);
        }
        else {
            TermQueryBuilder backupIdentifierQuery = ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
            query.must(backupIdentifierQuery);
        }

        TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
        query.must(mailboxIdQuery);

        if (parentId != null) {
            TermQueryBuilder parentIdQuery = ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parentId);
            query.must(parentIdQuery);
        }
        else {
            ArrayList<String> rootIds = getRootFolderId(mailboxId, backupId, backupIdentifier, isRestoreIdentifier);
            BoolQueryBuilder parentIdsQuery = new BoolQueryBuilder();
            for (String parent : rootIds) {
                TermQueryBuilder parentIdQuery = ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parent);
                parentIdsQuery.should(parentIdQuery);
            }
            query.must(parentIdsQuery);
        }

        return query;
    }

    /**
     * Builds the restore folder tree as HashMaps, one query per level. folderDetails, when it has
     * children, is the selection tree: its children map is keyed by document id, restricts the
     * query to those ids, and its entries are reused and filled in. targetFolderDetails re-parents
     * top-level folders under the restore target, and countDetails carries item counts computed
     * once at the top down every recursive call. There is no try/catch around the searches here.
     */
    public static ArrayList<HashMap> getMailBoxFolders(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String parentId, HashMap<String, Object> folderDetails, HashMap targetFolderDetails, HashMap<String, Long> countDetails) {
        // Only the top-level call builds the count map through CountUpdateObject; nested calls
        // receive it through the parameter.
        if (parentId == null) {
            CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier);
            countDetails = countUpdateObject.updateAllFoldersWithNullValue();
        }

        String indexName = "o365mailboxtree_" + backupId + "_*";

        ESRetriever retriever = new ESRetriever(indexName);
        BoolQueryBuilder query = getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false);

        if (folderDetails != null && folderDetails.containsKey("children")) {
            // The selection keys are document ids, so only folders present in the selection are
            // fetched at this level.
            String[] ids = (String[]) ((HashMap) folderDetails.get("children")).keySet().toArray(new String[0]);
            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(ids);
            query.must(idsQuery);
        }

        retriever.setQuery(query);

        retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "DISPLAY_NAME", "FOLDER_NAME", "FOLDER_TYPE", "FOLDER_CLASS", "TOTAL_COUNT", "CHILD_FOLDER_COUNT", "CHANGE_KEY"}, new String[]{});
        retriever.addSortField("DISPLAY_NAME");

        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        ArrayList<HashMap> mailboxFolders = new ArrayList<>();

        for (SearchHit hit : searchHits) {
            Map<String, Object> source = hit.getSourceAsMap();
            String folderId = source.get("FOLDER_ID").toString();
            String childFolderCount = (source.get("CHILD_FOLDER_COUNT") == null) ? null : source.get("CHILD_FOLDER_COUNT").toString();

            HashMap<String, Object> folderData = new HashMap<>();

            if (folderDetails != null && folderDetails.containsKey("children")) {
                // Reuses the caller's selection entry, so flags such as isSelected, selectedItems
                // and unselectedItems stay on the returned object and the entry itself is changed
                // in place.
                folderData = (HashMap<String, Object>) ((HashMap<String, Object>) folderDetails.get("children")).get(hit.getId());
            }

            folderData.put("id", hit.getId());
            folderData.put("folderId", folderId);
            folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
            // Only top-level folders move under the target, createdFolderId taking priority over
            // folderId: a target {folderId: F, createdFolderId: N} gives each top-level folder
            // parentFolderId N. Deeper folders keep their backed-up parent, and
            // originalParentFolderId always keeps it.
            if ((parentId == null) && (targetFolderDetails != null)) {
                if (targetFolderDetails.containsKey("createdFolderId")) {
                    folderData.put("parentFolderId", targetFolderDetails.get("createdFolderId"));
                }
                else {
                    folderData.put("parentFolderId", targetFolderDetails.get("folderId"));
                }
            }
            else {
                folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());
            }
            folderData.put("originalParentFolderId", source.get("PARENT_FOLDER_ID").toString());

            folderData.put("name", source.get("DISPLAY_NAME").toString());
            folderData.put("folderName", source.get("FOLDER_NAME").toString());
            folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
            folderData.put("folderType", source.get("FOLDER_TYPE").toString());

            if (source.get("TOTAL_COUNT") == null) {
                // A missing count comes from countDetails first, else from a direct count that
                // also queues a TOTAL_COUNT write-back; a failure here is logged and the folder is
                // still processed.
                try {
                    if (countDetails != null && countDetails.containsKey(folderId)) {
                        source.put("TOTAL_COUNT", countDetails.get(folderId));
                    }
                    else {
                        source.put("TOTAL_COUNT", getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, source.get("FOLDER_UNIQUE_ID").toString(), false, false).getLong("count"));
                    }
                }
                catch (Exception e) {
                    LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFolders: " + LogWriter.getStackTrace(e));
                }
            }

            // Stored as text here; the selection rules below replace it with a number whenever
            // isSelected is set.
            folderData.put("totalItems", source.get("TOTAL_COUNT").toString());

            folderData.put("changeKey", source.get("CHANGE_KEY").toString());

            // When the selection entry has its own children, recursion uses that subtree and the
            // raw children map is dropped because the list result replaces it; with no selection
            // tree, or a fully selected folder, recursion passes null so every subfolder is
            // included. A partly selected folder without child entries gets no children.
            if (Long.parseLong(childFolderCount) > 0) {
                ArrayList<HashMap> children = new ArrayList<>();

                if (folderDetails != null && folderData.containsKey("children")) {
                    children = getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, (HashMap) ((HashMap) folderDetails.get("children")).get(hit.getId()), targetFolderDetails, countDetails);
                    folderData.remove("children");
                }
                else if (folderDetails == null || (folderData.containsKey("isFullySelected") && (Boolean) folderData.get("isFullySelected"))) {
                    children = getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, null, targetFolderDetails, countDetails);
                }

                if (children.size() > 0) {
                    folderData.put("children", children);
                }
            }

            // isFullySelected on the parent's selection marks every folder at this level selected
            // and is removed from the entry; with no selection tree at all every folder is
            // selected.
            if (folderDetails != null && folderDetails.containsKey("isFullySelected")) {
                folderData.put("isSelected", true);
                folderData.remove("isFullySelected");
            }
            else if (folderDetails == null) {
                folderData.put("isSelected", true);
            }

            // Selected folders count all items minus excluded ones, unselected folders only the
            // picked ones: TOTAL_COUNT 10 with 2 unselectedItems gives 8, and isSelected false
            // with 3 selectedItems gives 3.
            if (folderData.containsKey("isSelected") && (boolean) folderData.get("isSelected")) {
                int unselectedItems = folderData.containsKey("unselectedItems") ? ((ArrayList) folderData.get("unselectedItems")).size() : 0;
                folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()) - unselectedItems);
            }
            if (folderData.containsKey("isSelected") && !(boolean) folderData.get("isSelected")) {
                int selectedItems = folderData.containsKey("selectedItems") ? ((ArrayList) folderData.get("selectedItems")).size() : 0;
                folderData.put("totalItems", selectedItems);
            }
            mailboxFolders.add(folderData);
        }

        return mailboxFolders;
    }

    /**
     * Stores the recounted items count and backup size on the first backup object row for this
     * backup and mailbox; nothing is written when no row exists, and errors are only logged.
     */
    private static void updateMailboxStats(Long count, Long size, Long mailboxId, Long backupId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupObjects", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365BackupObjects");
                row.set("ITEMS_COUNT", count);
                row.set("BACKUP_SIZE", size);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.updateMailboxStats" + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * JSON folder tree for the explorer UI, also used for restore history when isRestoreIdentifier
     * is set, in which case backupIdentifier holds the restore identifier, no counts are filled
     * in, and folders are filtered by the requested result states. A failure inside a nested call
     * leaves that folder without children, while a failure at this level returns an empty array.
     */
    public static JSONArray getMailBoxFoldersUI(long mailboxId, String mailboxUpn, Long backupId, long backupIdentifier, String parentId, JSONObject folderDetails, boolean isRestoreIdentifier, JSONArray successStateFilterForRestoreHistory, HashMap<String, Long> countDetails) {
        try {
            // Counts are prepared once per backup tree request at the top level; restore indices
            // carry their own counts.
            if (parentId == null && !isRestoreIdentifier) {
                CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxId, backupId, backupIdentifier);
                countDetails = countUpdateObject.updateAllFoldersWithNullValue();
            }

            String indexName = isRestoreIdentifier ? "o365restoremailbox_" + backupIdentifier + "_*" : "o365mailboxtree_" + backupId + "_*";

            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, isRestoreIdentifier);

            if (folderDetails != null && folderDetails.has("children")) {
                String[] ids = JSONArrayUtil.toStringArray(folderDetails.getJSONObject("children").names());
                IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(ids);
                query.must(idsQuery);
            }

            retriever.setQuery(query);

            // Restore documents also provide ERROR_MSG and the per-state counts that the filter
            // below tests.
            if (isRestoreIdentifier) {
                retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "FOLDER_UNIQUE_ID", "DISPLAY_NAME", "FOLDER_TYPE", "TOTAL_COUNT", "CHILD_FOLDER_COUNT", "ERROR_MSG", "SUCCESS_COUNT", "FAILURE_COUNT", "SKIPPED_COUNT"}, new String[]{});
            }
            else {
                retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "FOLDER_UNIQUE_ID", "DISPLAY_NAME", "FOLDER_TYPE", "TOTAL_COUNT", "CHILD_FOLDER_COUNT"}, new String[]{});
            }
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            JSONArray mailboxFolders = new JSONArray();

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = (source.get("CHILD_FOLDER_COUNT") == null) ? null : source.get("CHILD_FOLDER_COUNT").toString();

                JSONObject folderData = new JSONObject();

                // Entries come from the caller's selection tree and are changed in place, as in
                // getMailBoxFolders.
                if (folderDetails != null && folderDetails.has("children")) {
                    folderData = folderDetails.getJSONObject("children").getJSONObject(hit.getId());
                }

                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());

                if (source.get("TOTAL_COUNT") == null && !isRestoreIdentifier) {
                    if (countDetails != null && countDetails.containsKey(folderId)) {
                        source.put("TOTAL_COUNT", countDetails.get(folderId));
                    }
                    else {
                        source.put("TOTAL_COUNT", getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, source.get("FOLDER_UNIQUE_ID").toString(), false, false).getLong("count"));
                    }
                }

                folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()));

                // A missing CHILD_FOLDER_COUNT is treated as possibly having subfolders, so a
                // query is made; a count of 0 skips the query.
                if (childFolderCount == null || Long.parseLong(childFolderCount) > 0) {
                    JSONArray children = new JSONArray();

                    // A selection entry with its own children leads the recursion into that
                    // subtree; no selection tree or a fully selected folder means all subfolders
                    // are loaded.
                    if (folderDetails != null && folderData.has("children")) {
                        children = getMailBoxFoldersUI(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, folderDetails.getJSONObject("children").getJSONObject(hit.getId()), isRestoreIdentifier, successStateFilterForRestoreHistory, countDetails);
                        folderData.remove("children");
                    }
                    else if (folderDetails == null || (folderData.has("isFullySelected") && (Boolean) folderData.get("isFullySelected"))) {
                        children = getMailBoxFoldersUI(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, null, isRestoreIdentifier, successStateFilterForRestoreHistory, countDetails);
                    }

                    if (children.length() > 0) {
                        folderData.put("children", children);
                    }
                }

                if (folderDetails != null && folderDetails.has("isFullySelected")) {
                    folderData.put("isSelected", true);
                    folderData.remove("isFullySelected");
                }
                else if (folderDetails == null) {
                    folderData.put("isSelected", true);
                }

                // Same counting as getMailBoxFolders: 10 items with 2 unselectedItems show 8, an
                // unselected folder with 3 selectedItems shows 3.
                if (folderData.has("isSelected") && folderData.getBoolean("isSelected")) {
                    int unselectedItems = folderData.has("unselectedItems") ? folderData.getJSONArray("unselectedItems").length() : 0;
                    folderData.put("totalItems", Long.parseLong(source.get("TOTAL_COUNT").toString()) - unselectedItems);
                }

                if (folderData.has("isSelected") && !folderData.getBoolean("isSelected")) {
                    int selectedItems = folderData.has("selectedItems") ? folderData.getJSONArray("selectedItems").length() : 0;
                    folderData.put("totalItems", selectedItems);
                }

                boolean includeFolder = true;

                // Restore history filtering: a folder with children is kept; a leaf without
                // SUCCESS_COUNT is kept; otherwise it is kept when any requested code has a count
                // above zero, codes 1, 2 and 3 testing SUCCESS_COUNT, FAILURE_COUNT and
                // SKIPPED_COUNT. Example: filter [2] with FAILURE_COUNT 0 drops the folder, filter
                // [2, 3] with SKIPPED_COUNT 4 keeps it. A folder whose subfolders were all
                // filtered out has no children key and is judged by its own counts.
                if (isRestoreIdentifier) {
                    if (source.get("ERROR_MSG") != null) {
                        folderData.put("errorMessage", source.get("ERROR_MSG"));
                    }

                    if (folderData.has("children")) {
                        includeFolder = true;
                    }
                    else {
                        if (source.get("SUCCESS_COUNT") != null) {
                            includeFolder = false;
                            for (int i = 0; i < successStateFilterForRestoreHistory.length(); i++) {
                                switch (successStateFilterForRestoreHistory.getInt(i)) {
                                    case 1:
                                        if (Integer.parseInt(source.get("SUCCESS_COUNT").toString()) > 0) {
                                            includeFolder = true;
                                        }
                                        break;
                                    case 2:
                                        if (Integer.parseInt(source.get("FAILURE_COUNT").toString()) > 0) {
                                            includeFolder = true;
                                        }
                                        break;
                                    case 3:
                                        if (Integer.parseInt(source.get("SKIPPED_COUNT").toString()) > 0) {
                                            includeFolder = true;
                                        }
                                        break;
                                }
                                // One matching state is enough, so the loop stops at the first.
                                if (includeFolder) {
                                    break;
                                }
                            }
                        }
                        else {
                            includeFolder = true;
                        }
                    }
                }

                if (includeFolder) {
                    mailboxFolders.put(folderData);
                }
            }
            return mailboxFolders;
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFoldersUI: " + LogWriter.getStackTrace(e));
            return new JSONArray();
        }
    }

    /**
     * Builds the restore folder tree for advanced-search selections as HashMaps, walking every
     * level of the mailbox's backed-up folders and keeping a folder only when advSearchFolders has
     * an entry for its document id or one of its descendants was kept. totalItems is the number of
     * selected items in the folder, isSelected is always false, and top-level folders are
     * re-parented to the target as in getMailBoxFolders. Errors are logged and the folders kept so
     * far returned.
     */
    public static ArrayList<HashMap> formFolderStructureForAdvancedSearch(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String parentId, JSONObject advSearchFolders, HashMap targetFolderDetails) {
        ArrayList<HashMap> mailboxFolders = new ArrayList<>();
        try {
            String indexName = "o365mailboxtree_" + backupId + "_*";

            ESRetriever retriever = new ESRetriever(indexName);

            retriever.setQuery(getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false));

            retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "DISPLAY_NAME", "FOLDER_NAME", "FOLDER_TYPE", "FOLDER_CLASS", "CHILD_FOLDER_COUNT", "CHANGE_KEY"}, new String[]{});
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = (source.get("CHILD_FOLDER_COUNT") == null) ? null : source.get("CHILD_FOLDER_COUNT").toString();

                HashMap<String, Object> folderData = new HashMap<>();
                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
                if ((parentId == null) && (targetFolderDetails != null)) {
                    if (targetFolderDetails.containsKey("createdFolderId")) {
                        folderData.put("parentFolderId", targetFolderDetails.get("createdFolderId"));
                    }
                    else {
                        folderData.put("parentFolderId", targetFolderDetails.get("folderId"));
                    }
                }
                else {
                    folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());
                }
                folderData.put("originalParentFolderId", source.get("PARENT_FOLDER_ID").toString());

                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderName", source.get("FOLDER_NAME").toString());
                folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());

                // Example: an entry with selectedItems [a, b, c] gives totalItems 3; a folder kept
                // only because of its descendants gives 0.
                int selectedItems = (advSearchFolders.has(hit.getId()) && advSearchFolders.getJSONObject(hit.getId()).has("selectedItems")) ? advSearchFolders.getJSONObject(hit.getId()).getJSONArray("selectedItems").length() : 0;

                folderData.put("totalItems", selectedItems);
                folderData.put("changeKey", source.get("CHANGE_KEY").toString());

                boolean isFolderInAdvSearch = advSearchFolders.has(hit.getId());

                // Every folder with subfolders is searched, whether or not it ends up kept, so
                // deep trees cost one query per such folder.
                if (Long.parseLong(childFolderCount) > 0) {
                    ArrayList<HashMap> children = formFolderStructureForAdvancedSearch(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, advSearchFolders, targetFolderDetails);

                    if (children.size() > 0) {
                        folderData.put("children", children);
                        isFolderInAdvSearch = true;
                    }
                }

                folderData.put("isSelected", false);

                if (isFolderInAdvSearch) {
                    mailboxFolders.add(folderData);
                }
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.formFolderStructureForAdvancedSearch: " + LogWriter.getStackTrace(e));
        }

        return mailboxFolders;
    }

    /**
     * Same filtering as formFolderStructureForAdvancedSearch, but returns JSON for the UI and
     * keeps the backed-up parent ids with no restore target.
     */
    public static JSONArray formFolderStructureForAdvancedSearchUI(long mailboxId, String mailboxUpn, long backupId, long backupIdentifier, String parentId, JSONObject advSearchFolders) {
        JSONArray mailboxFolders = new JSONArray();
        try {
            String indexName = "o365mailboxtree_" + backupId + "_*";

            ESRetriever retriever = new ESRetriever(indexName);

            retriever.setQuery(getMailBoxFoldersQuery(mailboxId, backupId, backupIdentifier, parentId, false));

            retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "DISPLAY_NAME", "FOLDER_NAME", "FOLDER_TYPE", "FOLDER_CLASS", "CHILD_FOLDER_COUNT", "CHANGE_KEY"}, new String[]{});
            retriever.addSortField("DISPLAY_NAME");

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                String childFolderCount = source.get("CHILD_FOLDER_COUNT").toString();

                JSONObject folderData = new JSONObject();
                folderData.put("id", hit.getId());
                folderData.put("folderId", folderId);
                folderData.put("folderUniqueId", source.get("FOLDER_UNIQUE_ID"));
                folderData.put("parentFolderId", source.get("PARENT_FOLDER_ID").toString());

                folderData.put("name", source.get("DISPLAY_NAME").toString());
                folderData.put("folderName", source.get("FOLDER_NAME").toString());
                folderData.put("folderClass", source.get("FOLDER_CLASS").toString());
                folderData.put("folderType", source.get("FOLDER_TYPE").toString());

                int selectedItems = (advSearchFolders.has(hit.getId()) && advSearchFolders.getJSONObject(hit.getId()).has("selectedItems")) ? advSearchFolders.getJSONObject(hit.getId()).getJSONArray("selectedItems").length() : 0;

                folderData.put("totalItems", selectedItems);
                folderData.put("changeKey", source.get("CHANGE_KEY").toString());

                // A folder is listed when the selection names its document id or, below, when any
                // descendant was listed.
                boolean isFolderInAdvSearch = advSearchFolders.has(hit.getId());

                if (Long.parseLong(childFolderCount) > 0) {
                    JSONArray children = formFolderStructureForAdvancedSearchUI(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId, advSearchFolders);

                    if (children.length() > 0) {
                        folderData.put("children", children);
                        isFolderInAdvSearch = true;
                    }
                }

                folderData.put("isSelected", false);

                if (isFolderInAdvSearch) {
                    mailboxFolders.put(folderData);
                }
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.formFolderStructureForAdvancedSearchUI: " + LogWriter.getStackTrace(e));
        }

        return mailboxFolders;
    }

    /**
     * Entry point that dispatches on which key params holds: getLiveFolders, mbxIds,
     * advancedSearchFilter, or otherwise a single mailbox folder tree; only the first matching
     * branch runs. Results go under mailBoxFolders, plus mailBoxCount for the mailbox list. Errors
     * are logged and the object holds whatever was put before the failure.
     */
    public static JSONObject getMailBoxFolders(JSONObject params) {
        JSONObject returnValue = new JSONObject();

        try {
            if (params.has("getLiveFolders")) {
                returnValue.put("mailBoxFolders", getLiveFolders(params.getLong("o365AccountId"), params.getLong("mailboxId")));
            }
            else if (params.has("mbxIds")) {
                ArrayList<Long> mailboxIds = JSONArrayUtil.toLongArrayList(params.getJSONArray("mbxIds"));
                long backupId = params.getLong("backupId");
                long backupIdentifier = params.getLong("backupIdentifier");

                // Each requested mailbox has its count and size recomputed and stored in the
                // backup objects table before the paged list is read; this costs one recount per
                // id.
                for (int itr = 0; itr < mailboxIds.size(); itr++) {
                    CountUpdateObject countUpdateObject = new CountUpdateObject(mailboxIds.get(itr), backupId, backupIdentifier);
                    JSONObject countAndSizeDetails = countUpdateObject.updateMailboxCount();
                    if(countAndSizeDetails.has("count") && countAndSizeDetails.has("size")) {
                        updateMailboxStats(countAndSizeDetails.getLong("count"), countAndSizeDetails.getLong("size"), mailboxIds.get(itr), backupId);
                    }
                }

                // pageNo defaults to 0 and tableLimit to -1 when absent; mustQuery is required and
                // throws into the catch when missing.
                JSONObject mailboxesInfo = getMailboxes(backupId, backupIdentifier, mailboxIds, params.has("pageNo") ? params.getInt("pageNo") : 0, params.has("tableLimit") ? params.getInt("tableLimit") : -1, params.getBoolean("mustQuery"));
                returnValue.put("mailBoxFolders", mailboxesInfo.getJSONArray("MAILBOXES"));
                returnValue.put("mailBoxCount", mailboxesInfo.getInt("COUNT"));
            }
            else if(params.has("advancedSearchFilter")) {
                JSONArray advancedSearchFilter = params.getJSONArray("advancedSearchFilter");
                Long backupId = params.getLong("backupId");
                Long backupIdentifier = params.getLong("backupIdentifier");
                Long mailbox = params.getLong("mailboxId");
                JSONObject advancedSearchItems = params.getJSONObject("advancedSearchItems");
                boolean advancedSearchSelectAll = params.getBoolean("advancedSearchSelectAll");

                // With select-all, every hit of the advanced search is merged into
                // advancedSearchItems; without it the caller's selection is used exactly as sent.
                if(advancedSearchSelectAll) {

                    JSONObject reqParams = new JSONObject()
                                                .put("backupId", backupId)
                                                .put("mailboxId", mailbox)
                                                .put("backupIdentifier", backupIdentifier)
                                                .put("folderType", params.getString("folderType"))
                                                .put("advancedSearch", true)
                                                .put("filter", advancedSearchFilter)
                                                .put("includeFields", new JSONArray().put("FOLDER_UNIQUE_ID"));


                    // The search asks only for FOLDER_UNIQUE_ID, the single field needed to key
                    // the selection.
                    SearchFilter searchFilter = new SearchFilter(reqParams);
                    SearchObject searchObject = new SearchObject(searchFilter);

                    // Results come grouped per mailbox as mailboxId and items; mailboxes with no
                    // hits are skipped below.
                    ArrayList<HashMap<String, Object>> searchResults = searchObject.getSearchHitsByIdsQuery();

                    // Supplies each mailbox's newest backup identifier, which forms folder keys in
                    // the same shape as folder document ids.
                    HashMap<String, HashMap<String, Object>> mailboxes = O365ExplorerServer.getMailboxesUpnAndBid(backupId, backupIdentifier);

                    for(HashMap mailboxResult : searchResults) {

                        Long mailboxId = (Long) mailboxResult.get("mailboxId");
                        ArrayList<SearchHit> searchHits = (ArrayList<SearchHit>) mailboxResult.get("items");

                        if (searchHits.size() > 0) {
                            // A mailbox seen for the first time gets an empty folders object; for
                            // a known one each unselectedItems JSONArray is turned into an
                            // ArrayList so the contains check below can use it.
                            if (!advancedSearchItems.has(mailboxId.toString())) {
                                advancedSearchItems.put(mailboxId.toString(), new JSONObject()
                                        .put("mailboxUpn", mailboxes.get(mailboxId.toString()).get("upn").toString())
                                        .put("folders", new JSONObject()));
                            }
                            else {
                                JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
                                for (int i = 0; i < folderKeys.length(); i++) {
                                    if(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).has("unselectedItems")) {
                                        advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).put("unselectedItems", (Object) JSONArrayUtil.toArrayList(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).getJSONArray("unselectedItems")));
                                    }
                                }
                            }

                            for (SearchHit hit : searchHits) {

                                String itemId = hit.getId();
                                // Key format is FOLDER_UNIQUE_ID, underscore, bid: folder U1 in a
                                // mailbox whose newest identifier is 7 becomes U1_7, which
                                // formFolderStructureForAdvancedSearchUI then matches against
                                // hit.getId().
                                String parentId = hit.getSourceAsMap().get("FOLDER_UNIQUE_ID").toString() + "_" + mailboxes.get(mailboxId.toString()).get("bid");
                                // Items the user had deselected are left out; every other hit is
                                // appended to its folder's selectedItems, creating the folder
                                // entry or the array when missing.
                                if (advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId) && advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("unselectedItems") && ((ArrayList<String>) advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).get("unselectedItems")).contains(itemId)) {

                                } else {

                                    if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId)) {
                                        advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").put(parentId, new JSONObject().put("selectedItems", new JSONArray()));
                                    } else if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("selectedItems")) {
                                        advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).put("selectedItems", new JSONArray());
                                    }

                                    advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).getJSONArray("selectedItems").put(itemId);
                                }
                            }

                            // After merging, unselectedItems is removed from every folder of this
                            // mailbox, so the selection holds only picked items.
                            JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
                            for (int i = 0; i < folderKeys.length(); i++) {
                                advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).remove("unselectedItems");
                            }
                        }
                    }

                }

                String mailboxUpn = MailboxManagerServer.getMailboxInfoFromId(mailbox).get("UPN").toString();

                // Only the requested mailbox is rendered; its entry must exist in
                // advancedSearchItems, otherwise getJSONObject throws and the catch leaves
                // mailBoxFolders unset.
                returnValue.put("mailBoxFolders", formFolderStructureForAdvancedSearchUI(mailbox, mailboxUpn, backupId, backupIdentifier, null, advancedSearchItems.getJSONObject(mailbox.toString()).getJSONObject("folders")));
            }
            else {
                String mailboxUpn = MailboxManagerServer.getMailboxInfoFromId(params.getLong("mailboxId")).get("UPN").toString();
                // Without backupIdentifier the restoreIdentifier is passed in its place and
                // isRestoreIdentifier becomes true; folderDetails is passed only when it has
                // children, and itemsFilter is read only for restore history. countDetails starts
                // null and is filled inside getMailBoxFoldersUI for backup trees.
                returnValue.put("mailBoxFolders", getMailBoxFoldersUI(params.getLong("mailboxId"), mailboxUpn, params.has("backupId") ? params.getLong("backupId") : null, params.has("backupIdentifier") ? params.getLong("backupIdentifier") : params.getLong("restoreIdentifier"), params.has("parentId") ? params.getString("parentId") : null, (params.has("folderDetails") && params.getJSONObject("folderDetails").has("children")) ? params.getJSONObject("folderDetails") : null, params.has("restoreIdentifier"), (params.has("restoreIdentifier")) ? params.getJSONArray("itemsFilter") : null, null));
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailBoxFolders: " + LogWriter.getStackTrace(e));
        }

        return returnValue;
    }

    /**
     * Turns hits into UI rows, each an array of the id object, the common fields object, the
     * parent folder name when advancedSearch is set, then the folder type's UIFields values in
     * that order. A folder type missing from fieldDetails, or any other exception, makes the
     * method return null.
     */
    private static JSONArray prepareMailboxItemsDataForUI(ArrayList<SearchHit> searchHits, String folderType, boolean advancedSearch) {
        try {
            JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
            JSONArray mailboxItems = new JSONArray();

            boolean hasImportance = MailboxExplorerConstants.foldersWithImportance.contains(folderType);

            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();

                JSONArray mailboxItemValues = new JSONArray();

                // Id
                JSONObject firstValue = new JSONObject();
                firstValue.put("id", hit.getId());
                // When the source has an index field, its originalId is shown as the id instead of
                // the document id.
                if(source.get("index") != null) {
                    firstValue.put("id", source.get("originalId"));
                }
                firstValue.put("parentId", source.get("FOLDER_UNIQUE_ID"));

                if (source.containsKey("ERROR_MSG")) {
                    firstValue.put("ERROR_MSG", source.get("ERROR_MSG"));
                }

                mailboxItemValues.put(firstValue);

                // Common fields
                JSONObject secondValue = new JSONObject();

                JSONArray fields = MailboxExplorerConstants.commonUIFields;
                for (int i = 0; i < fields.length(); i++) {
                    Object value = source.get(fields.getString(i));
                    // index and originalId are left out of the common fields because they only
                    // serve the id object.
                    if (!fields.getString(i).equalsIgnoreCase("index") && !fields.getString(i).equalsIgnoreCase("originalId")) {
                        if(fields.getString(i).equalsIgnoreCase("AttachmentList") && value != null) {
                            // getSourceAsMap yields Java lists and maps; Gson serialises them to
                            // JSON text so org.json can rebuild the attachment list as a
                            // JSONArray.
                            secondValue.put(fields.getString(i), new JSONArray(new Gson().toJson(value)));
                        } else {
                            secondValue.put(fields.getString(i), value);
                        }
                    }
                }

                fields = fieldDetails.getJSONArray("UIFields");

                // Importance is added only for folder types listed in foldersWithImportance.
                if (hasImportance) {
                    secondValue.put("Importance", source.get("Importance"));
                }

                mailboxItemValues.put(secondValue);

                if(advancedSearch) {
                    mailboxItemValues.put(source.get("PARENT_FOLDER_NAME"));
                }

                // UI fields
                for (int i = 0; i < fields.length(); i++) {
                    String fieldName = fields.getString(i);
                    // getValueHelper formats dates, durations and nested lists or maps for each
                    // column.
                    mailboxItemValues.put(getValueHelper(fieldName, source.get(fieldName)));
                }

                mailboxItems.put(mailboxItemValues);
            }

            return mailboxItems;
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.prepareMailboxItemsDataForUI: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Runs an item search described by params through SearchFilter and SearchObject and returns
     * one of three shapes: totals only, a HashMap of raw sources for restore, or a JSON object
     * with formatted rows per mailbox. Any error returns null, which getItemsCountInAFolder meets
     * as an exception in its own catch.
     */
    public static Object getMailboxItems(JSONObject params) {
        try {
            boolean forRestore = params.has("forRestore") && params.getBoolean("forRestore");

            SearchFilter searchFilter = new SearchFilter(params);
            SearchObject searchObject = new SearchObject(searchFilter);

            // Totals-only mode skips fetching hits and returns per-mailbox totals plus the overall
            // total.
            if (searchFilter.needOnlyTotal) {
                return new JSONObject()
                            .put("mailboxes", searchObject.getMailboxwiseTotalHits())
                            .put("totalItems", searchObject.getTotalHits());
            }

            ArrayList<HashMap<String, Object>> searchHits;
            searchHits = searchObject.getSearchHits();

            if (forRestore) {
                ArrayList<HashMap> mailboxItems = new ArrayList<>();

                // Restore mode uses only the first mailbox entry of the results; each source gains
                // its document id and index name.
                for (SearchHit searchHit : (ArrayList<SearchHit>) searchHits.get(0).get("items")) {
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    source.put("id", searchHit.getId());
                    source.put("index", searchHit.getIndex());
                    mailboxItems.add((HashMap) source);
                }

                // Writes the page cursor back into params, so reusing the same params object
                // continues after this page.
                params.put("afterKey", searchHits.get(0).get("afterKey"));

                HashMap<String, Object> returnValue = new HashMap<>();
                returnValue.put("searchHits", mailboxItems);
                returnValue.put("searchHitsSize", mailboxItems.size());
                returnValue.put("total", searchObject.getTotalHits());
                returnValue.put("failed", searchObject.isFailed());

                return returnValue;
            }

            JSONObject returnValue = new JSONObject();
            returnValue.put("folderType", searchFilter.folderType);

            JSONArray searchResults = new JSONArray();
            for (HashMap mailbox : searchHits) {
                JSONObject searchResultMailbox = new JSONObject();

                searchResultMailbox.put("id", mailbox.get("mailboxId"));
                // Rows use the search's folder type, and the advanced flag adds the parent folder
                // name column.
                searchResultMailbox.put("mailboxItems", prepareMailboxItemsDataForUI((ArrayList<SearchHit>) mailbox.get("items"), searchFilter.folderType, searchFilter.advancedSearch));
                searchResultMailbox.put("total", mailbox.get("total"));
                searchResultMailbox.put("backupIdentifier", mailbox.get("backupIdentifier"));
                if(mailbox.containsKey("afterKey")) {
                    searchResultMailbox.put("afterKey", JSONObjectUtil.toJsonObject(mailbox.get("afterKey")));
                }
                // sumValue is added only when the filter asked for a sum; getItemsCountInAFolder
                // reads it from the first mailbox.
                if (searchFilter.needSum) {
                    searchResultMailbox.put("sumValue", mailbox.get("sumValue"));
                }

                searchResults.put(searchResultMailbox);
            }
            returnValue.put("mailboxes", searchResults);
            returnValue.put("totalItems", searchObject.getTotalHits());
            return returnValue;
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailboxItems: " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * Lists one folder's items from a restore index for restore history, paged and filtered by
     * result state, with rows built by prepareMailboxItemsDataForUI. Returns null on any error.
     */
    public static JSONObject getMailboxItemsRestoreHistory(JSONObject params) {
        try {
            long restoreIdentifier = params.getLong("restoreIdentifier");
            long mailboxId = params.getLong("mailboxId");
            // parentId is decoded as URL-encoded UTF-8 after GeneralUtil.replaceChar.
            String parentId = URLDecoder.decode(GeneralUtil.replaceChar(params, "parentId"), "utf-8");
            String folderType = params.getString("folderType");
            // Unrecognised folder types fall back to the Unknown field set so the fieldDetails
            // lookups below find an entry.
            if (!MailboxExplorerConstants.knownFolderTypes.contains(folderType)) {
                folderType = "Unknown";
            }
            // Offset paging: pageNo 2 with size 50 starts at item 100.
            int from = params.getInt("pageNo") * params.getInt("size");
            int size = params.getInt("size");
            String sortField;
            boolean isAscending;
            if(params.has("sortField")) {
                sortField = params.getString("sortField");
                isAscending = params.getBoolean("isAscending");
            }
            else {
                JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
                sortField = fieldDetails.getString("sortField");
                isAscending = fieldDetails.getBoolean("isAscending");
            }

            String indexName = "o365restoremailbox_" + restoreIdentifier + "_*";

            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", parentId));
            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
            query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "item"));

            // Each requested code adds a should clause: 1 means no ERROR_MSG, 2 an ERROR_MSG other
            // than Skipped, 3 an ERROR_MSG equal to Skipped. The clauses sit in a bool with no
            // must, so at least one has to match.
            BoolQueryBuilder successStateFilterQuery = new BoolQueryBuilder();
            for (int i = 0; i < params.getJSONArray("itemsFilter").length(); i++) {
                switch (params.getJSONArray("itemsFilter").getInt(i)) {
                    case 1: // Success
                        successStateFilterQuery.should(new BoolQueryBuilder().mustNot(ESQueryUtil.getExistsQueryBuilder("ERROR_MSG")));
                        break;
                    case 2: // Failed
                        successStateFilterQuery.should(new BoolQueryBuilder().must(ESQueryUtil.getExistsQueryBuilder("ERROR_MSG"))
                                .mustNot(ESQueryUtil.getTermQueryBuilder("ERROR_MSG", "Skipped")));
                        break;
                    case 3: // Skipped
                        successStateFilterQuery.should(ESQueryUtil.getTermQueryBuilder("ERROR_MSG", "Skipped"));
                        break;
                }
            }
            query.must(successStateFilterQuery);

            retriever.setQuery(query);
            retriever.setRange(from, size);
            retriever.addSortField(sortField, isAscending);

            JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
            // Fetches the UI fields, the common fields, Importance and ERROR_MSG so
            // prepareMailboxItemsDataForUI can build full rows with error markers.
            JSONArray includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"), MailboxExplorerConstants.commonUIFields)
                                                        .put("Importance")
                                                        .put("ERROR_MSG");
            retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeFields), new String[]{});

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            JSONObject returnValue = new JSONObject();
            returnValue.put("folderType", folderType);
            returnValue.put("mailboxItems", prepareMailboxItemsDataForUI(searchHits, folderType, false));
            // total is the full match count from the retriever, not the number of rows on this
            // page.
            returnValue.put("total", retriever.getTotalHits());

            return returnValue;
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getMailboxItems: " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * Returns the source of the first hit in the given sort order, or null when nothing matches or
     * the search throws; field filters apply only when at least one array is given.
     */
    public static Map<String, Object> getItemSource(String indexName, QueryBuilder queryBuilder, String[] includeFields, String[] excludeFields, String sortField, boolean isAscending) {
        try {
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(queryBuilder);
            if (includeFields != null || excludeFields != null) {
                retriever.setIncludeAndExcludeFields(includeFields, excludeFields);
            }
            retriever.addSortField(sortField, isAscending);
            retriever.setSize(1);

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            if (searchHits.size() > 0) {
                return searchHits.get(0).getSourceAsMap();
            }

        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception - " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns one hit per distinct ITEM_ID, the first by sortField in the requested order, using
     * the same cardinality-then-partition pattern as the mailbox listing: 12000 distinct items
     * give 18001 and 2 partitions. Include and exclude fields are applied to the top hits. Returns
     * null, not an empty list, on error.
     */
    public static ArrayList<SearchHit> getItemsSource(String indexName, QueryBuilder queryBuilder, String[] includeFields, String[] excludeFields, String sortField, boolean isAscending) {
        try {
            ArrayList<SearchHit> searchHits = new ArrayList<>();
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setQuery(queryBuilder);
            retriever.setSize(0);
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "ITEM_ID"));

            retriever.executeWithRetry();

            Aggregations aggregations = retriever.getAggregations();
            long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
            int numberOfPartitions = (int) Math.ceil((double) approximateItems / 10000);

            if (numberOfPartitions == 0) {
                numberOfPartitions = 1;
            }

            for (int i = 0; i < numberOfPartitions; i++) {
                retriever = new ESRetriever(indexName);
                retriever.setQuery(queryBuilder);
                retriever.setSize(0);

                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "ITEM_ID", approximateItems, i, numberOfPartitions)
                                                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, sortField, isAscending ? "asc" : "desc", includeFields, excludeFields)));

                retriever.executeWithRetry();

                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List termsList = terms.getBuckets();

                for (Object term : termsList) {
                    TopHits topHits = ((Terms.Bucket) term).getAggregations().get("TOP_HITS");
                    searchHits.add(topHits.getHits().getHits()[0]);
                }
            }
            return searchHits;
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception - " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Reads one item document from the backup content index, restricted to mailboxId by adding a
     * must clause to the caller's query, which is therefore changed. Each requested property is
     * returned formatted through getValueHelper, and Body is loaded from backup storage.
     */
    public static JSONObject getItemProperties(JSONObject params, BoolQueryBuilder query, boolean isDataDocument) {
        JSONObject returnValue = new JSONObject();
        try {
            long mailboxId = params.getLong("mailboxId");
            String backupId = params.getString("backupId");
            JSONArray propertyList = params.getJSONArray("propertyList");
            JSONArray includeList = params.has("includeList") ? params.getJSONArray("includeList") : new JSONArray();
            JSONArray excludeList = params.has("excludeList") ? params.getJSONArray("excludeList") : new JSONArray();

            String indexName = "o365mailboxcontent_" + backupId + "_*";

            ESRetriever retriever = new ESRetriever(indexName);

            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));

            retriever.setQuery(query);
            retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeList),JSONArrayUtil.toStringArray(excludeList));
            retriever.setSize(1);
            if(params.has("sortField")) {
                // sortOrder is compared case-insensitively with asc; any other value sorts
                // descending.
                retriever.addSortField(params.getString("sortField"), params.getString("sortOrder").equalsIgnoreCase("asc"));
            }

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            if (searchHits.size() > 0) {
                SearchHit hit = searchHits.get(0);
                Map<String, Object> source = hit.getSourceAsMap();
                // backupId and mailboxId are added so getBodyValue can find the repository and the
                // mailbox GUID.
                source.put("backupId", backupId);
                source.put("mailboxId", mailboxId);

                for (int i = 0; i < propertyList.length(); i++) {
                    String propertyName = propertyList.getString(i);
                    if (propertyName.equals("Body")) {
                        returnValue.put(propertyName, getBodyValue((HashMap) source));
                        continue;
                    }
                    returnValue.put(propertyName, getValueHelper(propertyName, source.get(propertyName)));
                }
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getItemProperties: " + LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Loads an item body from backup storage: it connects to the backup's repository at the item's
     * PATH_ID, adds the secret key, repository id and paths to the map, and asks
     * ExchangeManagedNative for the body, disconnecting afterwards. Returns an empty string on any
     * failure or when the connection status is false. The map passed in is changed.
     */
    private static String getBodyValue(HashMap backupDetails) {
        String body = "";

        try {
            Long pathId = Long.parseLong(backupDetails.get("PATH_ID").toString());

            Long backupIdentifier = new Long(backupDetails.get("BACKUP_IDENTIFIER").toString());
            Long backupId = Long.parseLong(backupDetails.get("backupId").toString());

            JSONObject repositoryDetails = O365BackupServer.getRepositoryDetails(backupId);
            Long repositoryId = repositoryDetails.getLong("REPOSITORY_ID");
            int repositoryType = repositoryDetails.getInt("REPOSITORY_TYPE");
            RepositoryManager storageObj = new RepositoryManager(repositoryId, repositoryType, pathId);
            JSONObject connectionStatus = storageObj.connectToStorage();
            if (connectionStatus.getBoolean("status")) {
                // The secret key is added only when one exists for this backup identifier.
                String secretKey = O365BackupUtil.getSecretKey(backupIdentifier);
                if (secretKey != null) {
                    backupDetails.put("SECRETKEY", secretKey);
                }
                backupDetails.put("REPOSITORY_ID", repositoryId);

                String mailboxGuid = MailboxManagerServer.getMailboxInfoFromId(Long.parseLong(backupDetails.get("mailboxId").toString())).getString("GUID");

                String backupDataPath = "exchangedata" + File.separator + Long.parseLong(backupDetails.get("backupId").toString()) + File.separator + mailboxGuid;

                // Old-format items store a bare file name; it is rebuilt as exchangedata,
                // backupId, mailbox GUID, FOLDER_UNIQUE_ID and FILE_NAME joined by the separator,
                // the path id is replaced by the storage's own, and OLD_FORMAT is set for the
                // native reader.
                if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
                    pathId = storageObj.getPathId();
                    String filePath = backupDataPath + File.separator + backupDetails.get("FOLDER_UNIQUE_ID") + File.separator + backupDetails.get("FILE_NAME").toString();
                    backupDetails.put("FILE_NAME", filePath);
                    backupDetails.put("OLD_FORMAT", true);
                }
                backupDetails.put("PATH_ID", pathId);
                backupDetails.put("backupDataPath", backupDataPath);
                backupDetails.put("FOLDER_UNIQUE_ID", backupDetails.get("FOLDER_UNIQUE_ID").toString());

                body = ExchangeManagedNative.getBodyContent(backupDetails);
                storageObj.disconnectStorage();
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception while retrieving body from dat file:" + e.getMessage());
        }

        return body;
    }

    /**
     * Converts each element through getValueHelper, so nested lists and maps become JSON
     * recursively.
     */
    private static JSONArray convertArrayListToJSONArrayHelper(ArrayList values) {
        JSONArray returnValue = new JSONArray();
        for (Object value : values) {
            returnValue.put(getValueHelper("", value));
        }
        return returnValue;
    }

    /**
     * Keys keep their names so dateTimeFields and Duration formatting also apply inside nested
     * maps.
     */
    private static JSONObject convertHashMapToJSONArrayHelper(HashMap values) {
        JSONObject returnValue = new JSONObject();
        try {
            for (Object key : values.keySet()) {
                returnValue.put(key.toString(), getValueHelper(key.toString(), values.get(key)));
            }
        }
        catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreServer.convertHashMapToJSONArrayHelper: " + LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

    /**
     * Lists become JSONArray and maps JSONObject recursively; properties listed in dateTimeFields
     * are formatted as dates, Duration gets a minutes suffix, and any other value passes through
     * unchanged.
     */
    private static Object getValueHelper(String propertyName, Object value) {
        if (value instanceof ArrayList) {
            return convertArrayListToJSONArrayHelper((ArrayList) value);
        }
        if (value instanceof HashMap) {
            return convertHashMapToJSONArrayHelper((HashMap) value);
        }
        if (MailboxExplorerConstants.dateTimeFields.contains(propertyName) && value != null) {
            Long dateTime;
            try {
                // Dates are either epoch milliseconds or text in dd-MM-yyyy HH:mm:ss read as UTC;
                // text matching neither becomes 0.
                dateTime = Long.parseLong(value.toString());
            }
            catch (Exception e) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateTime = format.parse(value.toString()).getTime();
                }
                catch (Exception ex) {
                    dateTime = 0L;
                }
            }

            // 0 from either path is shown as an empty string, so both "0" and unparseable text
            // give "".
            if (dateTime.compareTo(0L) == 0)
                return "";
            return DateTimeUtil.formatDate(dateTime);
        }
        else if (propertyName.equalsIgnoreCase("Duration")) {
            // Example: a Duration of 30 is returned as "30 minutes".
            return value + " minutes";
        }

        return value;
    }

    /**
     * Extracts an embedded item's RTF body: loads the item's properties by docId, URL-decodes them
     * into a details map, connects to storage and passes the embedding levels to
     * ExchangeManagedNative.getEmbeddedRtfBody. Returns an empty string on any failure or a failed
     * connection.
     */
    public static String getEmbeddedRtfBody(JSONObject params) {
        String rtfBody = "";
        try {
            HashMap attachmentDetails = new HashMap();
            ArrayList<String> itemIds = new ArrayList<>();

            String docId = params.getString("docId");
            itemIds.add(docId);

            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[0]));
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(idsQuery);

            JSONObject itemProperties = getItemProperties(params, query, true);

            Iterator keys = itemProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // Every property becomes a decoded string, so non-string values reach the native
                // layer as text.
                String value = URLDecoder.decode(GeneralUtil.replaceChar(itemProperties, key), "utf-8");
                attachmentDetails.put(key, value);
            }

            // A missing PATH_ID is treated as the old storage format.
            Long pathId = itemProperties.optLong("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);

            Long backupIdentifier = new Long(attachmentDetails.get("BACKUP_IDENTIFIER").toString());
            Long backupId = params.getLong("backupId");

            JSONObject repositoryDetails = O365BackupServer.getRepositoryDetails(backupId);
            Long repositoryId = repositoryDetails.getLong("REPOSITORY_ID");
            int repositoryType = repositoryDetails.getInt("REPOSITORY_TYPE");
            RepositoryManager storageObj = new RepositoryManager(repositoryId, repositoryType, pathId);
            JSONObject connectionStatus = storageObj.connectToStorage();
            if (connectionStatus.getBoolean("status")) {
                String secretKey = O365BackupUtil.getSecretKey(backupIdentifier);
                if (secretKey != null) {
                    attachmentDetails.put("SECRETKEY", secretKey);
                }
                attachmentDetails.put("REPOSITORY_ID", repositoryId);


                JSONObject embLevels = params.getJSONObject("embeddedLevels");
                Iterator embeddedKeys = embLevels.keys();
                ArrayList embeddedLevels = new ArrayList();
                while (embeddedKeys.hasNext()) {
                    String key = embeddedKeys.next().toString();
                    // Each key of embeddedLevels is a numeric position and its value is inserted
                    // at that position, e.g. {"0": a, "1": b} gives [a, b].
                    embeddedLevels.add(Integer.parseInt(key), embLevels.get(key));

                }

                String mailboxGuid = MailboxManagerServer.getMailboxInfoFromId(params.getLong("mailboxId")).getString("GUID");

                String backupDataPath = "exchangedata" + File.separator + params.getLong("backupId") + File.separator + mailboxGuid;

                // Old-format items get the same full file path rebuild and path id replacement as
                // in getBodyValue.
                if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
                    pathId = storageObj.getPathId();
                    String filePath = backupDataPath + File.separator + attachmentDetails.get("FOLDER_UNIQUE_ID") + File.separator + attachmentDetails.get("FILE_NAME").toString();
                    attachmentDetails.put("FILE_NAME", filePath);
                    attachmentDetails.put("OLD_FORMAT", true);
                }
                attachmentDetails.put("PATH_ID", pathId);
                attachmentDetails.put("EmbeddedLevels", embeddedLevels);
                attachmentDetails.put("backupDataPath", backupDataPath);

                rtfBody = ExchangeManagedNative.getEmbeddedRtfBody(attachmentDetails);
                storageObj.disconnectStorage();
            }
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365RestoreServer.getEmbeddedRtfBody: " + LogWriter.getStackTrace(ex));
        }
        return rtfBody;
    }

    /**
     * Fetches an attachment of a backed-up item: with viewAttachment it saves the attachment into
     * the web app's tempAttachments folder and reports status, otherwise it returns the content
     * under attachmentContent. Returns status false when the item document is not found, and a
     * possibly empty object after errors.
     */
    public static JSONObject checkAndSaveAttachment(JSONObject params) {
        JSONObject status = new JSONObject();
        try {
            boolean docFound = false;
            boolean isAttachmentCreated = false;
            String tempAttachPath = "";
            HashMap attachmentDetails = new HashMap();
            ArrayList<String> itemIds = new ArrayList<>();

            String docId = params.getString("docId");
            itemIds.add(docId);

            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[0]));
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(idsQuery);

            JSONObject itemProperties = getItemProperties(params, query, true);

            Iterator keys = itemProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = URLDecoder.decode(GeneralUtil.replaceChar(itemProperties, key), "utf-8");
                attachmentDetails.put(key, value);
                // docFound turns true once the item has any property, which means the document was
                // found.
                docFound = true;
            }
            if (!docFound) {
                status.put("status", isAttachmentCreated);
                return status;
            }
            String serverHome = System.getProperty("server.dir");
            // The folder sits under the server.dir system property in the web app directory and is
            // created on first use.
            tempAttachPath = serverHome + File.separator + "webapps" + File.separator + "admp_rmp" + File.separator + "tempAttachments" + File.separator;

            File dir = new File(tempAttachPath);
            if (!(FileUtil.exists(dir))) {
                boolean created = FileUtil.makeDirectory(dir);
                LogWriter.office365.info("tempAttachments folder: " + created);
            }

            JSONObject embLevels = params.getJSONObject("embeddedLevels");
            Iterator embeddedKeys = embLevels.keys();
            ArrayList embeddedLevels = new ArrayList();

            while (embeddedKeys.hasNext()) {

                String key = embeddedKeys.next().toString();
                // Embedding levels are placed by numeric key, as in getEmbeddedRtfBody.
                embeddedLevels.add(Integer.parseInt(key), embLevels.get(key));
            }

            Long pathId = itemProperties.optLong("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);

            Long backupIdentifier = new Long(attachmentDetails.get("BACKUP_IDENTIFIER").toString());
            Long backupId = params.getLong("backupId");

            JSONObject repositoryDetails = O365BackupServer.getRepositoryDetails(backupId);
            Long repositoryId = repositoryDetails.getLong("REPOSITORY_ID");
            int repositoryType = repositoryDetails.getInt("REPOSITORY_TYPE");
            RepositoryManager storageObj = new RepositoryManager(repositoryId, repositoryType, pathId);
            JSONObject connectionStatus = storageObj.connectToStorage();
            if (connectionStatus.getBoolean("status")) {
                String secretKey = O365BackupUtil.getSecretKey(backupIdentifier);
                if (secretKey != null) {
                    attachmentDetails.put("SECRETKEY", secretKey);
                }
                attachmentDetails.put("REPOSITORY_ID", repositoryId);

                String mailboxGuid = MailboxManagerServer.getMailboxInfoFromId(params.getLong("mailboxId")).getString("GUID");

                String backupDataPath = "exchangedata" + File.separator + params.getLong("backupId") + File.separator + mailboxGuid;

                if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
                    pathId = storageObj.getPathId();
                    String filePath = backupDataPath + File.separator + attachmentDetails.get("FOLDER_UNIQUE_ID") + File.separator + attachmentDetails.get("FILE_NAME").toString();
                    attachmentDetails.put("FILE_NAME", filePath);
                    attachmentDetails.put("OLD_FORMAT", true);
                }
                attachmentDetails.put("PATH_ID", pathId);
                // attachmentIndex picks which attachment of the item, at the given embedding
                // levels, is read.
                attachmentDetails.put("AttachmentIndex", params.getString("attachmentIndex"));
                attachmentDetails.put("EmbeddedLevels", embeddedLevels);
                // The name comes from params after GeneralUtil.replaceChar and serves both as the
                // saved file name and as the path tested below.
                attachmentDetails.put("Name", GeneralUtil.replaceChar(params, "name"));
                attachmentDetails.put("FilePath", tempAttachPath);
                attachmentDetails.put("backupDataPath", backupDataPath);

                if (params.getBoolean("viewAttachment")) {
                    // Only save files that resolve inside the temporary attachments folder
                    File attachmentFile = new File(tempAttachPath + attachmentDetails.get("Name"));
                    // The trailing separator stops a sibling such as tempAttachments2 from passing
                    // the prefix test; a name resolving outside the folder leaves status false.
                    if (attachmentFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        isAttachmentCreated = ExchangeManagedNative.checkAndSaveAttachment(attachmentDetails);
                    }
                    status.put("status", isAttachmentCreated);
                }
                else {
                    status.put("attachmentContent", ExchangeManagedNative.getAttachmentContent(attachmentDetails));
                }
                // attachmentInfo from the request is echoed back unchanged.
                if (params.has("attachmentInfo")) {
                    status.put("attachmentInfo", params.getJSONObject("attachmentInfo"));
                }
                storageObj.disconnectStorage();
            }
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365RestoreServer.checkAndSaveAttachment: " + LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Removes named files from tempAttachments; names resolving outside that folder are skipped,
     * and nothing is deleted when the folder does not exist.
     */
    public static void deleteAttachments(JSONArray attachmentLists) {
        try {
            String serverHome = System.getProperty("server.dir");
            String tempAttachPath = serverHome + File.separator + "webapps" + File.separator + "admp_rmp" + File.separator + "tempAttachments" + File.separator;

            File dir = new File(tempAttachPath);
            if (FileUtil.exists(dir)) {
                for (int i = 0; i < attachmentLists.length(); i++) {
                    // Every percent and plus sign is escaped before decoding so the name comes
                    // back with those characters intact: a+b%.txt becomes a%2Bb%25.txt and decodes
                    // back to a+b%.txt.
                    String attachmentName = URLDecoder.decode(attachmentLists.getString(i).replaceAll("%", "%25").replaceAll("\\+", "%2B"), "utf-8");
                    // Only delete files that resolve inside the temporary attachments folder
                    File attachmentFile = new File(tempAttachPath + attachmentName);
                    if (!attachmentFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    FileUtil.deleteFile(tempAttachPath + attachmentName);
                }
                LogWriter.office365.info("Successfully deleted attachments: " + attachmentLists);
            }
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in O365RestoreServer.deleteAttachments: " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Returns the concrete index name of the first document with exactly this identifier within
     * the pattern, or an empty string when none matches; getItemsCountInAFolder uses it to address
     * bulk updates to one index.
     */
    public static String getIndexNameFromBid(String indexPattern, Long backupIdentifier) {
        ESRetriever retriever = new ESRetriever(indexPattern);
        retriever.setQuery(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
        retriever.setSize(1);
        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        if (searchHits.size() > 0) {
            return searchHits.get(0).getIndex();
        }
        return "";
    }

    /**
     * Returns the newest BACKUP_IDENTIFIER at or below the given one for which this mailbox has a
     * mailbox document: a mailbox captured in runs 3 and 5, asked about 6, gives 5. A null
     * identifier returns null at once.
     */
    public static Long getMailboxSpecificBackupIdentifier(Long mailboxId, Long backupIdentifier, Long backupId) {
        try {
            if(backupIdentifier == null) {
                return null;
            }

            ESRetriever retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");

            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
            query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));

            retriever.setQuery(query);
            retriever.addSortField("BACKUP_IDENTIFIER", false);
            retriever.setIncludeAndExcludeFields(new String[]{"BACKUP_IDENTIFIER"}, null);
            retriever.setSize(1);

            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

            // With no hit, get(0) throws and the catch returns the requested identifier unchanged.
            return Long.parseLong(searchHits.get(0).getSourceAsMap().get("BACKUP_IDENTIFIER").toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxSpecificBackupIdentifier: " + LogWriter.getStackTrace(e));
            return backupIdentifier;
        }
    }

}
