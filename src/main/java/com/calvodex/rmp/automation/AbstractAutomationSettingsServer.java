/*
 * Stores and manages backup automation policies and their match conditions in persistence tables,
 * handing module-specific work to a subclass loaded by reflection from the class name
 * AutomationSettingsUtil returns for a module id. A save writes a policy row, links it to a backup
 * through the subclass, then writes one condition row and one value row per criterion. Update,
 * delete and enable/disable first record an audit entry as "Failed" and mark it "Success" only
 * after every step completes. Most static methods catch exceptions and report failure through a
 * status JSON, -1 or null; the condition helpers rethrow as RuntimeException and
 * updatePolicySetttings declares Exception.
 */
package com.calvodex.rmp.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses need a public no-argument constructor, because every static entry point that
 * dispatches by module builds a fresh instance with Class.forName(...).newInstance() on each call.
 */
public abstract class AbstractAutomationSettingsServer
{
    public abstract void insertBackupVsAutoPolicy(long policyId,long accId,long backupId);
    public abstract boolean isBackupAssociatedWithPolicy(long backupId);
    public abstract JSONObject getModuleSpecificBackupAutomationSettings(JSONObject params);
    public abstract void runAutomationPolicy(long policyId,long accId ,long backupId);
    /**
     * Returns an audit id that callers later pass to RMPAuditHandler.updateAuditDetails; action
     * codes passed here are 100 on save, 101 on update, 102 on delete, 104 when enabling and 105
     * when disabling.
     */
    public abstract long insertAuditDetails(long accId,long policyId,int action,String status);
    public abstract void deleteItemsAssociatedWithPolicy(long policyId);
    
    /**
     * Reports its outcome in STATUS_CODE: 0 when saved, 1 when the backup already has a policy, -1
     * when the policy insert fails or anything throws.
     */
    public static JSONObject saveBackupAutomationSettings(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        try
        {
            // Both text fields are URL-decoded as UTF-8; a malformed escape throws and ends in the
            // catch with STATUS_CODE -1.
            String policyName = URLDecoder.decode(GeneralUtil.replaceChar(settings, "policyName"),"UTF-8");
            String description = URLDecoder.decode(GeneralUtil.replaceChar(settings, "description"),"UTF-8");
            long backupId = settings.getLong("associatedBackupId");
            long moduleId = settings.getLong("moduleId");
            String referrer = AutomationSettingsUtil.getActionClassName(moduleId);
            AbstractAutomationSettingsServer automationSettingsServer = (AbstractAutomationSettingsServer) Class.forName(referrer).newInstance();
            // A backup may carry only one policy, so an existing association stops the save before
            // any row is written.
            if(automationSettingsServer.isBackupAssociatedWithPolicy(backupId))
            {
                status.put("STATUS_CODE",1);
                return status;
            }
            long accountId = settings.getLong("accountId");
            // The policy helper signals failure with -1 instead of throwing, so the id is checked
            // before it is used as a foreign key.
            long policyId = insertBackupAutomationPolicyDetails(policyName,description,settings.getBoolean("isRunPolicy"));
            if(policyId == -1)
            {
                status.put("STATUS_CODE",-1);
                return status;
            }
            // Linking happens only after the policy row exists, because it needs the generated
            // POLICY_ID.
            automationSettingsServer.insertBackupVsAutoPolicy(policyId,accountId,backupId);
            JSONArray conditions = settings.getJSONArray("criterias");
            // A failure here arrives as a RuntimeException and is caught below, turning the result
            // into STATUS_CODE -1.
            insertBackupAutomationConditionDetails(policyId,moduleId,conditions);
            status.put("STATUS_CODE",0);
            // The has check keeps a request without doAudit from throwing; only an explicit true
            // writes the save audit entry.
            if(settings.has("doAudit") && settings.getBoolean("doAudit"))        
            {
                automationSettingsServer.insertAuditDetails(accountId,policyId,100,"Success");
            }
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception in Saving BackupAutomation Settings: "+LogWriter.getStackTrace(e));
            status.put("STATUS_CODE",-1);
        }
        return status;
    }
    
