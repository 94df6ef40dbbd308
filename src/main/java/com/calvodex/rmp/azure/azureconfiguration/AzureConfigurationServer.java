/*
 * Lists and removes the Microsoft 365 tenants that the Azure backup module has configured. The
 * read methods join AzureTenantConfiguration with RMPO365AccountConfiguration on O365_ACCOUNT_ID,
 * drop deleted accounts and sort by TENANT_ID, then turn the rows into JSON objects or a Long
 * array. Each read method catches its own exceptions, logs them to the azure log and returns
 * whatever it built before the failure. At startup, all tenants are registered and interrupted
 * operations are checked. Deletion runs on a background thread that stops and unregisters the
 * tenant, clears its schedules and search indexes, and finally removes its tenant configuration
 * row.
 */
package com.calvodex.rmp.azure.azureconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.accountconfiguration.GAccountConfigurationServer;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RESTORE_HISTORY;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureConfigurationServer {

    /**
     * Passes retrieveSensitiveInfo as false, so the PASSWORD field never appears in the result.
     */
    public static JSONObject getAccountsDetails(long loginId) {
        return getAccountsDetails(false, loginId);
    }

    /**
     * Passing -1 to getO365AccountsDetails asks for every tenant. ACCOUNTS_EXIST is true when at
     * least one account passes the filters: with two tenants, one of them deleted, the array holds
     * one entry and the flag is true.
     */
    public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo, long loginId) {
        JSONObject allTenants = new JSONObject();
        try {
            JSONArray o365TenantList = getO365AccountsDetails(-1, retrieveSensitiveInfo, loginId);
            allTenants.put("O365_ACCOUNTS", o365TenantList);
            allTenants.put("ACCOUNTS_EXIST", o365TenantList.length() > 0);
        } catch (Exception ex) {
            LogWriter.azure.severe("AzureConfigurationServer.getAccountsDetails() : "+LogWriter.getStackTrace(ex));
        }
        return allTenants;
    }


    /**
     * A null name skips the name filter, so every enabled, non-deleted account is returned. A
     * given name matches O365_ACCOUNT exactly and is then ANDed with the deleted and enabled
     * filters.
     */
    public static JSONArray getAzureO365AccountsDetailsByName(String o365AccountName) {
        JSONArray retArr = new JSONArray();
        try {
            // From the tenant table only TENANT_ID and IS_BACKUP_CONFIGURED are selected, which
            // are the only tenant fields read below.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            Join join1 = new Join("AzureTenantConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(join1);
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "TENANT_ID"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "IS_BACKUP_CONFIGURED"));

            query.addSortColumn(new SortColumn("AzureTenantConfiguration", "TENANT_ID", true));

            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            if(o365AccountName != null) {
                Criteria o365AccountNameCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), o365AccountName, QueryConstants.EQUAL);
                criteria = criteria.and(o365AccountNameCriteria);
            }
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), true, QueryConstants.EQUAL));

            query.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator o365Iterator = dObj.getRows("RMPO365AccountConfiguration");
            Iterator azIterator = dObj.getRows("AzureTenantConfiguration");

            // Rows of the two tables are read in step, one from each iterator per pass. Each JSON
            // object therefore combines the configuration row and the tenant row at the same
            // position.
            while (o365Iterator.hasNext()) {
                Row customAttrRow = (Row) o365Iterator.next();
                Row azCustomAttrRow = (Row) azIterator.next();
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("TENANT_ID", (long) azCustomAttrRow.get("TENANT_ID"));
                accountInfo.put("O365_ACCOUNT_ID", (long) customAttrRow.get("O365_ACCOUNT_ID"));
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("IS_BACKUP_CONFIGURED", (boolean) azCustomAttrRow.get("IS_BACKUP_CONFIGURED"));
                accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED"));
                retArr.put(accountInfo);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureConfigurationServer.getAzureO365AccountsDetailsByName() : " + LogWriter.getStackTrace(e));
        }
        return retArr;
    }


    /**
     * An azAccountId of -1 means no tenant filter; any other value limits the result to that
     * TENANT_ID. The loginId is only used when the ADMP integration is on.
     */
    private static JSONArray getO365AccountsDetails(long azAccountId, boolean retrieveSensitiveInfo, long loginId) {
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            Join join1 = new Join("AzureTenantConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(join1);
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            // Every column of both tables is selected because PASSWORD, ACCOUNT_NAME and
            // AZURE_ENVIRONMENT are read below.
            query.addSelectColumn(new Column("AzureTenantConfiguration", "*"));

            query.addSortColumn(new SortColumn("AzureTenantConfiguration", "TENANT_ID", true));

            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            if (azAccountId != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), azAccountId, QueryConstants.EQUAL);
                criteria = criteria.and(accountIDCrit);
            }
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), true, QueryConstants.EQUAL));

            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            // This stays null unless the ADMP integration is on. The condition before retArr.put
            // short-circuits on the same check, so contains is only called once the list has been
            // loaded.
            ArrayList<String> delegatedGoogleDomains = null;
            if(GeneralUtil.isRMPIntegratedToADMP()){
                delegatedGoogleDomains = GAccountConfigurationServer.delegatedGoogleDomains(loginId);
            }
            Iterator o365Iterator = obj.getRows("RMPO365AccountConfiguration");
            Iterator azIterator = obj.getRows("AzureTenantConfiguration");

            while (o365Iterator.hasNext()) {
                Row customAttrRow = (Row) o365Iterator.next();
                Row azCustomAttrRow = (Row) azIterator.next();
                JSONObject accountInfo = new JSONObject();
                // The tenant id is exposed under the key AZ_ACCOUNT_ID here, while
                // getAzureO365AccountsDetailsByName uses TENANT_ID for the same column.
                long id = (Long) azCustomAttrRow.get("TENANT_ID");
                accountInfo.put("AZ_ACCOUNT_ID", id);

                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString());
                accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT"));
                // The stored PASSWORD value is copied into the JSON only when the caller asks for
                // sensitive data.
                if (retrieveSensitiveInfo) {
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                }
                accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED"));
                // When integrated with ADMP, only accounts delegated to this login are listed
                if (!GeneralUtil.isRMPIntegratedToADMP() || delegatedGoogleDomains.contains(customAttrRow.get("O365_ACCOUNT").toString())){
                    retArr.put(accountInfo);
                }
            }
        } catch (Exception ex) {
            LogWriter.azure.severe("AzureConfigurationServer.getO365AccountsDetails() : " + LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * Unlike the other reads, this one does not filter on IS_ENABLED, so disabled but undeleted
     * tenants are included. Only the tenant iterator is walked, giving one id per joined tenant
     * row in ascending order.
     */
    public static Long[] getAllO365AccountIds() {
        JSONArray accountIds = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            Join join1 = new Join("AzureTenantConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(join1);
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "IS_DELETED"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "TENANT_ID"));

            query.addSortColumn(new SortColumn("AzureTenantConfiguration", "TENANT_ID", true));

            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator azIterator = obj.getRows("AzureTenantConfiguration");

            while (azIterator.hasNext()) {
                Row azCustomAttrRow = (Row) azIterator.next();
                long id = (Long) azCustomAttrRow.get("TENANT_ID");
                accountIds.put(id);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureConfigurationServer.getAllO365AccountIds() : " + LogWriter.getStackTrace(e));
        }
        // The conversion runs after the catch as well, so ids collected before a failure are still
        // returned.
        return JSONArrayUtil.toLongArray(accountIds);
    }

    

    
    /**
     * If registration throws, the interrupted-operation check is skipped. Only the exception text
     * is logged, not a stack trace.
     */
    public static void handleAzureStartup() {
        try {
            AzureAccountManager.registerAllAzureTenants();
            AzureBackupUtil.checkAndUpdateInterruptedOperations();
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in handleAzureStartup, " + ex.toString());
        }
    }

    /**
     * Returns true when at least one AzureOperations row for the tenant has STATUS equal to the
     * ordinal of RUNNING. Because status is stored as an ordinal, reordering that enum changes
     * which rows match.
     */
    public static boolean getRunningOperationStatus(Long azAccountId){
        try{
            SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("AzureOperations"));
            backupQuery.addSelectColumn(new Column("AzureOperations", "OPERATION_ID"));
            backupQuery.addSelectColumn(new Column("AzureOperations", "TENANT_ID"));
            backupQuery.addSelectColumn(new Column("AzureOperations", "STATUS"));
            Criteria backupAccCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), azAccountId, QueryConstants.EQUAL);
            Criteria backupCriteria = new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(), QueryConstants.EQUAL);
            backupQuery.setCriteria(backupAccCriteria.and(backupCriteria));
            DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);
            return !backupDobj.isEmpty();
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureConfigurationServer.getRunningOperationStatus(): "+ LogWriter.getStackTrace(ex));
            // A query failure gives the same false as "nothing running", so callers cannot tell
            // the two apart.
            return false;
        }

    }

    /**
     * Returns at once; the cleanup runs on a new unnamed thread, and the caller gets no signal
     * when it finishes or fails. Any exception inside run is logged and ends the remaining steps.
     * For example, if a schedule deletion throws, the indexes and the tenant configuration row are
     * left in place.
     */
    public static void deleteAccount(Long azAccountId) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Operations are stopped before the tenant is unregistered, so running
                        // work is halted while the tenant is still reachable through the manager.
                        // If the tenant is not registered there is nothing to stop or unregister,
                        // and the rest of the cleanup still runs.
                        if (AzureAccountManager.getCollectionManager().getAzureTenant(azAccountId) != null) {
                            AzureAccountManager.getCollectionManager().getAzureTenant(azAccountId).stopAllOperations();
                            AzureAccountManager.getCollectionManager().unRegisterAzureTenant(azAccountId);
                        }
                        // Scheduler entries are removed first, and then their rows in
                        // AzureBackupSchedules are deleted for the same tenant.
                        List<Long> scheduleIds = BackupSettingsUtil.getScheduleIdsForDomain(azAccountId);
                        for(Long scheduleId : scheduleIds) {
                            ScheduleManager.deleteSchedule(scheduleId);
                        }
                        AzureConfigurationServer.deleteAzureScheduleTable(azAccountId);
                        // The three index deletions are asynchronous, so they may still be pending
                        // when the tenant row is removed below.
                        ESIndexer.deleteIndexAsync(AZURE_OBJ_BACKUP_DATA.getIndexName(azAccountId));
                        ESIndexer.deleteIndexAsync(AZURE_RELATIONS_BACKUP_DATA.getIndexName(azAccountId));
                        ESIndexer.deleteIndexAsync(AZURE_RESTORE_HISTORY.getIndexName(azAccountId));
                        SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
                        o365AccountQuery.addSelectColumn(Column.getColumn("AzureTenantConfiguration", "*"));
                        Criteria accountIdCriteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), azAccountId, QueryConstants.EQUAL);
                        o365AccountQuery.setCriteria(accountIdCriteria);
                        DataObject dObj1 = CommonUtil.getPersistence().get(o365AccountQuery);
                        // An empty result means there is no tenant row to delete, and nothing is
                        // written.
                        if (!dObj1.isEmpty()) {
                            Row row = dObj1.getFirstRow("AzureTenantConfiguration");
                            dObj1.deleteRow(row);
                            CommonUtil.getPersistence().update(dObj1);
                        }
                    } catch (Exception e) {
                        LogWriter.azure.severe("Exception in run method of Delete azure Account : " + LogWriter.getStackTrace(e));
                    }
                }
            }.start();
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in deleting azure acccount : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Loads every AzureBackupSchedules row with a null criteria, marks only the rows whose
     * TENANT_ID equals domainId for deletion, then persists the change. For example, with tenants
     * 5 and 7 holding two schedules each, four rows are read and the two for tenant 5 are deleted.
     */
    private static void deleteAzureScheduleTable(long domainId){
        try{
            Persistence per = CommonUtil.getPersistence();
            DataObject delrow = per.get("AzureBackupSchedules", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("AzureBackupSchedules", "TENANT_ID"), domainId, QueryConstants.EQUAL);
            // deleteRows only marks rows in the in-memory DataObject; nothing reaches the database
            // until the update call on the next line.
            delrow.deleteRows("AzureBackupSchedules",criteria);
            per.update(delrow);
        } catch (Exception e){
            LogWriter.azure.severe("Exception in AzureConfigurationServer.deleteAzureScheduleTable(): "+LogWriter.getStackTrace(e));
        }
    }

}
