/*
 * Finds the directory objects that changed between a chosen rollback point and the present, and
 * reports them as paged lists, per-object detail, change-type totals and an overall count, all
 * from the tenant's Elasticsearch backup index. identifyRollbackChanges records a rollback
 * operation and returns at once, while a background thread takes a fresh incremental backup and
 * stores its id as BACKUP_ID_HIGH in the operation details. The other methods read those stored
 * details and rebuild one filter from them: backup ids above ROLLBACK_POINT_ID and up to
 * BACKUP_ID_HIGH, non-full backups only, a name match chosen by NSO and an object-type list. That
 * filter feeds composite aggregations keyed by OBJECT_ID, so each object appears once, represented
 * by its earliest matching record.
 */
package com.calvodex.rmp.azure.restore;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.backup.BackupWorker;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

public class RollbackServer {
  /**
   * Returns only OPERATION_ID; the backup and the change count finish later on their own thread,
   * so callers must poll the operation status before calling the readers, which need
   * BACKUP_ID_HIGH.
   */
  public static JSONObject identifyRollbackChanges(JSONObject params) throws Exception {
    JSONObject result = new JSONObject();
    long tenantId = params.getLong("TENANT_ID");
    long rollbackPoint = params.getLong("ROLLBACK_POINT_ID");
    String name = URLDecoder.decode(GeneralUtil.replaceChar(params, "NAME"), "UTF-8");
    int nso = params.getInt("NSO");
    JSONArray objectType = params.getJSONArray("OBJECT_TYPE");
    String toBackupDate = params.getString("TO");
    String initiatedBy = params.getString("INITIATOR");
    // When the requested types include 11, every other id from getPoliciesId is appended so the
    // filter covers them too; 11 itself stays in the list.
    if (objectType.toList().contains(11)) {
      ArrayList<Integer> policies = AzureConstants.AzureObjectType.getPoliciesId();
      for (int i = 0; i < policies.size(); i++) {
        if (policies.get(i) != 11) objectType.put(policies.get(i));
      }
    }
    // These details are saved with the operation and later parsed back by
    // getRollbackChangesInternal, getRollbackChartData and getRollbackChangesCount, so the keys
    // written here must match the keys they read.
    JSONObject operationDetails = new JSONObject().put("ROLLBACK_POINT_ID", rollbackPoint);
    operationDetails.put("ROLLBACK_POINT_TIME", toBackupDate);
    operationDetails.put("FILTER", new JSONObject().put("NAME", name).put("NSO", nso).put("OBJECT_TYPE", objectType));
    long operationId = AzureBackupUtil.populateOperation(tenantId, Calendar.getInstance().getTime(),
        AzureConstants.AzureOperationType.ROLLBACK, operationDetails.toString(), initiatedBy);
    result.put("OPERATION_ID", operationId);
    // The thread captures operationDetails and changes it after the operation row is created, so
    // each status update writes the details again to persist the new fields.
    new Thread(() -> {
      try {
        AzureBackupUtil
            .updateOperationStatus(operationId, AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE,
                operationDetails.toString());
        BackupWorker backupWorker =
            new BackupWorker(tenantId, "Scheduler", AzureConstants.AzureOperationType.INCREMENTAL_BACKUP, true);
        // run() executes on this thread, so getBackupId and getOperationStatus below see the
        // finished backup.
        backupWorker.run();
        // BACKUP_ID_HIGH must be set before getRollbackChangesCount is called, because that method
        // reads it as the upper bound of the backup-id range.
        operationDetails.put("BACKUP_ID_HIGH", backupWorker.getBackupId());
        AzureConstants.AzureOperationStatus status =
            backupWorker.getOperationStatus() == AzureConstants.AzureOperationStatus.COMPLETED ?
                AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK :
                AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK;
        // The change count is computed and stored whichever of the two statuses was chosen.
        AzureBackupUtil
            .updateOperationStatus(operationId, status, operationDetails.toString(),
                getRollbackChangesCount(operationDetails, tenantId));
      } catch (Exception e) {
        LogWriter.azure.severe(
            "Exception in RollbackServer.identifyRollbackChanges() : " + LogWriter.getStackTrace(e));
        // Any exception in the backup or count step ends as BACKUP_FAILED_FOR_ROLLBACK; a failure
        // of that update is only logged, because nothing on this thread can report it further.
        try {
          AzureBackupUtil
              .updateOperationStatus(operationId, AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK,
                  operationDetails.toString());
        } catch (Exception ex) {
          LogWriter.azure.severe(
              "Exception in RollbackServer.identifyRollbackChanges() : " + LogWriter.getStackTrace(ex));
        }
      }
    }).start();
    return result;
  }