    /**
     * A policyId of -1 means a new policy and routes to saveBackupAutomationSettings, where any
     * STATUS_CODE other than 0 (including 1 for an already linked backup) leaves STATUS false. Any
     * other id rewrites the existing policy.
     */
    public static JSONObject updateAutomationPolicySettings(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        status.put("STATUS", false);
        try
        {
            long policyId = settings.getLong("policyId");
            if(policyId != -1)
            {
                // The value is discarded, but the call still throws when associatedBackupId is
                // missing or not numeric, so such a request stops before any audit row is written.
                settings.getLong("associatedBackupId");
                long moduleId = settings.getLong("moduleId");
                String referrer = AutomationSettingsUtil.getActionClassName(moduleId);
                AbstractAutomationSettingsServer automationSettingsServer = (AbstractAutomationSettingsServer) Class.forName(referrer).newInstance();
                long accountId = settings.getLong("accountId");
                // The entry starts as "Failed" and becomes "Success" only at the end; an exception
                // in between leaves it "Failed".
                long auditId = automationSettingsServer.insertAuditDetails(accountId,policyId,101,"Failed");
                // Module-specific items are cleared before the policy and its conditions are
                // rewritten.
                automationSettingsServer.deleteItemsAssociatedWithPolicy(policyId);
                updatePolicySetttings(policyId, settings);
                // Conditions are replaced only when the request carries criterias; otherwise the
                // stored ones are kept.
                updateAutomationConditionDetails(policyId, moduleId, settings);
                RMPAuditHandler.updateAuditDetails(auditId,"Success",null);
            }
            else
            {
                JSONObject saveStatus = saveBackupAutomationSettings(settings);
                if(saveStatus.getInt("STATUS_CODE") != 0)
                {
                    return status;
                }
            }
            status.put("STATUS", true);
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception occured while updating AutomationPolicy Settings: "+e);
        }
        return status;
    }
    
