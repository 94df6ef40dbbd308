/*
 * Answers restore-screen requests for Azure objects. Each public method reads a JSON request and
 * hands the work to AzureDataRetriever, RollbackServer or AzureRestoreUtil, then returns JSON. The
 * three list views share one paging pattern. They build a SearchFilter, attach the client's cursor
 * as afterKey, fetch a page, and rename the returned cursors so the client can send them back
 * unchanged whichever way it pages. The snapshot and changes views check the backup's live status
 * first. addAzureModuleEntry is separate: it creates the tenant configuration for an account and,
 * only on creation, registers the new tenant with collection, backup settings and the current-data
 * cache.
 */
package com.calvodex.rmp.azure.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.esarchive.BackupArchive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureRestoreServer {
    /**
     * Returns the JSON text of one page of snapshot items, or null if anything in parsing, the
     * status lookup or retrieval throws.
     */
    public static String getSnapshotViewData(JSONObject jsonObj) {
        try {
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(jsonObj);
            int backupStatus = BackupArchive.getBackupLiveStatus(jsonObj.getLong("OPERATION_ID"), true);
            // Three statuses stop the request here: Archived, Archived_And_ReadOnly and ReadOnly.
            // For any of them the caller gets only {"ARCHIVED":true} and no items or cursors.
            if (backupStatus == ArchiveConstants.FullbackupStatus.Archived.getId() || backupStatus == ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId() || backupStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) {
                JSONObject res = new JSONObject();
                res.put("ARCHIVED", true);
                return res.toString();
            }
            // The page cursor is read from AFTER_KEY2 for forward paging and AFTER_KEY1 for
            // reverse paging. If the chosen key is absent, no cursor is applied and the first
            // page is read.
            JSONObject cursorJson = jsonObj.optJSONObject(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2");
            JSONObject afterKeyJson = cursorJson != null ? cursorJson.optJSONObject("map") : null;
            if (afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
                // Only the BY_OBJECT_ID entry of the client's cursor map is passed on; any other
                // entries in it are dropped.
                Map afterKey = new HashMap();
                afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
                searchFilter.afterKey = afterKey;
            }
            JSONObject granularRestoreItems = AzureDataRetriever.getSnapshotViewData(searchFilter);
            // When paging in reverse, the retriever's two cursors are swapped. For example, if
            // reverse is true and the retriever returns AFTER_KEY1=A and AFTER_KEY2=B, the
            // response carries AFTER_KEY1=B and AFTER_KEY2=A. This matches how the request side
            // picks AFTER_KEY1 for reverse and AFTER_KEY2 for forward. Both values are read before
            // either put, so the second read is not overwritten by the first write.
            JSONObject afterKey1 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY2" : "AFTER_KEY1"));
            JSONObject afterKey2 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2"));
            granularRestoreItems.put("AFTER_KEY1", afterKey1);
            granularRestoreItems.put("AFTER_KEY2", afterKey2);
            return granularRestoreItems.toString();
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getSnapshotViewData() " + LogWriter.getStackTrace(e));
        }
        // Reached only after an exception, so callers must treat null as failure.
        return null;
    }

    /**
     * Follows the same archive check, cursor handling and cursor swap as the snapshot view, but
     * pages through the changes view instead. It also returns null on any failure.
     */
    public static String getChangesViewData(JSONObject jsonObj) throws JSONException {
        try {
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(jsonObj);
            int backupStatus = BackupArchive.getBackupLiveStatus(jsonObj.getLong("OPERATION_ID"), true);
            if (backupStatus == ArchiveConstants.FullbackupStatus.Archived.getId() || backupStatus == ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId() || backupStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) {
                JSONObject res = new JSONObject();
                res.put("ARCHIVED", true);
                return res.toString();
            }
            JSONObject cursorJson = jsonObj.optJSONObject(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2");
            JSONObject afterKeyJson = cursorJson != null ? cursorJson.optJSONObject("map") : null;
            if (afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
                Map afterKey = new HashMap();
                afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
                searchFilter.afterKey = afterKey;
            }
            JSONObject granularRestoreItems = AzureDataRetriever.getChangesViewData(searchFilter);
            JSONObject afterKey1 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY2" : "AFTER_KEY1"));
            JSONObject afterKey2 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2"));
            granularRestoreItems.put("AFTER_KEY1", afterKey1);
            granularRestoreItems.put("AFTER_KEY2", afterKey2);
            return granularRestoreItems.toString();
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getChangesViewData() " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Unlike the other two views, this does no archive-status check. The filter's itemsFilter and
     * totalCount are filled only when the request sets GET_RESTORED_OBJECTS to true.
     */
    public static String getRestoredObjects(JSONObject jsonObj) throws JSONException {
        try {
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(jsonObj);
            JSONObject cursorJson = jsonObj.optJSONObject(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2");
            JSONObject afterKeyJson = cursorJson != null ? cursorJson.optJSONObject("map") : null;
            if (afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
                Map afterKey = new HashMap();
                afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
                searchFilter.afterKey = afterKey;
            }
            JSONObject granularRestoreItems = AzureDataRetriever.getRestoredData(searchFilter);
            JSONObject afterKey1 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY2" : "AFTER_KEY1"));
            JSONObject afterKey2 = JSONObjectUtil.toJsonObject(granularRestoreItems.get(searchFilter.reverseSearch ? "AFTER_KEY1" : "AFTER_KEY2"));
            granularRestoreItems.put("AFTER_KEY1", afterKey1);
            granularRestoreItems.put("AFTER_KEY2", afterKey2);
            return granularRestoreItems.toString();
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getRestoredObjects() " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Builds a side-by-side view of one object: BACKUP_VALUES, CURRENT_VALUES and IS_DELETED. If
     * any step throws, the result keeps only what was put before the failure, possibly nothing.
     */
    public static JSONObject getObjectDataByBackupId(Long tenantId, Long objectId, Long backupId, int restoretype) {
        JSONObject result = new JSONObject();
        try {
            JSONObject currentValues;
            boolean isDeleted = false;
            JSONObject backupValues;
            // Rollback data comes from RollbackServer, which also reports whether the object was
            // deleted. Every other restore type reads the backup entity, and IS_DELETED stays
            // false for them.
            if (AzureConstants.RestoreType.parse(restoretype) == AzureConstants.RestoreType.ROLLBACK) {
                JSONObject objects = RollbackServer.getRollbackChangesByObject(backupId, objectId, null, null, true, null);
                backupValues = objects.getJSONObject("BACKUP_DATA");
                isDeleted = objects.getBoolean("IS_DELETED");
            } else {
                backupValues = AzureDataRetriever.getBackupEntity(tenantId, backupId, objectId, AzureConstants.RestoreType.parse(restoretype)).getJSONObject("BACKUP_DATA");
            }
            // Current values are looked up only for the attribute ids present in the backup data,
            // so both halves of the result share the same keys.
            currentValues = getBackedUpObjectCurrentInfo(tenantId, objectId, backupValues);
            result.put("BACKUP_VALUES", backupValues);
            result.put("CURRENT_VALUES", currentValues);
            result.put("IS_DELETED", isDeleted);
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getObjectDataByBackupId()  " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Maps each attribute id in backupValues to the object's current value. That value is taken
     * from the aggregated change data under the id prefixed with "b": attribute "12" is read from
     * key "b12". If no such key exists, null is put, and org.json's put with null leaves the
     * attribute out.
     */
    public static JSONObject getBackedUpObjectCurrentInfo(Long tenantId, Long objectId, JSONObject backupValues) {
        JSONObject currentValues = new JSONObject();
        try {
            ObjCurrentInfoRecord objCurrentInfoRecord = AzureBackupUtil.getBackedUpObjectCurrentInfo(tenantId, objectId);
            JSONObject changeData = objCurrentInfoRecord.getAggregatedChangeData();
            Iterator iterator = backupValues.keys();
            while (iterator.hasNext()) {
                String attrId = iterator.next().toString();
                Object attrVal = changeData.opt("b" + attrId);
                currentValues.put(attrId, attrVal != null ? attrVal.toString() : attrVal);
                AzureAttribute azureAttribute = AttributeManager.getById(Integer.parseInt(attrId));
                // For relational attributes, the scalar value is replaced by a count of current
                // related objects. With three entries in CURRENT_DATA the value becomes "3
                // objects".
                if (azureAttribute.isRelational()) {
                    JSONObject currentRelationalData = AzureRestoreUtil.getCurrentRelationData(tenantId, objectId, azureAttribute);
                    JSONArray currentDataArray = currentRelationalData.getJSONArray("CURRENT_DATA");
                    currentValues.put(attrId, currentDataArray.length() + " objects");
                }
            }
        } catch (Exception e) {
            // An exception ends the loop early, so the returned object holds only the attributes
            // handled before the failure.
            LogWriter.azure.severe("AzureRestoreServer.getBackedUpObjectCurrentInfo()  " + LogWriter.getStackTrace(e));
        }
        return currentValues;
    }

    /**
     * Returns the current related objects for one attribute of one object as JSON text. On failure
     * it returns "{}", not null.
     */
    public static String getCurrentRelationalAttrData(JSONObject jsonObj) throws JSONException {
        JSONObject result = new JSONObject();
        try {
            Long tenantId = jsonObj.getLong("TENANT_ID");
            Long objectId = jsonObj.getLong("OBJECT_ID");
            AzureAttribute azureAttribute = AttributeManager.getById(jsonObj.getInt("ATTR_ID"));
            result = AzureRestoreUtil.getCurrentRelationData(tenantId, objectId, azureAttribute);
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getCurrentRelationalAttrData() " + LogWriter.getStackTrace(e));
        }
        return result.toString();
    }

    public static String getBackupRelationalAttrData(JSONObject jsonObj) throws JSONException {
        JSONObject result = new JSONObject();
        try {
            Long tenantId = jsonObj.getLong("TENANT_ID");
            Long backupId = jsonObj.getLong("BACKUP_ID");
            Long objectId = jsonObj.getLong("OBJECT_ID");

            int type = jsonObj.getInt("TYPE");
            int restoreType = jsonObj.getInt("RESTORE_TYPE");
            // TYPE 0 reads its cursor from ADDED_AFTER_KEY and TYPE 1 from REMOVED_AFTER_KEY. Any
            // other value reads ALL_AFTER_KEY. Unlike the list views, the cursor object is read
            // directly, not from a nested "map".
            String key = type == 0 ? "ADDED_AFTER_KEY" : (type == 1 ? "REMOVED_AFTER_KEY" : "ALL_AFTER_KEY");
            JSONObject afterKeyJson = jsonObj.has(key) ? jsonObj.getJSONObject(key) : null;
            Map afterKey = null;
            if (afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
                afterKey = new HashMap();
                afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
            }
            AzureAttribute azureAttribute = AttributeManager.getById(jsonObj.getInt("ATTR_ID"));
            // Only TYPE 2 goes to the all-relations query, which takes no type or count flag. Any
            // other TYPE goes to getRelationsBackupData with that type and IS_COUNT_NEEDED.
            result.put("BACKUP_DATA", type != 2 ? AzureDataRetriever.getRelationsBackupData(tenantId, backupId, objectId, azureAttribute, afterKey, type, jsonObj.getBoolean("IS_COUNT_NEEDED"), AzureConstants.RestoreType.parse(restoreType)) : AzureDataRetriever.getAllRelationsBackupData(tenantId, backupId, objectId, azureAttribute, afterKey, AzureConstants.RestoreType.parse(restoreType)));
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreServer.getBackupRelationalAttrData() " + LogWriter.getStackTrace(e));
        }
        return result.toString();
    }

    /**
     * Returns the new tenant id. It returns -1 when the account already has a configuration row or
     * when a DataAccessException occurs, so a repeated call for the same account changes nothing.
     */
    public static long addAzureModuleEntry(long o365AccountId) {
        Long azureTenantId = -1L;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            // Every follow-up step runs only when no row matches the account, so an existing
            // tenant is never re-registered or given default settings again.
            if (obj.isEmpty()) {
                DataObject dObj = new WritableDataObject();
                Row row = new Row("AzureTenantConfiguration");
                row.set("O365_ACCOUNT_ID", o365AccountId);
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
                // The tenant id is read back from the same row after the add, not from the query
                // result.
                azureTenantId = Long.parseLong(row.get("TENANT_ID").toString());
                AzureAccountManager.getCollectionManager().registerAzureTenant(azureTenantId);
                BackupSettingsUtil.saveDefaultBackupSettings(azureTenantId);
                ObjCurrentDataCache.addTenant(azureTenantId);
            }
        } catch (DataAccessException e) {
            LogWriter.azure.severe("AzureRestoreServer.addAzureModuleEntry() " + LogWriter.getStackTrace(e));
        }
        return azureTenantId;
    }
}