  /**
   * Runs the full lookup restricted to one OBJECT_ID and unwraps the single result, returning null
   * when that object has no matching change in the range.
   */
  public static JSONObject getRollbackChangesByObject(long operationId, long objectId,
      List<Integer> includedAttributeIds, List<Integer> excludedAttributeIdsList, boolean forUI,
      JSONObject operationRow) throws Exception {
    JSONObject result =
        getRollbackChangesInternal(operationId, objectId, null, true, includedAttributeIds, excludedAttributeIdsList,
            false, forUI, operationRow);
    JSONArray objects = result.getJSONArray("OBJECTS");
    return objects.length() > 0 ? objects.getJSONObject(0) : null;
  }

  /**
   * Summary page in either direction with no attribute data; the operation row is loaded from
   * storage.
   */
  public static JSONObject getRollbackChanges(Long operationId, Map<String, Object> afterKey, boolean isReverseSearch)
      throws Exception {
    return getRollbackChangesInternal(operationId, null, afterKey, false, null, null, isReverseSearch, false, null);
  }

  /**
   * Forward-only summary page that reuses an operation row the caller already holds and saves a
   * lookup.
   */
  public static JSONObject getRollbackChanges(Long operationId, Map<String, Object> afterKey, JSONObject operationRow)
      throws Exception {
    return getRollbackChangesInternal(operationId, null, afterKey, false, null, null, false, false, operationRow);
  }

