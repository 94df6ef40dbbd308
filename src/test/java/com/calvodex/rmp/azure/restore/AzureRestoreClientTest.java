/*
 * Tests the AzureRestoreClient.do actions that list operations and backup points, show snapshot,
 * change and version views, analyse rollbacks, and list deleted and restored objects. Each test
 * adds its own tenant and writes the data the workers would produce: operation rows through
 * AzureBackupUtil, and object versions and restore lines indexed into Elasticsearch, which are
 * then refreshed so searches can see them. Per-tenant indexes are deleted first, because a new
 * tenant can reuse an earlier run's id. Restore starts are checked against the licence, and
 * RestoreWorker is run directly to cover a restore stopped before it starts.
 */
package com.calvodex.rmp.azure.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationStatus;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RESTORE_HISTORY;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AzureRestoreClientTest {

    static JSONObject call(String method, JSONObject req) throws Exception {
        // The action name goes into the query string and the request travels as the form field
        // "req" of an admin session. The answer body is parsed as a JSON object.
        String body = ProgramUnderTest.admin().post("/AzureRestoreClient.do?methodToCall=" + method, "req", req.toString()).body();
        return new JSONObject(body);
    }

    /** An operation recorded and ended as the backup and restore workers do. */
    static long operation(long tenantId, AzureOperationType type, AzureOperationStatus status, long objects, String details) throws Exception {
        Date start = new Date();
        // Records the operation as started. updateOperationInfo below then sets its final object
        // count, details and status, which the listing actions read.
        long id = AzureBackupUtil.populateOperation(tenantId, start, type, details, "admin");
        // Only backup types are linked to a full backup, namely whatever getLatestFullBackupId
        // returns at that moment. Restore and rollback operations get no such link.
        if (type != AzureOperationType.RESTORE && type != AzureOperationType.ROLLBACK) {
            AzureBackupUtil.populateFullBackupInfo(tenantId, id, AzureBackupUtil.getLatestFullBackupId(tenantId), type);
        }
        AzureBackupUtil.updateOperationInfo(id, start, objects, details, status, "");
        return id;
    }

    @Test
    void operationsAndBackupPointsListTheTenantsFinishedBackups() throws Exception {
        long tenantId = AzureTestData.addTenant("browse.onmicrosoft.com").getLong("TENANT_ID");
        // Ids grow in creation order, which the ascending listing below depends on.
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 10, "[]");
        long incremental = operation(tenantId, AzureOperationType.INCREMENTAL_BACKUP, AzureOperationStatus.COMPLETED, 3, "[]");
        long failed = operation(tenantId, AzureOperationType.INCREMENTAL_BACKUP, AzureOperationStatus.FAILED, 1, "[]");
        long restore = operation(tenantId, AzureOperationType.RESTORE, AzureOperationStatus.COMPLETED, 1, "[]");

        // OPERATION_TYPE INIT_BACKUP with ONLY_SUCCESS true asks for the finished backups. That
        // gives 2: the failed incremental is left out by ONLY_SUCCESS and the restore by type.
        // IS_ASCENDING puts the full backup first.
        JSONObject page = new JSONObject().put("ACCOUNT_ID", tenantId).put("PAGE_NO", 0).put("IS_ASCENDING", true)
                .put("OPERATION_TYPE", AzureOperationType.INIT_BACKUP.ordinal()).put("PAGE_LIMIT", 10).put("ONLY_SUCCESS", true)
                .put("FROM_DASHBOARD", false).put("SHOULD_CONTAIN_OBJECTS", true).put("IS_COUNT_NEEDED", true);
        JSONObject backups = call("getOperations", page);
        assertEquals(2, backups.getInt("TOTAL_OPERATIONS_COUNT"));
        JSONArray list = backups.getJSONArray("BACKUP_OPERATIONS");
        assertEquals(full, list.getJSONObject(0).getLong("OPERATION_ID"));
        assertEquals(incremental, list.getJSONObject(1).getLong("OPERATION_ID"));

        // page.put changes the same object, so every later call carries the changes made before
        // it.
        JSONArray restores = call("getOperations", page.put("OPERATION_TYPE", AzureOperationType.RESTORE.ordinal())).getJSONArray("BACKUP_OPERATIONS");
        assertEquals(1, restores.length());
        assertEquals(restore, restores.getJSONObject(0).getLong("OPERATION_ID"));
        // Type -1 with ONLY_SUCCESS false counts all four operations: full, incremental, failed
        // incremental and restore.
        assertEquals(4, call("getOperationsCount", page.put("OPERATION_TYPE", -1).put("ONLY_SUCCESS", false)).getInt("TOTAL_OPERATIONS_COUNT"),
                "every type, the failed incremental backup too");

        JSONArray points = call("getBackupList", new JSONObject().put("ACCOUNT_ID", tenantId)).getJSONArray("BACKUP_OPERATIONS");
        assertEquals(2, points.length(), "the failed backup is no restore point");

        // the backup-point slider keeps a failed backup that captured objects, and finds its neighbours
        JSONObject point = call("getLatestBackupOperation", new JSONObject().put("TENANT_ID", tenantId).put("initial", true).put("backupOperationId", -1));
        assertFalse(point.getBoolean("NO_VALUE"));
        assertEquals(failed, point.getLong("BACKUP_OPERATION_ID"));
        assertEquals(incremental, point.getLong("PREV_BACKUP_OPERATION_ID"));
        assertFalse(point.has("NEXT_BACKUP_OPERATION_ID"));
        // Asking for the incremental backup gives its neighbours. PREV_BACKUP_OBJECT_COUNT is 10,
        // the object count the full backup was given above.
        JSONObject middle = call("getLatestBackupOperation", new JSONObject().put("TENANT_ID", tenantId).put("initial", true).put("backupOperationId", incremental));
        assertEquals(incremental, middle.getLong("BACKUP_OPERATION_ID"));
        assertEquals(failed, middle.getLong("NEXT_BACKUP_OPERATION_ID"));
        assertEquals(full, middle.getLong("PREV_BACKUP_OPERATION_ID"));
        assertEquals(10, middle.getLong("PREV_BACKUP_OBJECT_COUNT"));
    }

    /** One object version as the backup worker indexes it into the tenant's index of its full backup. */
    static void version(ESIndexer indexer, long tenantId, long fullBackupId, long backupId, long objectId, String name,
            AzureConstants.ChangeType change, Integer... attributes) {
        // Versions with no stored attribute values get an empty JSON object as their BACKUP_DATA.
        version(indexer, tenantId, fullBackupId, backupId, objectId, name, change, "{}", attributes);
    }

    static void version(ESIndexer indexer, long tenantId, long fullBackupId, long backupId, long objectId, String name,
            AzureConstants.ChangeType change, String backupData, Integer... attributes) {
        // OBJECT_GUID is derived as "guid-" plus the id, and every version is indexed as a user
        // object.
        Map<String, Object> source = new HashMap<>();
        source.put("OBJECT_ID", objectId);
        source.put("OBJECT_GUID", "guid-" + objectId);
        source.put("OBJECT_NAME", name);
        source.put("OBJECT_TYPE", AzureConstants.AzureObjectType.USER.ordinal());
        source.put("CHANGE_TYPE", change.getId());
        source.put("BACKUP_ID", backupId);
        source.put("BACKUP_DATA", backupData);
        source.put("ATTR_LIST", Arrays.asList(attributes));
        // A version counts as a full-backup version only when its backupId equals the full
        // backup's id.
        source.put("IS_FULL_BACKUP", backupId == fullBackupId);
        // Each full backup has its own index for the tenant. This is the name that refreshIndex is
        // given after indexing.
        indexer.indexDocument(new ESIndexer.Document(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, fullBackupId), "_doc").setSource(source));
    }

    static JSONObject snapshot(long tenantId, long operationId) throws Exception {
        return view("getSnapshotViewObjects", tenantId, operationId);
    }

    static JSONObject view(String method, long tenantId, long operationId) throws Exception {
        // Asks for page 1 of 10 with no name, change-type or object-type filter (-1). AFTER_KEY2
        // carries an empty map as the cursor, whereas the first-page test sends none.
        return call(method, new JSONObject().put("TENANT", tenantId).put("PAGE", 1).put("PAGE_SIZE", 10)
                .put("REVERSE_SEARCH", false).put("IS_COUNT_NEEDED", false).put("OPERATION_ID", operationId)
                .put("GET_RESTORED_OBJECTS", false).put("OBJECT_NAME", "").put("CHANGE_TYPE", -1).put("OBJECT_TYPE", -1)
                .put("AFTER_KEY2", new JSONObject().put("map", new JSONObject())));
    }

    @Test
    void theSnapshotAndVersionsOfABackupComeFromItsStoredVersions() throws Exception {
        long tenantId = AzureTestData.addTenant("snapshot.onmicrosoft.com").getLong("TENANT_ID");
        ESIndexer.deleteIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId)); // left by an earlier run's tenant of that id
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 2, "[]");
        long incremental = operation(tenantId, AzureOperationType.INCREMENTAL_BACKUP, AzureOperationStatus.COMPLETED, 1, "[]");
        // the stored versions, put in Elasticsearch by the test as the backup worker writes them
        ESIndexer indexer = new ESIndexer("AzureRestoreClientTest");
        // Alice has a full-backup version with attributes 1 and 2 and an incremental version with
        // attribute 3. Bob has only his full-backup version.
        version(indexer, tenantId, full, full, 1, "Alice", AzureConstants.ChangeType.CREATED, 1, 2);
        version(indexer, tenantId, full, full, 2, "Bob", AzureConstants.ChangeType.CREATED, 1);
        version(indexer, tenantId, full, incremental, 1, "Alice", AzureConstants.ChangeType.UPDATED, 3);
        indexer.waitForCompletion();
        ESIndexer.refreshIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, full));

        // At the incremental point both objects are listed. Alice comes first with 2 backups and
        // UPDATED as her latest change.
        JSONArray latest = snapshot(tenantId, incremental).getJSONArray("OBJECTS");
        assertEquals(2, latest.length());
        assertEquals("Alice", latest.getJSONObject(0).getString("OBJECT_NAME"));
        assertEquals(2, latest.getJSONObject(0).getInt("TOTAL_BACKUPS_COUNT"));
        assertEquals(AzureConstants.ChangeType.UPDATED.getId(), latest.getJSONObject(0).getInt("CHANGE_TYPE"));
        // At the full backup only Alice's first version counts, so she has 1 backup and CREATED as
        // her change.
        JSONArray atFull = snapshot(tenantId, full).getJSONArray("OBJECTS");
        assertEquals(1, atFull.getJSONObject(0).getInt("TOTAL_BACKUPS_COUNT"));
        assertEquals(AzureConstants.ChangeType.CREATED.getId(), atFull.getJSONObject(0).getInt("CHANGE_TYPE"));

        // Only documents from the incremental backup make up the change view, so Bob, who has
        // none, is left out.
        JSONArray changed = view("getChangesViewObjects", tenantId, incremental).getJSONArray("OBJECTS");
        assertEquals(1, changed.length(), "only Alice changed in the incremental backup");
        assertEquals(1, changed.getJSONObject(0).getLong("CHANGES"));

        // Alice's two versions come newest first, so the incremental one is at index 0.
        // TOTAL_ATTRS_COUNT is 3, the union of {1, 2} and {3}.
        JSONObject versions = call("getVersionsData", new JSONObject().put("TENANT_ID", tenantId).put("OBJECT_ID", 1).put("OPERATION_ID", incremental));
        assertEquals(2, versions.getJSONArray("VERSIONS").length());
        assertEquals(incremental, versions.getJSONArray("VERSIONS").getJSONObject(0).getLong("BACKUP_ID"));
        assertEquals(3, versions.getInt("TOTAL_ATTRS_COUNT"));
    }

    @Test
    void theFirstPageOfTheSnapshotIsReadWithoutACursor() throws Exception {
        long tenantId = AzureTestData.addTenant("firstpage.onmicrosoft.com").getLong("TENANT_ID");
        ESIndexer.deleteIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 1, "[]");
        ESIndexer indexer = new ESIndexer("AzureRestoreClientTest");
        version(indexer, tenantId, full, full, 1, "Alice", AzureConstants.ChangeType.CREATED, 1);
        indexer.waitForCompletion();
        ESIndexer.refreshIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, full));

        // The same request as view() but without AFTER_KEY2, so the snapshot must handle a missing
        // cursor on its first page.
        JSONObject firstPage = new JSONObject().put("TENANT", tenantId).put("PAGE", 1).put("PAGE_SIZE", 10).put("REVERSE_SEARCH", false)
                .put("IS_COUNT_NEEDED", false).put("OPERATION_ID", full).put("GET_RESTORED_OBJECTS", false).put("OBJECT_NAME", "")
                .put("CHANGE_TYPE", -1).put("OBJECT_TYPE", -1);
        JSONArray objects = call("getSnapshotViewObjects", firstPage).getJSONArray("OBJECTS");
        assertEquals(1, objects.length());
        assertEquals("Alice", objects.getJSONObject(0).getString("OBJECT_NAME"));
    }

    @Test
    void rollbackAnalysisListsAndCountsTheChangesAfterTheRollbackPoint() throws Exception {
        long tenantId = AzureTestData.addTenant("analysis.onmicrosoft.com").getLong("TENANT_ID");
        ESIndexer.deleteIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
        // The rollback below goes back to the full backup, so both incremental backups after it
        // hold the changes to analyse.
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 2, "[]");
        long first = operation(tenantId, AzureOperationType.INCREMENTAL_BACKUP, AzureOperationStatus.COMPLETED, 1, "[]");
        long second = operation(tenantId, AzureOperationType.INCREMENTAL_BACKUP, AzureOperationStatus.COMPLETED, 2, "[]");
        ESIndexer indexer = new ESIndexer("AzureRestoreClientTest");
        version(indexer, tenantId, full, full, 1, "Alice", AzureConstants.ChangeType.CREATED, 1, 2);
        version(indexer, tenantId, full, full, 2, "Bob", AzureConstants.ChangeType.CREATED, 1);
        // BACKUP_DATA pairs "o" and "b" keys per attribute id. The "o3" value "Sales" is what
        // getObjectDataByBackupId later reports for attribute 3.
        version(indexer, tenantId, full, first, 1, "Alice", AzureConstants.ChangeType.UPDATED, "{\"o3\":\"Sales\",\"b3\":\"Support\"}", 3);
        version(indexer, tenantId, full, second, 1, "Alice", AzureConstants.ChangeType.UPDATED, "{\"o4\":\"Paris\",\"b4\":\"Rome\"}", 4);
        // In the second backup Bob is deleted and Carol is created, so three objects changed after
        // the full backup.
        version(indexer, tenantId, full, second, 2, "Bob", AzureConstants.ChangeType.DELETED, 1);
        version(indexer, tenantId, full, second, 3, "Carol", AzureConstants.ChangeType.CREATED, 1, 2);
        indexer.waitForCompletion();
        ESIndexer.refreshIndex(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, full));

        // a rollback to the full backup whose current-state backup has finished, as identifyChanges leaves it
        JSONObject users = new JSONObject().put("NAME", "").put("NSO", 0).put("OBJECT_TYPE", new JSONArray().put(AzureConstants.AzureObjectType.USER.ordinal()));
        // ROLLBACK_POINT_ID and BACKUP_ID_HIGH bound the changes analysed, from after the full
        // backup up to the second incremental one. FILTER keeps users with an empty NAME and NSO
        // 0.
        String details = new JSONObject().put("ROLLBACK_POINT_ID", full).put("BACKUP_ID_HIGH", second).put("ROLLBACK_POINT_TIME", "-").put("FILTER", users).toString();
        long rollback = operation(tenantId, AzureOperationType.ROLLBACK, AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK, 3, details);

        JSONObject changes = call("getRollbackChanges", new JSONObject().put("OPERATION_ID", rollback).put("REVERSE_SEARCH", false).put("IS_COUNT_NEEDED", true));
        // 3 objects changed: Alice, Bob and Carol. Alice's ATTRIBUTES_COUNT of 2 covers attributes
        // 3 and 4, and her BACKUP_ID is the first incremental.
        assertEquals(3, changes.getLong("TOTAL_ITEMS_COUNT"));
        JSONArray objects = changes.getJSONArray("OBJECTS");
        assertEquals(3, objects.length());
        assertEquals("Alice", objects.getJSONObject(0).getString("OBJECT_NAME"));
        assertEquals(2, objects.getJSONObject(0).getInt("ATTRIBUTES_COUNT"), "the attributes changed since the rollback point");
        assertEquals(first, objects.getJSONObject(0).getLong("BACKUP_ID"), "the first change after the rollback point");

        // Alice's values at the rollback point: the old value of each attribute's first change after it
        JSONObject alice = call("getObjectDataByBackupId", new JSONObject().put("TENANT", tenantId).put("OBJECT_ID", 1)
                .put("OPERATION_ID", rollback).put("TYPE", AzureConstants.RestoreType.ROLLBACK.ordinal()));
        // Attribute 3 takes "Sales" from the first incremental and attribute 4 takes "Paris" from
        // the second. Each is the "o" value of that attribute's first change after the point.
        assertEquals("Sales", alice.getJSONObject("BACKUP_VALUES").getString("3"));
        assertEquals("Paris", alice.getJSONObject("BACKUP_VALUES").getString("4"));

        JSONObject chart = call("getRollbackChartData", new JSONObject().put("OPERATION_ID", rollback));
        // Of the 3 changes, exactly one is a DELETED (Bob), and the chart counts it under that
        // change type's id.
        assertEquals(3, chart.getInt("TOTAL_COUNT"));
        assertEquals(1, chart.getJSONObject("CHANGE_TYPE_COUNT").getInt(String.valueOf(AzureConstants.ChangeType.DELETED.getId())));

        // users is copied through toString, so the first rollback's filter object stays as it was.
        // NAME "car" with NSO 1 leaves only Carol, object 3.
        String startsWithCar = new JSONObject(details).put("FILTER", new JSONObject(users.toString()).put("NAME", "car").put("NSO", 1)).toString();
        long narrowed = operation(tenantId, AzureOperationType.ROLLBACK, AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK, 1, startsWithCar);
        JSONArray carol = call("getRollbackChanges", new JSONObject().put("OPERATION_ID", narrowed).put("REVERSE_SEARCH", false).put("IS_COUNT_NEEDED", false)).getJSONArray("OBJECTS");
        assertEquals(1, carol.length());
        assertEquals(3, carol.getJSONObject(0).getLong("OBJECT_ID"));
    }

    @Test
    void identifyingChangesStartsARollbackWithItsFilterAndACurrentStateBackup() throws Exception {
        long tenantId = AzureTestData.addTenant("identify.onmicrosoft.com").getLong("TENANT_ID");
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 2, "[]");
        // The filter fields are sent at the top level, and the stored details keep them under
        // FILTER next to ROLLBACK_POINT_ID.
        long rollback = call("identifyChanges", new JSONObject().put("TENANT_ID", tenantId).put("ROLLBACK_POINT_ID", full).put("NAME", "a")
                .put("NSO", 1).put("OBJECT_TYPE", new JSONArray().put(1)).put("TO", "2026-12-01 10:00").put("INITIATOR", "admin")).getLong("OPERATION_ID");
        JSONObject details = new JSONObject((String) AzureTestData.value("select operation_details from azureoperations where operation_id = ?", rollback));
        assertEquals(full, details.getLong("ROLLBACK_POINT_ID"));
        assertEquals("a", details.getJSONObject("FILTER").getString("NAME"));

        // the backup of the current state asks Microsoft Graph (fixed address, unreachable here) and keeps retrying meanwhile
        Object status = null;
        // Polls at most 50 times, 100 ms apart, which is about five seconds. Comparing
        // Integer.valueOf(...).equals(status) also works on the first pass, while status is still
        // null.
        for (int i = 0; i < 50 && !Integer.valueOf(AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal()).equals(status); i++) {
            Thread.sleep(100);
            status = AzureTestData.value("select status from azureoperations where operation_id = ?", rollback);
        }
        assertEquals(AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(), status);
        // The rollback that is still backing up the current state counts as active for its own
        // operation id.
        assertEquals(1, call("getActiveRollbacksCount", new JSONObject().put("TENANT_ID", tenantId).put("OPERATION_ID", rollback)).getInt("count"));
    }

    @Test
    void deletedObjectsAreListedWithTheDaysLeftToRestoreThem() throws Exception {
        long tenantId = AzureTestData.addTenant("deleted.onmicrosoft.com").getLong("TENANT_ID");
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 2, "[]");
        // the tenant's current-data table as the backup worker creates it, and its rows (by SQL)
        DBUtil.createTableCopy("AzureObjCurrentData", "_" + tenantId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // in the time zone of the admin, who reads them (the server's)
        format.setTimeZone(TimeZone.getTimeZone(PersonalizeSettingsConfiguration.DEFAULT_TIME_ZONE));
        // Subtracting 12 * 24 + 2 = 290 hours gives twelve days and two hours ago. The extra two
        // hours keep the age past twelve full days, and the answer expected below is "18 days".
        String twelveDaysAgo = format.format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12 * 24 + 2)));
        String insert = "insert into azureobjcurrentdata_" + tenantId + " (backup_id, change_type, deleted_time, object_guid, object_name, object_type) values (?, ?, ?, ?, ?, ?)";
        AzureTestData.update(insert, full, AzureConstants.ChangeType.DELETED.getId(), twelveDaysAgo, "guid-1", "Dave", AzureConstants.AzureObjectType.USER.ordinal());
        // Erin is CREATED with "-" as her deleted time, so she must not be listed, which leaves a
        // count of 1.
        AzureTestData.update(insert, full, AzureConstants.ChangeType.CREATED.getId(), "-", "guid-2", "Erin", AzureConstants.AzureObjectType.USER.ordinal());

        JSONObject answer = call("getDeletedObjectsData", new JSONObject().put("TENANT", tenantId).put("PAGE", 0).put("IS_COUNT_NEEDED", true));
        assertEquals(1, answer.getInt("TOTAL_ITEMS_COUNT"));
        JSONArray deleted = answer.getJSONArray("OBJECTS");
        assertEquals(1, deleted.length());
        assertEquals("Dave", deleted.getJSONObject(0).getString("OBJECT_NAME"));
        // Twelve days after the deletion, the day count expected in DELETED_TIME is 18.
        assertEquals("18 days", deleted.getJSONObject(0).getString("DELETED_TIME"));
    }

    /** One object's line in the tenant's restore history, as the restore worker indexes it. */
    static void restored(ESIndexer indexer, long tenantId, long operationId, long objectId, String name, AzureOperationStatus status,
            String error, Map<String, Object> attribute) {
        Map<String, Object> source = new HashMap<>();
        source.put("OPERATION_ID", operationId);
        source.put("OBJECT_ID", objectId);
        source.put("OBJECT_NAME", name);
        source.put("OBJECT_TYPE", AzureConstants.AzureObjectType.USER.ordinal());
        source.put("RESTORE_STATUS", status.ordinal());
        source.put("ERROR_MSG", error);
        // Arrays.asList on the single map gives a one-element list of restored attributes.
        source.put("RESTORED_ATTRIBUTES", Arrays.asList(attribute));
        // Unlike backup versions, restore history has one index for the whole tenant.
        indexer.indexDocument(new ESIndexer.Document(AZURE_RESTORE_HISTORY.getIndexName(tenantId), "_doc").setSource(source));
    }

    @Test
    void restoredObjectsAndTheirAttributesComeFromTheRestoreHistory() throws Exception {
        long tenantId = AzureTestData.addTenant("history.onmicrosoft.com").getLong("TENANT_ID");
        ESIndexer.deleteIndex(AZURE_RESTORE_HISTORY.getIndexName(tenantId));
        // The operation is COMPLETED_WITH_WARNINGS, while the two lines below carry each object's
        // own status.
        long restore = operation(tenantId, AzureOperationType.RESTORE, AzureOperationStatus.COMPLETED_WITH_WARNINGS, 2, "[]");
        Map<String, Object> department = new HashMap<>();
        department.put("DISPLAY_NAME", "Department");
        department.put("BEFORE_RESTORE_VALUE", "Support");
        department.put("AFTER_RESTORE_VALUE", "Sales");
        ESIndexer indexer = new ESIndexer("AzureRestoreClientTest");
        restored(indexer, tenantId, restore, 1, "Alice", AzureOperationStatus.COMPLETED, "", department);
        restored(indexer, tenantId, restore, 2, "Bob", AzureOperationStatus.FAILED, "Insufficient privileges", department);
        indexer.waitForCompletion();
        ESIndexer.refreshIndex(AZURE_RESTORE_HISTORY.getIndexName(tenantId));

        // An empty ITEMS_FILTER asks for every restore status, so both Alice and Bob are returned.
        JSONObject filter = new JSONObject().put("TENANT", tenantId).put("PAGE", 0).put("PAGE_SIZE", 10).put("REVERSE_SEARCH", false)
                .put("IS_COUNT_NEEDED", true).put("OPERATION_ID", restore).put("GET_RESTORED_OBJECTS", true)
                .put("ITEMS_FILTER", new JSONArray()).put("TOTAL_ITEMS_COUNT", 0).put("AFTER_KEY2", new JSONObject().put("map", new JSONObject()));
        JSONObject all = call("getRestoredObjects", filter);
        assertEquals(2, all.getLong("TOTAL_ITEMS_COUNT"));
        assertEquals(2, all.getJSONArray("OBJECTS").length());
        // filter.put changes the shared request. With the FAILED status in ITEMS_FILTER only Bob
        // is left, together with his error message.
        JSONArray failed = call("getRestoredObjects", filter.put("ITEMS_FILTER", new JSONArray().put(AzureOperationStatus.FAILED.ordinal()))).getJSONArray("OBJECTS");
        assertEquals(1, failed.length());
        assertEquals("Insufficient privileges", failed.getJSONObject(0).getString("ERROR_MSG"));

        // The attribute view of one object returns its restore status and the attribute map
        // indexed for it.
        JSONObject alice = call("getRestoredObjectsAttr", new JSONObject().put("TENANT", tenantId).put("OPERATION_ID", restore).put("OBJECT_ID", 1));
        assertEquals(AzureOperationStatus.COMPLETED.ordinal(), alice.getInt("STATUS"));
        assertEquals("Sales", alice.getJSONArray("ATTRS").getJSONObject(0).getString("AFTER_RESTORE_VALUE"));
    }

    @Test
    void withoutALicenceNoRestoreIsStarted() throws Exception {
        long tenantId = AzureTestData.addTenant("restore.onmicrosoft.com").getLong("TENANT_ID");
        AzureTestData.addTrackedUser(tenantId, "Alice");
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 10, "[]");
        JSONObject req = new JSONObject().put("IS_ALL_OBJ_SELECTED", false).put("INCLUDED_OBJ_INFO", new JSONArray().put(1).put(2))
                .put("EXCLUDED_OBJ_INFO", new JSONArray()).put("TOTAL_OBJ_COUNT", 2).put("TENANT_ID", tenantId).put("BACKUP_ID", full)
                .put("OBJECTS_ATTR_INFO", new JSONObject()).put("RESTORE_TYPE", AzureConstants.RestoreType.SNAPSHOT_RESTORE.ordinal());
        // short of a licence for the tenant's tracked user, one object is restored at a time
        JSONObject answer = call("startRestore", req);
        // The whole answer is the failure message, so an unexpected success shows what came back.
        assertEquals("License expired", answer.optString("ERROR_MSG"), answer.toString());
        // count(*) comes back as a Long, so 0L is expected. No RESTORE operation row is written
        // for the refused start.
        assertEquals(0L, AzureTestData.value("select count(*) from azureoperations where tenant_id = ? and operation_type = ?", tenantId, AzureOperationType.RESTORE.ordinal()));
    }

    @Test
    void aRestoreStoppedBeforeItStartsEndsFailedAndFreesTheTenant() throws Exception {
        long tenantId = AzureTestData.addTenant("stopped.onmicrosoft.com").getLong("TENANT_ID");
        // the tenant is deleted before the worker's thread gets to run
        RestoreWorker worker = stoppedRestore(tenantId);
        // run() is called on the test's own thread. Because the worker was terminated beforehand,
        // the restore's operation ends FAILED.
        worker.run();
        assertEquals(AzureOperationStatus.FAILED.ordinal(), AzureTestData.value("select status from azureoperations where tenant_id = ? and operation_type = ?",
                tenantId, AzureOperationType.RESTORE.ordinal()));
        // The tenant must not be left marked as busy, so it can start other operations.
        assertFalse(AzureAccountManager.getCollectionManager().getAzureTenant(tenantId).isAllOperationInProgress());
    }

    @Test
    void aRestoreStoppedByTheTenantsDeletionFreesTheTenant() throws Exception {
        long tenantId = AzureTestData.addTenant("removed.onmicrosoft.com").getLong("TENANT_ID");
        // the tenant is deleted as its removal does it: the restore is stopped and the tenant's configuration row goes,
        // so the tenant's name is no longer found when the restore ends
        RestoreWorker worker = stoppedRestore(tenantId);
        // Deleting the configuration row between terminate and run means the tenant's name is not
        // found when the restore ends.
        AzureTestData.update("delete from azuretenantconfiguration where tenant_id = ?", tenantId);
        worker.run();
        assertFalse(AzureAccountManager.getCollectionManager().getAzureTenant(tenantId).isAllOperationInProgress());
    }

    /** A one-object snapshot restore of the tenant's full backup, stopped as the tenant's deletion stops it, before its thread runs. */
    private static RestoreWorker stoppedRestore(long tenantId) throws Exception {
        long full = operation(tenantId, AzureOperationType.FULL_BACKUP, AzureOperationStatus.COMPLETED, 1, "[]");
        JSONObject req = new JSONObject().put("IS_ALL_OBJ_SELECTED", false).put("INCLUDED_OBJ_INFO", new JSONArray().put(1))
                .put("EXCLUDED_OBJ_INFO", new JSONArray()).put("TOTAL_OBJ_COUNT", 1).put("TENANT_ID", tenantId).put("BACKUP_ID", full)
                .put("OBJECTS_ATTR_INFO", new JSONObject()).put("RESTORE_TYPE", AzureConstants.RestoreType.SNAPSHOT_RESTORE.ordinal());
        // The request asks for a one-object snapshot restore of the full backup, with "admin" as
        // initiator.
        RestoreWorker worker = new RestoreWorker(req, "admin");
        // Terminating before run() puts the worker in the state the tenant's deletion leaves it
        // in.
        worker.terminate("Tenant has been deleted");
        return worker;
    }

    @Test
    void rollbacksAreFilteredByStateAndTheirResultIsTheirOperation() throws Exception {
        long tenantId = AzureTestData.addTenant("rollback.onmicrosoft.com").getLong("TENANT_ID");
        String details = new JSONObject().put("ROLLBACK_POINT_TIME", "2026-12-01 10:00").toString();
        // The completed rollback has 4 objects. The second rollback is only recorded and set
        // RUNNING, never ended through updateOperationInfo.
        long done = operation(tenantId, AzureOperationType.ROLLBACK, AzureOperationStatus.COMPLETED, 4, details);
        long running = AzureBackupUtil.populateOperation(tenantId, new Date(), AzureOperationType.ROLLBACK, details, "admin");
        AzureBackupUtil.updateOperationStatus(running, AzureOperationStatus.RUNNING);

        // FILTER_TYPE 0 returns both rollbacks and 4 only the completed one, as the asserts below
        // check.
        JSONObject all = call("getRollbackOperations", new JSONObject().put("TENANT_ID", tenantId).put("FILTER_TYPE", 0));
        JSONObject completed = call("getRollbackOperations", new JSONObject().put("TENANT_ID", tenantId).put("FILTER_TYPE", 4));
        assertEquals(2, firstArray(all).length());
        assertEquals(1, firstArray(completed).length());
        assertEquals(4, firstArray(completed).getJSONObject(0).getInt("OBJECTS_COUNT"));

        // With OPERATION_ID -1 the running rollback counts as active, while passing the completed
        // one's id gives 0.
        assertEquals(1, call("getActiveRollbacksCount", new JSONObject().put("TENANT_ID", tenantId).put("OPERATION_ID", -1)).getInt("count"));
        assertEquals(0, call("getActiveRollbacksCount", new JSONObject().put("TENANT_ID", tenantId).put("OPERATION_ID", done)).getInt("count"));

        JSONObject result = call("getRollbackResultData", new JSONObject().put("OPERATION_ID", done));
        // The key is lowercase "object_count", and it holds the 4 objects the completed rollback
        // was given.
        assertEquals(4, result.getInt("object_count"), result.toString());
    }

    @Test
    void totalObjectDetailsAreTheTrackedCountsOfTheBackups() throws Exception {
        long tenantId = AzureTestData.addTenant("totals.onmicrosoft.com").getLong("TENANT_ID");
        // The user counts are stored as TRACKED_COUNT 7 and ENABLED_COUNT 5, and they come back as
        // TOTAL_USERS and ACTIVE_USERS.
        Map<AzureConstants.AzureObjectType, Map<String, Integer>> counts = new TreeMap<>();
        Map<String, Integer> users = new TreeMap<>();
        users.put("TRACKED_COUNT", 7);
        users.put("ENABLED_COUNT", 5);
        counts.put(AzureConstants.AzureObjectType.USER, users);
        AzureBackupUtil.updateObjectWiseCounts(tenantId, counts, AzureOperationType.INIT_BACKUP, true);

        JSONObject totals = call("getTotalObjectDetails", new JSONObject().put("TENANT", tenantId));
        assertEquals(7, totals.getJSONObject("USER_OBJECT_DETAILS").getLong("TOTAL_USERS"), totals.toString());
        assertEquals(5, totals.getJSONObject("USER_OBJECT_DETAILS").getLong("ACTIVE_USERS"));
    }

    /**
     * Returns the value of the first key, in keySet order, whose value is a JSONArray. If there is
     * none it returns an empty array, so a length assertion fails with 0 rather than an exception.
     */
    static JSONArray firstArray(JSONObject object) {
        for (String key : object.keySet()) {
            if (object.get(key) instanceof JSONArray) {
                return object.getJSONArray(key);
            }
        }
        return new JSONArray();
    }
}
