/*
 * Reads and writes one account's row in RMPGSuiteAccountConfiguration and its row in
 * RMPGSuiteBackupAutomationSettings through the persistence layer, keyed by ACCOUNT_ID. Most
 * methods call getDataObject and take the first row. They then either read columns or set one
 * column and write the whole data object back, so each update is a separate fetch and persist.
 * Errors are logged and turned into empty strings, null, empty maps or false rather than thrown.
 * Two operations act on all accounts at once: one checks whether any STATUS is in the running set,
 * and the other moves all such accounts to status 6 with a validation-failed message.
 */
package com.calvodex.rmp.gsuite.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.util.HashMap;

public class GAccountUtil
{
    /**
     * Returns the label shown for an account. If no row exists, getDataObject yields null, reading
     * the row throws, and the method logs the error and returns an empty string.
     */
    public static String getAccountNameForUI(long accountId)
    {
        try
        {
            DataObject dataObject = getDataObject(accountId);
            
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");
            
            // Type 0 shows the full user id, other types show only its domain part
            if((int) row.get("TYPE") == 0)
            {
                return row.get("USER_ID").toString();
            }
            else
            {
                // For a user id of the form name@domain this returns just the domain part. An id
                // without "@" makes the index fail, so the method returns "".
                return row.get("USER_ID").toString().split("@")[1];
            }
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
            return "";
        }
    }
    
    /**
     * Returns the stored USER_ID unchanged whatever the TYPE is, or "" when the row is missing or
     * the read fails.
     */
    public static String getAccountName(long accountId)
    {
        try
        {
            DataObject dataObject = getDataObject(accountId);
            
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");
            
            return row.get("USER_ID").toString();
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
            return "";
        }
    }
    
    /**
     * Only a stored status of 1 counts as success.
     */
    public static boolean isLastEnumerationSuccessful(long accountId)
    {
        int enumerationStatus = (int) getValue(accountId, "LAST_ENUMERATION_STATUS");
        
        return enumerationStatus == 1;
    }
    
    /**
     * Reads any single column. It returns null when the column holds null and also when the
     * account row is missing or the read fails, so callers cannot tell these cases apart.
     */
    public static Object getValue(long accountId, String columnName)
    {
        try
        {
            DataObject dataObject = getDataObject(accountId);
            
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");
            
            return row.get(columnName);
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
            return null;
        }
    }
    
    /**
     * Copies a fixed set of columns into a new map. On failure the map keeps whatever was put
     * before the error, which is nothing when the account row is missing.
     */
    public static HashMap<String, Object> getAccountDetails(long accountId)
    {
        HashMap<String, Object> accountDetails = new HashMap<>();
        
        try
        {
            DataObject dataObject = getDataObject(accountId);
            
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");

            accountDetails.put("TYPE", row.get("TYPE"));
            accountDetails.put("USER_ID", row.get("USER_ID"));
            accountDetails.put("SERVICE_ACCOUNT_USER_ID", row.get("SERVICE_ACCOUNT_USER_ID"));
            accountDetails.put("CREDENTIALS_FILE", row.get("CREDENTIALS_FILE"));
            accountDetails.put("DIRECTORY_PATH", row.get("DIRECTORY_PATH"));
            accountDetails.put("STATUS", row.get("STATUS"));
            // The stored message goes through parseI18NJSONArray before entering the map, while
            // updateStatus writes it through formI18NJSONArray.
            accountDetails.put("STATUS_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row.get("STATUS_MESSAGE")));
            accountDetails.put("LAST_ENUMERATION_STATUS", row.get("LAST_ENUMERATION_STATUS"));
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
        
        return accountDetails;
    }
    
    /**
     * The varargs become the STATUS_MESSAGE array, so a message key followed by arguments is
     * stored together. STATUS and STATUS_MESSAGE are written by two separate updateValue calls,
     * and each call fetches and persists the row again.
     */
    public static void updateStatus(long accountId, int operationStatus, Object... value)
    {
        updateValue(accountId, "STATUS", operationStatus);
        
        updateValue(accountId, "STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray(value));
    }
    
    public static void updateEnumerationStatus(long accountId, int operationStatus)
    {
        updateValue(accountId, "LAST_ENUMERATION_STATUS", operationStatus);
    }
    
    /**
     * Fetches the account row, sets one column and persists the data object. If the account row is
     * missing, the resulting exception is logged and nothing is written.
     */
    public static void updateValue(long accountId, String columnName, Object value)
    {
        try
        {
            DataObject dataObject = getDataObject(accountId);
            
            Row row = dataObject.getFirstRow("RMPGSuiteAccountConfiguration");
            
            row.set(columnName, value);
            
            dataObject.updateRow(row);

            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
    }

    /**
     * Selects all columns of the matching configuration row. It returns null both when no row
     * matches and when the query fails, so callers that use the result straight away land in their
     * own catch blocks.
     */
    public static DataObject getDataObject(long accountId)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if(dataObject.isEmpty())
            {
                return null;
            }

            return dataObject;
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
            return null;
        }
    }
    
    /**
     * Only whether the row count is above zero is used. A failed query reports false, the same
     * answer as when nothing is running.
     */
    public static boolean hasRunningEnumerations()
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));

            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"), true));