  /**
   * Builds the shared filter, pages through objects 100 at a time in a composite aggregation, and,
   * when retrieveFull is true, resolves per-attribute values from the earliest backup record of
   * each attribute. The result holds OBJECTS, two page keys and CHANGES_AVAILABLE.
   */
  private static JSONObject getRollbackChangesInternal(Long operationId, Long objectId, Map<String, Object> afterKey,
      boolean retrieveFull, List<Integer> includedAttributeIds, List<Integer> excludedAttributeIdsList,
      boolean isReverseSearch, boolean forUI, JSONObject operationRow) throws Exception {
    JSONObject result = new JSONObject();
    if (operationRow == null) {
      operationRow = AzureBackupUtil.getOperationRow(operationId);
    }
    // The row's column names are read in lower case, so the upper-case key names are lowered
    // before lookup.
    JSONObject operationDetails = new JSONObject(operationRow.getString("OPERATION_DETAILS".toLowerCase()));
    long rollbackPoint = operationDetails.getLong("ROLLBACK_POINT_ID");
    long backupIdHigh = operationDetails.getLong("BACKUP_ID_HIGH");
    long tenantId = operationRow.getLong("TENANT_ID".toLowerCase());
    JSONObject filter = operationDetails.getJSONObject("FILTER");
    int nso = filter.getInt("NSO");
    String name = filter.getString("NAME");
    JSONArray objecType = filter.getJSONArray("OBJECT_TYPE");
    JSONArray selectedObjects = operationDetails.optJSONArray("SELECTED_OBJECTS");
    // Unlike identifyRollbackChanges, this removes 11 and appends every id from getPoliciesId, so
    // the list is normalised whether or not it was expanded before.
    if (objecType.toList().contains(11)) {
      objecType.remove(objecType.toList().indexOf(11));
      ArrayList<Integer> policies = AzureConstants.AzureObjectType.getPoliciesId();
      for (int i = 0; i < policies.size(); i++) {
        objecType.put(policies.get(i));
      }
    }
    ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
    // All document source is excluded from the plain hits; the data comes only from the
    // aggregation's top hits.
    retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
    BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    // Only records after the rollback point and up to the backup taken for this operation count as
    // changes; for example, with point 40 and high 55, backups 41 through 55 qualify.
    finalQuery.must(new RangeQueryBuilder("BACKUP_ID").gt(rollbackPoint).lte(backupIdHigh));
    finalQuery.must(new TermQueryBuilder("IS_FULL_BACKUP", false));
    // NSO picks the name match: 0 contains, 1 starts with, 2 ends with, 3 exact term; any other
    // value adds no name condition.
    if (nso == 0) {
      finalQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 1) {
      finalQuery.must(ESQueryUtil.getStartsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 2) {
      finalQuery.must(ESQueryUtil.getEndsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 3) {
      finalQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_NAME", name));
    }
    TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", JSONArrayUtil.toIntArray(objecType));
    finalQuery.must(objectTypeQuery);
    objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
    finalQuery.mustNot(objectTypeQuery);
    // SELECTED_OBJECTS, when present and non-empty, narrows the result to those object ids.
    if (selectedObjects != null && selectedObjects.length() > 0) {
      TermsQueryBuilder objectIdQuery = new TermsQueryBuilder("OBJECT_ID", JSONArrayUtil.toIntArray(selectedObjects));
      finalQuery.must(objectIdQuery);
    }
    if (objectId != null) {
      finalQuery.must(new TermQueryBuilder("OBJECT_ID", objectId));
    }
    retriever.setQuery(finalQuery);
    List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
    // Descending order walks the objects backwards for reverse paging; the page is put back into
    // ascending order after the loop.
    sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID")
        .order(isReverseSearch ? SortOrder.DESC : SortOrder.ASC));
    CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("ROLLBACK_OBJECTS", sources);
    aggregationBuilder.size(100);
    // A null afterKey starts from the first object; otherwise the page resumes after the given
    // key.
    aggregationBuilder.aggregateAfter(afterKey);
    // In full mode each attribute bucket carries its own earliest record with only BACKUP_DATA
    // fetched, alongside the per-object earliest record that excludes BACKUP_DATA.
    if (retrieveFull) {
      aggregationBuilder.subAggregation(AggregationBuilders.terms("BY_ATTR_IDS").field("ATTR_LIST").size(10000)
          .subAggregation(AggregationBuilders.topHits("TOP_HIT_OF_ATTR").sort("BACKUP_ID", SortOrder.ASC).size(1)
              .fetchSource("BACKUP_DATA", "")))
          .subAggregation(
              AggregationBuilders.topHits("TOP_HITS_OF_OBJ").sort("BACKUP_ID", SortOrder.ASC).size(1)
                  .fetchSource("*", "BACKUP_DATA"));
    } else {
      aggregationBuilder.subAggregation(
              AggregationBuilders.terms("BY_ATTR_IDS").field("ATTR_LIST").size(10000))
          .subAggregation(
              AggregationBuilders.topHits("TOP_HITS_OF_OBJ").sort("BACKUP_ID", SortOrder.ASC).size(1)
                  .fetchSource("*", "BACKUP_DATA"));
    }
    retriever.setAggregation(aggregationBuilder);
    retriever.executeWithRetry(false);
    ParsedComposite composite = (ParsedComposite) retriever.getAggregations().get("ROLLBACK_OBJECTS");
    // afterKey2 is the key of the last bucket on this page, used to fetch the next page; afterKey1
    // becomes the key of the first bucket, used to fetch the page before.
    Map<String, Object> afterKey2 = composite.afterKey();
    Map<String, Object> afterKey1 = null;
    List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
    List<JSONObject> objects = new LinkedList<>();
    for (ParsedComposite.ParsedBucket bucket : buckets) {
      TopHits topHits = bucket.getAggregations().get("TOP_HITS_OF_OBJ");
      // Each bucket holds at least one document, so the first top hit is the object's earliest
      // record in the range.
      SearchHit hit = topHits.getHits().getHits()[0];
      Map<String, Object> objectSource = hit.getSourceAsMap();
      if (afterKey1 == null) {
        afterKey1 = bucket.getKey();
      }
      JSONObject objectInfo = new JSONObject();
      String objectGuid = objectSource.get("OBJECT_GUID").toString();
      String objectName = objectSource.get("OBJECT_NAME").toString();
      long objectIdTemp = Long.parseLong(objectSource.get("OBJECT_ID").toString());
      int objectType = Integer.parseInt(objectSource.get("OBJECT_TYPE").toString());
      int changeType = Integer.parseInt(objectSource.get("CHANGE_TYPE").toString());
      long backupId = Long.parseLong(objectSource.get("BACKUP_ID").toString());
      boolean isDeleted = false;
      boolean hasNonRelationalAttr = false;
      Terms termsByAttrIds = bucket.getAggregations().get("BY_ATTR_IDS");
      if (retrieveFull) {
        JSONObject attributesData = new JSONObject();
        for (Terms.Bucket attrBucket : termsByAttrIds.getBuckets()) {
          String attributeIdStr = attrBucket.getKeyAsString();
          int attributeId = Integer.parseInt(attributeIdStr);
          // An empty included list means every attribute passes that check; the exclusion list is
          // then applied.
          if (includedAttributeIds != null || excludedAttributeIdsList != null) {
            if (includedAttributeIds.size() != 0 && !includedAttributeIds.contains(attributeId)) {
              continue;
            }
            if (excludedAttributeIdsList.contains(attributeId)) {
              continue;
            }
          }
          TopHits topHitOfAttribute = attrBucket.getAggregations().get("TOP_HIT_OF_ATTR");
          SearchHit searchHitOfAttribute = topHitOfAttribute.getHits().getHits()[0];
          Map<String, Object> attributeSource = searchHitOfAttribute.getSourceAsMap();
          // A record with no BACKUP_DATA for this attribute is resolved from restored attribute
          // data for the object instead; the value comes from the entry whose DISPLAY_NAME matches
          // the attribute's display name.
          if (attributeSource.get("BACKUP_DATA") == null) {
            JSONObject params = new JSONObject();
            params.put("OBJECT_ID", objectId.intValue());
            params.put("OPERATION_ID", operationId.intValue());
            params.put("TENANT", (int) tenantId);
            JSONObject attrData = AzureDataRetriever.getRestoredAttrData(params);
            if (attrData.isEmpty()) {
              // With no restored data the UI gets the text "Added:", while other callers get JSON
              // null.
              attributesData.put(attributeIdStr, forUI ? "Added:" : JSONObject.NULL);
            } else {
              JSONArray attrs = (JSONArray) attrData.get("ATTRS");
              boolean found = false;
              for (int i = 0; i < attrs.length(); i++) {
                JSONObject attrsJson = (JSONObject) attrs.get(i);
                String backupValue = (String) attrsJson.get("AFTER_RESTORE_VALUE");
                String attrDisplayName = (String) attrsJson.get("DISPLAY_NAME");
                if (attrDisplayName
                    .equals(AttributeManager.getById(attributeId).getAttributeDisplayName())) {
                  found = true;
                  attributesData.put(attributeIdStr, forUI ? backupValue : JSONObject.NULL);
                }
              }
              // When the restored data holds no entry for this attribute, the UI gets a zero
              // added/removed summary.
              if (!found) {
                attributesData.put(attributeIdStr, forUI ? "Added: 0, Removed: 0" : JSONObject.NULL);
              }
            }
            // Attributes resolved this way do not set hasNonRelationalAttr, so they never affect
            // IS_DELETED.
            continue;
          }
          hasNonRelationalAttr = true;
          JSONObject backupData = new JSONObject(attributeSource.get("BACKUP_DATA").toString());
          Object attributeValue;
          // A key of "o" plus the attribute id holds the value before the change; finding it marks
          // isDeleted, otherwise the attribute is stored as null.
          if (backupData.has("o" + attributeIdStr)) {
            attributeValue = backupData.get("o" + attributeIdStr);
            isDeleted = true;
          } else {
            attributeValue = JSONObject.NULL;
          }
          // For the UI every value is turned into a string; other callers receive the raw JSON
          // value.
          attributesData.put(attributeIdStr, attributeValue != null ? forUI ? attributeValue.toString() : attributeValue : JSONObject.NULL);
        }
        objectInfo.put("BACKUP_DATA", attributesData);
      }
      // True only when at least one attribute had BACKUP_DATA and none of those held an
      // "o"-prefixed value. Outside full mode both flags stay false, so this is always false
      // there.
      objectInfo.put("IS_DELETED", hasNonRelationalAttr && !isDeleted);
      // Counts every attribute bucket, including ones skipped by the include or exclude lists.
      objectInfo.put("ATTRIBUTES_COUNT", termsByAttrIds.getBuckets().size());
      objectInfo.put("OBJECT_NAME", objectName);
      objectInfo.put("OBJECT_GUID", objectGuid);
      objectInfo.put("OBJECT_ID", objectIdTemp);
      objectInfo.put("OBJECT_TYPE", objectType);
      objectInfo.put("CHANGE_TYPE", changeType);
      objectInfo.put("BACKUP_ID", backupId);
      objects.add(objectInfo);
    }
    // A descending page is reversed so OBJECTS always read in ascending id order.
    if (isReverseSearch) {
      Collections.reverse(objects);
    }
    result.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(objects.toArray(new JSONObject[]{})));
    // For a reverse page the two keys swap roles. For example, if the descending page ran from id
    // 90 down to 70, afterKey2 is 70 and afterKey1 is 90; after swapping, AFTER_KEY1 is 70 and
    // AFTER_KEY2 is 90, matching a forward page over 70 to 90.
    if (isReverseSearch) {
      result.put("AFTER_KEY1", afterKey2 == null ? afterKey2 : JSONObjectUtil.toJsonObject(afterKey2));
      result.put("AFTER_KEY2", afterKey1 == null ? afterKey1 : JSONObjectUtil.toJsonObject(afterKey1));
    } else {
      result.put("AFTER_KEY1", afterKey1 == null ? afterKey1 : JSONObjectUtil.toJsonObject(afterKey1));
      result.put("AFTER_KEY2", afterKey2 == null ? afterKey2 : JSONObjectUtil.toJsonObject(afterKey2));
    }
    // A null afterKey2 means the aggregation returned no further page.
    result.put("CHANGES_AVAILABLE", afterKey2 != null);
    return result;
  }