    /**
     * Inserts an enabled policy row and returns its POLICY_ID, or -1 when anything throws.
     */
    public static long insertBackupAutomationPolicyDetails(String policyName,String description,boolean isRunPolicy)
    {
        try
        {
            Row row = new Row("RMPBackupAutomationPolicy");
            // Fills the generated key values so POLICY_ID can be read back from the same row after
            // the add.
            DataAccess.generateValues(row);
            row.set("POLICY_NAME",policyName);
            row.set("DESCRIPTION",description);
            row.set("CREATION_TIME",DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
            row.set("IS_ENABLED",true);
            row.set("IS_RUN_POLICY",isRunPolicy);
            DataObject policyDobj = new WritableDataObject();
            policyDobj.addRow(row);
            CommonUtil.getPersistence().add(policyDobj);
            return (Long)row.get("POLICY_ID");
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception occurred while insertingBackupAutomationPolicyDetails "+e);
        }
        return -1;
    }
    
    /**
     * Changes only IS_RUN_POLICY; name, description and enabled state stay as stored. Exceptions
     * reach the caller.
     */
    public static void updatePolicySetttings(long policyId,JSONObject settings) throws Exception
    {
        UpdateQuery update = new UpdateQueryImpl("RMPBackupAutomationPolicy");
        update.setUpdateColumn("IS_RUN_POLICY",settings.getBoolean("isRunPolicy"));
        Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
        update.setCriteria(criteria);
        CommonUtil.getPersistence().update(update);
    }
    
    /**
     * Replaces the whole condition list: every condition row of the policy is deleted, then the
     * array is inserted again with fresh ids and processing order.
     */
    public static void updateAutomationConditionDetails(long policyId,long moduleId,JSONObject settings)
    {
        try
        {
            if(settings.has("criterias"))
            {
                Criteria criteria = new Criteria(new Column("RMPBackupAutomationConditionDetails","POLICY_ID"),policyId,QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(criteria);
                insertBackupAutomationConditionDetails(policyId,moduleId,settings.getJSONArray("criterias"));
            }
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception While Updating Automation Condition Details: "+e);
            // Rethrown so updateAutomationPolicySettings stops and its audit entry stays "Failed".
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Each array element becomes one condition row plus one value row; PROCESSING_ORDER is the
     * 1-based position, so the third element is stored with 3.
     */
    public static void insertBackupAutomationConditionDetails(long policyID,long moduleID,JSONArray conditions)
    {
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            for(int order = 0;order < conditions.length();order++)
            {
                JSONObject condition = conditions.getJSONObject(order);
                Row row,valueRow;
                DataObject conditionDataObject,valueDataObject;
                long fieldID = condition.getLong("fieldId");
                int fieldMatchingCriteria = condition.getInt("fieldMatchingCriteria");
                int conditionMatchingCriteria = condition.getInt("conditionMatchingCriteria");
                String value = URLDecoder.decode(GeneralUtil.replaceChar(condition,"value"),"UTF-8");
                row = new Row("RMPBackupAutomationConditionDetails");
                DataAccess.generateValues(row);
                row.set("POLICY_ID",policyID);
                row.set("MODULE_ID",moduleID);
                row.set("FIELD_ID",fieldID);
                row.set("FIELD_MATCHING_CRITERIA",fieldMatchingCriteria);
                row.set("CONDITION_MATCHING_CRITERIA",conditionMatchingCriteria);
                row.set("PROCESSING_ORDER",order+1);
                // Matching criteria above 3 go to the multi-value table: a value of 4 is stored as
                // multi-valued, 3 as single-valued. The decoded value string is stored unchanged
                // in either table.
                if(fieldMatchingCriteria > 3)
                {
                    row.set("IS_MULTIVALUED",true);
                    valueRow = new Row("RMPBackupAutomationConditionMultiValues");
                    valueRow.set("VALUE",value);
                }
                else
                {
                    row.set("IS_MULTIVALUED",false);
                    valueRow = new Row("RMPBackupAutomationConditionSingleValues");
                    valueRow.set("VALUE",value);
                }
                // CONDITION_ID already exists after generateValues, so the value row can reference
                // it before either row is persisted.
                long conditionId = (Long)row.get("CONDITION_ID");
                valueRow.set("CONDITION_ID",conditionId);
                conditionDataObject = new WritableDataObject();
                conditionDataObject.addRow(row);
                valueDataObject = new WritableDataObject();
                valueDataObject.addRow(valueRow);
                // The condition row is added before its value row, which refers to it by
                // CONDITION_ID.
                persistence.add(conditionDataObject);
                persistence.add(valueDataObject);
            } 
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception occurred while inserting BackupAutomationConditionDetails "+e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Delegates to the subclass for the module and returns null when the class cannot be loaded or
     * the call throws.
     */
    public static JSONObject getBackupAutomationSettings(JSONObject params)
    {
        try
        {
            long moduleId = params.getLong("moduleId");
            String referrer = AutomationSettingsUtil.getActionClassName(moduleId);
            AbstractAutomationSettingsServer automationSettingsServer = (AbstractAutomationSettingsServer) Class.forName(referrer).newInstance();
            return automationSettingsServer.getModuleSpecificBackupAutomationSettings(params);
        }
        catch(Exception e)
        {
            LogWriter.office365.severe("Unable to get BackupAutomationSettings "+e);
        }
        return null;
    }
    
    /**
     * Returns the id of the policy with this name that is linked to accountId through tableName's
     * columnName, creating the policy and its link row when none exists; returns -1 on failure.
     */
    public static long checkForDefaultDeletePolicy(String tableName,String columnName,String policyName,String description,long accountId)
    {
        try
        {
            Criteria accountCriteria = new Criteria(new Column(tableName,columnName),accountId,QueryConstants.EQUAL);
            Criteria policyCriteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_NAME"),policyName,QueryConstants.EQUAL,false);
            // The inner join on POLICY_ID limits the name match to policies that have a link row
            // in tableName.
            Join join = new Join("RMPBackupAutomationPolicy",tableName,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
            SelectQuery  selectQuery = new SelectQueryImpl(Table.getTable("RMPBackupAutomationPolicy"));
            selectQuery.addSelectColumn(new Column("RMPBackupAutomationPolicy","*"));
            selectQuery.addJoin(join);
            policyCriteria = policyCriteria.and(accountCriteria);
            selectQuery.setCriteria(policyCriteria);
            DataObject deletePolicyDobj = CommonUtil.getPersistence().get(selectQuery);
            // The new policy row and its link row go into one DataObject and are added by a single
            // call. IS_ENABLED and IS_RUN_POLICY are not set here, so they take whatever the table
            // supplies.
            if(deletePolicyDobj.isEmpty())
            {
                Row deleteRow = new  Row("RMPBackupAutomationPolicy");
                DataAccess.generateValues(deleteRow);
                deleteRow.set("POLICY_NAME",policyName);
                deleteRow.set("DESCRIPTION",description);
                deleteRow.set("CREATION_TIME",DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
                DataObject insert = new WritableDataObject();
                insert.addRow(deleteRow);
                long policyId = (Long)deleteRow.get("POLICY_ID");
                Row backupVsAutoPolicy = new Row(tableName);
                DataAccess.generateValues(backupVsAutoPolicy);
                backupVsAutoPolicy.set("POLICY_ID",policyId);
                backupVsAutoPolicy.set(columnName,accountId);
                insert.addRow(backupVsAutoPolicy);
                CommonUtil.getPersistence().add(insert);
                return policyId;
            }
            else
            {
                // When several policies match, only the first row's id is returned.
                return (Long)deletePolicyDobj.getFirstRow("RMPBackupAutomationPolicy").get("POLICY_ID");
            }
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception Occured While Checking for a Default Delete Policy: "+e);
        }
        return -1;
    }
    
    /**
     * Builds the display JSON for one policy; BACKUP_ID is always -1. If any step throws, the
     * object holds only the keys put before the failure.
     */
    public static JSONObject getDefaultDeletePolicyDetails(long policyId)
    {
        JSONObject deletePolicy = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
            DataObject deletePolicyDobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy",criteria);
            Row deleteRow = deletePolicyDobj.getFirstRow("RMPBackupAutomationPolicy");
            deletePolicy.put("POLICY_NAME",AutomationSettingsUtil.getI18NString(deleteRow.get("POLICY_NAME").toString()));
            deletePolicy.put("DESCRIPTION",AutomationSettingsUtil.getI18NString(deleteRow.get("DESCRIPTION").toString()));
            deletePolicy.put("POLICY_ID",policyId);
            deletePolicy.put("BACKUP_ID",-1);
            deletePolicy.put("IS_ENABLED",((Boolean)deleteRow.get("IS_ENABLED")).booleanValue());
            // A stored 0 maps to 2 and any other value to 1, so a stored 3 also yields 1; a null
            // value fails the unboxing and ends in the catch.
            deletePolicy.put("LAST_RUN_STATUS",(((Integer)deleteRow.get("LAST_RUN_STATUS"))==0)?2:1);
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception while getting Default Delete Policy Details: "+e);
        }
        return deletePolicy;
    }
    
    /**
     * Returns STATUS "success" or "failed"; POLICY_NAME is included whenever the lookup succeeded,
     * even if the delete then fails.
     */
    public static JSONObject deleteAutomationPolicySettings(JSONObject params)
    {
        JSONObject status = new JSONObject();
        try
        {
            long policyId = params.getLong("policyId");
            long moduleId = params.getLong("moduleId");
            long accountId = params.getLong("accountId");
            String referrer = AutomationSettingsUtil.getActionClassName(moduleId);
            AbstractAutomationSettingsServer automationSettingsServer = (AbstractAutomationSettingsServer) Class.forName(referrer).newInstance();
            long auditId = automationSettingsServer.insertAuditDetails(accountId,policyId,102,"Failed");
            Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
            DataObject deleteDobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy",criteria);
            // The name is read before the delete so the response can still report it.
            String policyName = deleteDobj.getFirstRow("RMPBackupAutomationPolicy").get("POLICY_NAME").toString();
            status.put("POLICY_NAME",policyName);
            CommonUtil.getPersistence().delete(criteria);
            RMPAuditHandler.updateAuditDetails(auditId,"Success",null);
            status.put("STATUS","success");
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception Occurred while deleting AutomationPolicy :"+e);
            status.put("STATUS","failed");
        }
        return status;
    }
    
    /**
     * Finds the policy linked to backupId in tableName and writes enableStatus to it; with no link
     * row nothing changes, and with several only the first link's policy is updated.
     */
    public static void setEnableStatus(String tableName,long backupId,boolean enableStatus)
    {
        try
        {
            Criteria criteria = new Criteria(new Column(tableName,"BACKUP_ID"),backupId,QueryConstants.EQUAL);
            DataObject backupVsPolicy = CommonUtil.getPersistence().get(tableName,criteria);
            if(!backupVsPolicy.isEmpty())
            {
                long policyId = (Long)backupVsPolicy.getFirstRow(tableName).get("POLICY_ID");
                Criteria policyCriteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"),policyId,QueryConstants.EQUAL);
                UpdateQuery update = new UpdateQueryImpl("RMPBackupAutomationPolicy");
                update.setCriteria(policyCriteria);
                update.setUpdateColumn("IS_ENABLED",enableStatus);
                CommonUtil.getPersistence().update(update);
            }
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception Occurred while setEnableStatus "+e);
        }
    }
    
    /**
     * Flips IS_ENABLED for the policy and puts the new state in STATUS; the id is read from the
     * upper-case key POLICY_ID, unlike the other entry points.
     */
    public static JSONObject enableDisablePolicy(JSONObject params)
    {
        JSONObject status = new JSONObject();
        try
        {
            long policyId = params.getLong("POLICY_ID");
            long moduleId = params.getLong("moduleId");
            long accountId = params.getLong("accountId");
            String referrer = AutomationSettingsUtil.getActionClassName(moduleId);
            AbstractAutomationSettingsServer automationSettingsServer = (AbstractAutomationSettingsServer) Class.forName(referrer).newInstance();
            Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL);
            UpdateQuery update = new UpdateQueryImpl("RMPBackupAutomationPolicy");
            // The current state is read first because the update writes its opposite.
            boolean isEnabled = (Boolean)CommonUtil.getPersistence().get("RMPBackupAutomationPolicy",criteria).getFirstRow("RMPBackupAutomationPolicy").get("IS_ENABLED");
            long auditId;
            if(isEnabled)
            {
                update.setUpdateColumn("IS_ENABLED",false);
                status.put("STATUS","disabled"); 
                auditId = automationSettingsServer.insertAuditDetails(accountId,policyId,105,"Failed");
            }
            else
            {
                update.setUpdateColumn("IS_ENABLED",true);
                status.put("STATUS","enabled"); 
                auditId = automationSettingsServer.insertAuditDetails(accountId,policyId,104,"Failed");
            }
            update.setCriteria(criteria);
            CommonUtil.getPersistence().update(update);
            RMPAuditHandler.updateAuditDetails(auditId,"Success",null);
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception Occurred while enable/disabling Policy "+e);
        }
        return status;
    }
    
    /**
     * Returns {"FIELD_SETTINGS":[{FIELD_ID, FIELD_NAME}...]} with one entry per mapping row of the
     * module, an empty array when there are none, and null on any failure.
     */
    public static JSONObject getFields(long moduleId)
    {
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            JSONObject fieldSettings = new JSONObject();
            JSONArray fields = new JSONArray();
            Criteria fieldCriteria = new Criteria(new Column("RMPBackupAutomationModuleVsField","MODULE_ID"),moduleId,QueryConstants.EQUAL);
            DataObject moduleVsFieldDobj = persistence.get("RMPBackupAutomationModuleVsField",fieldCriteria);
            Criteria criteria;
            Iterator iterator = moduleVsFieldDobj.getRows("RMPBackupAutomationModuleVsField");
            while(iterator.hasNext())
            {
                Row fieldRow = (Row)iterator.next();
                long fieldId = (Long)fieldRow.get("FIELD_ID");
                criteria = new Criteria(new Column("RMPBackupAutomationFields","FIELD_ID"),fieldId,QueryConstants.EQUAL);
                // One extra query per mapped field resolves its name, which is then passed through
                // AutomationSettingsUtil.getI18NString.
                DataObject fieldDobj = persistence.get("RMPBackupAutomationFields",criteria);
                String fieldName = fieldDobj.getFirstRow("RMPBackupAutomationFields").get("FIELD_NAME").toString();
                JSONObject settings = new JSONObject();
                settings.put("FIELD_ID",fieldId);
                settings.put("FIELD_NAME",AutomationSettingsUtil.getI18NString(fieldName));
                fields.put(settings);
            }
            fieldSettings.put("FIELD_SETTINGS",fields);
            return fieldSettings;
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception while getting Fields "+e);
        }
        return null;
    }
    
    /**
     * OPTIONS always holds a JSON array serialised as a string, "[]" unless the configured method
     * supplies one; KEY carries the field name from AutomationSettingsUtil.getFieldName.
     */
    public static JSONObject getFieldOptions(JSONObject params)
    {
        JSONObject settings = new JSONObject();
        settings.put("OPTIONS",new JSONArray().toString());
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            long moduleId = params.getLong("moduleId");
            long fieldId = params.getLong("fieldId");
            settings.put("KEY",AutomationSettingsUtil.getFieldName(fieldId));
            Criteria moduleCriteria = new Criteria(new Column("RMPBackupAutomationModuleVsField","MODULE_ID"),moduleId,QueryConstants.EQUAL);
            Criteria criteria = new Criteria(new Column("RMPBackupAutomationModuleVsField","FIELD_ID"),fieldId,QueryConstants.EQUAL).and(moduleCriteria);
            DataObject moduleVsFieldDobj = persistence.get("RMPBackupAutomationModuleVsField", criteria);
            Row row = moduleVsFieldDobj.getFirstRow("RMPBackupAutomationModuleVsField");
            String className = row.get("ACTION_CLASS").toString();
            String methodName = row.get("ACTION_METHOD").toString();
            Class clazz;
            Method method;
            JSONArray options;
            // An empty ACTION_METHOD means the field has no option list, so the default "[]" is
            // returned.
            if(methodName.equals(""))
            {
                return settings;
            }
            else
            {
                // The options come from the method configured for this field in the module mapping
                clazz = Class.forName(className);
                // getMethod finds only a public no-argument method, and invoke passes the Class
                // object as receiver, which only a static method accepts; the result must be a
                // JSONArray, or the cast throws and OPTIONS stays "[]".
                method = clazz.getMethod(methodName);
                options = (JSONArray)method.invoke(clazz);
            }
            settings.put("OPTIONS",options.toString());
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception while getting FieldOptions "+e);
        }
        return settings;
    }
}