            return DBUtil.getCVTableModel(selectQuery).getRowCount() > 0;
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
            return false;
        }
    }
    
    /**
     * Inserts a new automation settings row with no backup chosen and REMOVE_DELETED_USERS on.
     * Nothing here checks for an existing row, so a second call for the same account tries to add
     * another row.
     */
    public static void populateBackupAutomationSettings(long accountId)
    {
        try
        {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("RMPGSuiteBackupAutomationSettings");

            // Lets the persistence layer fill the row's generated values before the explicit
            // columns are set. SETTING_ID, which getBackupAutomationSettings reads, is not set
            // anywhere else in this class.
            DataAccess.generateValues(row);

            row.set("ACCOUNT_ID", accountId);
            row.set("BACKUP_ID", null);
            row.set("REMOVE_DELETED_USERS", true);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
        }
    }
    /**
     * Returns an empty map when the account has no settings row, because the null data object
     * makes getFirstRow throw.
     */
    public static HashMap<String,Object> getBackupAutomationSettings(long accountId)
    {
        HashMap <String,Object> automationSettings = new HashMap<>();
        
        try
        {  
            DataObject dataObject = getAutomationSettingsDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPGSuiteBackupAutomationSettings");
            
            automationSettings.put("SETTING_ID", row.get("SETTING_ID"));
            automationSettings.put("BACKUP_ID", row.get("BACKUP_ID"));
            automationSettings.put("REMOVE_DELETED_USERS", row.get("REMOVE_DELETED_USERS"));
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
        
        return automationSettings;
    }
    
    /**
     * The account name is looked up first so that both the success and the failure message can
     * carry it. A null backupId stores no chosen backup.
     */
    public static GResponse updateBackupAutomationSettings(long accountId, Long backupId,boolean removeDeletedUsers)
    {
        GResponse response = new GResponse();
        String accountName = "";
        try
        {
            accountName = getAccountNameForUI(accountId);
            DataObject dataObject = getAutomationSettingsDataObject(accountId);
            Row row =  dataObject.getFirstRow("RMPGSuiteBackupAutomationSettings");

            row.set("BACKUP_ID", backupId);
            row.set("REMOVE_DELETED_USERS", removeDeletedUsers);

            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            
            response.success("rmp.exchange.automation_settings_save_success",accountName);
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
            response.failed("rmp.exchange.automation_settings_save_failure",accountName);
        }
        
        return response;
    }
    
    /**
     * Clears BACKUP_ID only when it equals the given id, so a row pointing at a different backup
     * keeps its value. The row is written back even when nothing changed, and a missing settings
     * row is skipped without error.
     */
    public static void resetBackupAutomationSettings(Long accountId, Long backupId)
    {
        try
        {
            DataObject dataObject = getAutomationSettingsDataObject(accountId);
            
            if(dataObject != null)
            {
                Row row = dataObject.getFirstRow("RMPGSuiteBackupAutomationSettings");
                if(backupId.equals(row.get("BACKUP_ID")))
                {
                    row.set("BACKUP_ID", null);
                }

                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
        }
    }
    
    /**
     * Same lookup as getDataObject, but on the automation settings table. A null result means
     * either no row or a failed query.
     */
    private static DataObject getAutomationSettingsDataObject(long accountId)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupAutomationSettings"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupAutomationSettings", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupAutomationSettings", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if(dataObject.isEmpty())
            {
                return null;
            }

            return dataObject;
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
        
        return null;
    }
    
    /**
     * In one bulk update, moves every account whose STATUS is in the running set to status 6 with
     * the validation-failed message, without loading the rows.
     */
    public static void updateInterruptedEnumerations() {
        
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteAccountConfiguration");
            
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));

            updateQuery.setUpdateColumn("STATUS", 6);
            updateQuery.setUpdateColumn("STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.configuration.status.validation_failed"));
            
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch(Exception exp)
        {
            GUtil.getLogger().logExceptionStackTrace(exp);
        }
    }
}