  /**
   * Visits every page of matching objects and counts them by the change type of each object's
   * earliest record, giving CHANGE_TYPE_COUNT and TOTAL_COUNT. Unlike the paged lookup, it ignores
   * SELECTED_OBJECTS.
   */
  public static JSONObject getRollbackChartData(Long operationId) throws Exception {
    JSONObject result = new JSONObject();
    JSONObject operationRow = AzureBackupUtil.getOperationRow(operationId);
    JSONObject operationDetails = new JSONObject(operationRow.getString("OPERATION_DETAILS".toLowerCase()));
    long rollbackPoint = operationDetails.getLong("ROLLBACK_POINT_ID");
    long backupIdHigh = operationDetails.getLong("BACKUP_ID_HIGH");
    long tenantId = operationRow.getLong("TENANT_ID".toLowerCase());
    JSONObject filter = operationDetails.getJSONObject("FILTER");
    int nso = filter.getInt("NSO");
    String name = filter.getString("NAME");
    JSONArray objecType = filter.getJSONArray("OBJECT_TYPE");
    if (objecType.toList().contains(11)) {
      objecType.remove(objecType.toList().indexOf(11));
      ArrayList<Integer> policies = AzureConstants.AzureObjectType.getPoliciesId();
      for (int i = 0; i < policies.size(); i++) {
        objecType.put(policies.get(i));
      }
    }
    //build filter
    BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    finalQuery.must(new RangeQueryBuilder("BACKUP_ID").gt(rollbackPoint).lte(backupIdHigh));
    finalQuery.must(new TermQueryBuilder("IS_FULL_BACKUP", false));
    if (nso == 0) {
      finalQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 1) {
      finalQuery.must(ESQueryUtil.getStartsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 2) {
      finalQuery.must(ESQueryUtil.getEndsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 3) {
      finalQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_NAME", name));
    }
    TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", JSONArrayUtil.toIntArray(objecType));
    finalQuery.must(objectTypeQuery);
    objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
    finalQuery.mustNot(objectTypeQuery);

    List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
    sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID").order(SortOrder.ASC));
    Map<String, Object> afterKey = null;
    // CREATED, UPDATED and DELETED start at zero, so the chart always shows those three keys even
    // when empty; the map is keyed by ordinal, matching the stored CHANGE_TYPE numbers.
    Map<Integer, Integer> changeTypeCount = new HashMap<>();
    changeTypeCount.put(AzureConstants.ChangeType.CREATED.ordinal(), 0);
    changeTypeCount.put(AzureConstants.ChangeType.UPDATED.ordinal(), 0);
    changeTypeCount.put(AzureConstants.ChangeType.DELETED.ordinal(), 0);
    int totalObjectCount = 0;
    // Pages of up to 10000 objects are fetched until the composite aggregation returns no after
    // key, so every matching object is counted exactly once.
    do {
      ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
      retriever.setQuery(finalQuery);
      retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
      CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("ROLLBACK_OBJECTS", sources);
      aggregationBuilder.size(10000);
      aggregationBuilder.aggregateAfter(afterKey);
      aggregationBuilder.subAggregation(
          AggregationBuilders.topHits("TOP_HITS_OF_OBJ").sort("BACKUP_ID", SortOrder.ASC).size(1)
              .fetchSource("*", "BACKUP_DATA"));
      retriever.setAggregation(aggregationBuilder);
      // Size 0 suppresses plain hits; only the buckets are needed.
      retriever.setSize(0);
      retriever.executeWithRetry(false);
      ParsedComposite composite = (ParsedComposite) retriever.getAggregations().get("ROLLBACK_OBJECTS");
      afterKey = composite.afterKey();
      List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
      for (ParsedComposite.ParsedBucket bucket : buckets) {
        TopHits topHits = bucket.getAggregations().get("TOP_HITS_OF_OBJ");
        SearchHit hit = topHits.getHits().getHits()[0];
        Map<String, Object> objectSource = hit.getSourceAsMap();
        int changeType = Integer.parseInt(objectSource.get("CHANGE_TYPE").toString());
        changeTypeCount.put(changeType, changeTypeCount.get(changeType) + 1);
        totalObjectCount++;
      }
    } while (afterKey != null);
    result.put("CHANGE_TYPE_COUNT", JSONObjectUtil.toJsonObject(changeTypeCount));
    result.put("TOTAL_COUNT", totalObjectCount);
    return result;
  }

  /**
   * Loads the operation row and delegates to the details-based overload.
   */
  public static long getRollbackChangesCount(Long operationId) throws Exception {
    JSONObject operationRow = AzureBackupUtil.getOperationRow(operationId);
    JSONObject operationDetails = new JSONObject(operationRow.getString("OPERATION_DETAILS".toLowerCase()));
    long tenantId = operationRow.getLong("TENANT_ID".toLowerCase());
    return getRollbackChangesCount(operationDetails, tenantId);
  }

  /**
   * Counts distinct changed objects for the stored filter by summing composite bucket counts, with
   * the page count capped by an estimate from getPartitionsCount. identifyRollbackChanges calls it
   * before BACKUP_ID_HIGH has been written to storage, which is why it takes the details directly.
   */
  public static long getRollbackChangesCount(JSONObject operationDetails, long tenantId) throws Exception {
    long rollbackPoint = operationDetails.getLong("ROLLBACK_POINT_ID");
    long backupIdHigh = operationDetails.getLong("BACKUP_ID_HIGH");
    JSONObject filter = operationDetails.getJSONObject("FILTER");
    int nso = filter.getInt("NSO");
    String name = filter.getString("NAME");
    // The type list is used as stored here, without the 11 expansion applied by the other readers.
    JSONArray objecType = filter.getJSONArray("OBJECT_TYPE");
    JSONArray selectedObjects = operationDetails.optJSONArray("SELECTED_OBJECTS");
    //build filter
    BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    finalQuery.must(new RangeQueryBuilder("BACKUP_ID").gt(rollbackPoint).lte(backupIdHigh));
    finalQuery.must(new TermQueryBuilder("IS_FULL_BACKUP", false));
    if (nso == 0) {
      finalQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 1) {
      finalQuery.must(ESQueryUtil.getStartsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 2) {
      finalQuery.must(ESQueryUtil.getEndsWithWildcardQueryBuilder("OBJECT_NAME", name));
    } else if (nso == 3) {
      finalQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_NAME", name));
    }
    TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", JSONArrayUtil.toIntArray(objecType));
    finalQuery.must(objectTypeQuery);
    if (selectedObjects != null && selectedObjects.length() > 0) {
      TermsQueryBuilder objectIdQuery = new TermsQueryBuilder("OBJECT_ID", JSONArrayUtil.toIntArray(selectedObjects));
      finalQuery.must(objectIdQuery);
    }
    objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
    finalQuery.mustNot(objectTypeQuery);

    // The estimate caps how many 10000-object pages the loop below will request.
    int numberOfPartitions =
        getPartitionsCount(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId), "OBJECT_ID", finalQuery)
            .getInt("PARTITIONS_COUNT");

    Map<String, Object> afterKey = null;
    long totalHits = 0;
    // Each pass resumes after the previous page's last key. For example, 23000 matching objects
    // give pages of 10000, 10000 and 3000, for a total of 23000, provided the estimate allows
    // three passes.
    for (int i = 0; i < numberOfPartitions; i++) {
      ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
      retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
      List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
      sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID").order(SortOrder.ASC));
      retriever.setQuery(finalQuery);
      CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("ROLLBACK_OBJECTS", sources);
      aggregationBuilder.size(10000);
      aggregationBuilder.aggregateAfter(afterKey)
          .subAggregation(AggregationBuilders.terms("BY_ATTR_IDS").field("ATTR_LIST").size(10000))
          .subAggregation(
              AggregationBuilders.topHits("TOP_HITS_OF_OBJ").sort("BACKUP_ID", SortOrder.ASC).size(1)
                  .fetchSource("*", "BACKUP_DATA"));
      retriever.setAggregation(aggregationBuilder);
      retriever.setSize(0);
      retriever.executeWithRetry(false);
      ParsedComposite composite = (ParsedComposite) retriever.getAggregations().get("ROLLBACK_OBJECTS");
      totalHits += composite.getBuckets().size();
      afterKey = composite.afterKey();
      // A null after key means the last page was reached, so the loop stops before the partition
      // limit.
      if (afterKey == null) {
        break;
      }
    }
    return totalHits;
  }

  /**
   * Estimates distinct values of aggregationField under the query and turns that into a number of
   * 10000-item pages, returned as APPROX_ITEMS_COUNT and PARTITIONS_COUNT.
   */
  private static JSONObject getPartitionsCount(String indexName, String aggregationField,
      BoolQueryBuilder finalQuery) throws Exception {
    JSONObject partitionsInfo = new JSONObject();
    ESRetriever retriever = new ESRetriever(indexName);
    retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
    retriever.setQuery(finalQuery);
    retriever.setSize(0);
    retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", aggregationField));
    retriever.executeWithRetry();
    Aggregations aggregations = retriever.getAggregations();
    // Cardinality is approximate, so it is padded by half plus one. For example, 12000 gives
    // ceil(18000) + 1 = 18001 items.
    long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
    // 18001 items divide into ceil(1.8001) = 2 pages of 10000.
    int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
    // A minimum of one partition guarantees the caller's loop requests at least one page.
    if (numberOfPartitions == 0) {
      numberOfPartitions = 1;
    }
    partitionsInfo.put("APPROX_ITEMS_COUNT", approximateItems);
    partitionsInfo.put("PARTITIONS_COUNT", numberOfPartitions);
    return partitionsInfo;
  }
}
