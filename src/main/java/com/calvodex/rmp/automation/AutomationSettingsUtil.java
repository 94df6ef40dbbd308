/*
 * Static helpers for backup automation policies. They translate match operators between "AND"/"OR"
 * and 0/1, and look up fields and policies in the RMPBackupAutomationFields and
 * RMPBackupAutomationPolicy tables. They also map module ids to backup class names and localized
 * field labels to column names, and record each policy run. A run is audited in two steps:
 * addAutomationPolicyAuditInfo inserts a row and returns its UNIQUE_ID, and
 * updateAutomationPolicyStatus later uses that id to set status, duration and items.
 * updateLastRunStatus separately flags the policy row. Most lookups log failures and return a
 * sentinel such as -1, "" or an empty array, while getFieldName and updateLastRunStatus throw
 * DataAccessException.
 */
package com.calvodex.rmp.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;

public class AutomationSettingsUtil 
                {
		public static int getConditionMatchingCriteria(String condition)
		    {
			// "AND" maps to 0 and every other string, including "OR", maps to 1; a null condition
			// throws a NullPointerException to the caller, since nothing here catches it.
			if(condition.equals("AND"))
			    {
			    return 0;
			    }
			return 1;
		    }
		
		public static long getFieldId(String field)
		    {
			try
			    {
				// Finds the row whose FIELD_NAME equals field and returns its FIELD_ID; any
				// failure, such as a stored value that is not a Long, is logged and yields -1.
				Criteria criteria = new Criteria(new Column("RMPBackupAutomationFields", "FIELD_NAME"), field, QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationFields", criteria);
				Row row = dobj.getFirstRow("RMPBackupAutomationFields");
				long id = (long)row.get("FIELD_ID");
				return id;
			    }
			catch(Exception e)
			    {
				LogWriter.general.severe("Unable to Get Field Id: "+e);
			    }
			return -1;
		    }
		
		
		
		public static String getPolicyName(long id)
            {
            try
                {
                Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), Long.valueOf(id), QueryConstants.EQUAL);
                DataObject dobj = DataAccess.get("RMPBackupAutomationPolicy", criteria);
                Row row = dobj.getFirstRow("RMPBackupAutomationPolicy");
                String name = row.get("POLICY_NAME").toString();
                // Only these two default policies hold an i18n key as their stored name, so only
                // they are translated through the default-locale bundle; other names are returned
                // as stored, and "" is returned on any failure.
                if(name.equals("rmp.automation.default_delete_policy") || name.equals("rmp.automation.default_license_policy"))
                    {
                    name = getI18NString(name);
                    }
                return name;
                }
            catch(Exception e)
                {
                LogWriter.general.severe("Exception while getting policy name :"+e);
                }
            return "";
            }
		
		public static String getConditionMatchingCriteriaString(int criteria)
		    {
			// Reverses getConditionMatchingCriteria: 0 gives "AND", 1 gives "OR", and any other
			// value falls through to the "UNHANDLED CRITERIA" marker.
			switch (criteria)
			    {
				case 0:
				    return "AND";
				case 1:
				    return "OR";
			    }
			return  "UNHANDLED CRITERIA";
		    }
		
		
		
		
		
		public static String getActionClassName(long module_id)
		    {
			String className = "";
			try
			    {
				// Module 1 maps to the Office 365 backup class and module 2 to the SharePoint one;
				// any other id returns the empty className.
				if(module_id == 1)
				    {
					return "com.calvodex.rmp.office365.backup.O365BackupUtil";
				    }
				
				else if(module_id == 2)
				    {
					return "com.calvodex.rmp.sharepoint.backup.SPBackupUtil";
				    }
			    }
			catch(Exception e)
			    {
				LogWriter.general.severe("Exception While getting Action class path: ["+module_id+"]"+e);
			    }
			return className;
		    }
		
		public static String getFieldName(long id) throws DataAccessException
		    {
			// Unlike getFieldId, failures here propagate as DataAccessException instead of
			// becoming a sentinel value.
			Criteria criteria = new Criteria(new Column("RMPBackupAutomationFields", "FIELD_ID"), Long.valueOf(id), QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationFields", criteria);
			
			Row row = dobj.getFirstRow("RMPBackupAutomationFields");
			String name = row.get("FIELD_NAME").toString();
			return name;
		    }
		
		/**
		 * Collects the ids of policies whose name matches settingsValue using CONTAINS, with
		 * the final argument false. An empty array is returned both when nothing matches and when
		 * the query fails.
		 */
		public static long[] getFilteredPolicyIds(String settingsValue)
            {
            try
                {
                ArrayList<Long> list = new ArrayList<>();
                Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_NAME"), settingsValue, QueryConstants.CONTAINS, false);
                DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy", criteria);
                Iterator it = dobj.getRows("RMPBackupAutomationPolicy");
                while (it.hasNext())
                    {
                    Row row = (Row) it.next();
                    // Ids are first collected as boxed Longs because the match count is unknown,
                    // then copied into a primitive array of exactly that size.
                    list.add(((Long) row.get("POLICY_ID")).longValue());
                    }
                long ids[] = new long[list.size()];
                for (int i = 0; i < list.size(); i++)
                    {
                    ids[i] = list.get(i).longValue();
                    }
                return ids;
                }
            catch(Exception e)
                {
                LogWriter.general.severe("Exception Occurred While getting Filtered Policy Ids: "+e);
                }
            return new long[0];
            }
		
		public static void updateLastRunStatus(long policyId,boolean status) throws DataAccessException
		    {
			UpdateQuery query = new UpdateQueryImpl("RMPBackupAutomationPolicy");
			// The flag is stored as 1 for true and 0 for false on the row matched by POLICY_ID;
			// database errors propagate to the caller.
			query.setUpdateColumn("LAST_RUN_STATUS", status?1:0);
			Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), Long.valueOf(policyId), QueryConstants.EQUAL);
			query.setCriteria(criteria);
			CommonUtil.getPersistence().update(query);
		    }
		
		/**
		 * Gets Column in terms of database from field name
		 * @param name
		 * @return column
		 */
		public static String getColumnName(String name)
		    {
			
			// Labels are compared against default-locale strings, so name must be the label
			// exactly as shown in that locale; for example the label for rmp.adAttr.Email maps to
			// PRIMARY_SMTP_ADDRESS, and an unmatched name returns "".
			if(name.equals(getI18NString("rmp.automation.field.site_title")))
			    {
				return "TITLE";
			    }
			else if(name.equals(getI18NString("rmp.automation.field.parent_site")))
			    {
				return "PARENT_GUID";
			    }
			else if(name.equals(getI18NString("rmp.automation.field.site_url")))
			    {
				return "SITE_URL";
			    }
			else if(name.equals(getI18NString("rmp.sharepoint.site_type")))
			    {
				return "SITE_TYPE";
			    }
			else if(name.equals(getI18NString("rmp.adAttr.DisplayName")))
			    {
				return "DISPLAY_NAME";
			    }
			else if(name.equals(getI18NString("rmp.adAttr.Email")))
			    {
				return "PRIMARY_SMTP_ADDRESS";
			    }
			else if(name.equals(getI18NString("rmp.o365.mailbox.recipient_type")))
			    {
				return "MAILBOX_TYPE";
			    }
			else if(name.equals(getI18NString("rmp.recovery.Group")))
			    {
				return "MAILBOX_ID";
			    }
			return "";
		    }
		
		public static String getI18NString(String key)
		    {
			// Every lookup in this class goes through the default locale, not a per-user one.
			return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
		    }
		
		public static long addAutomationPolicyAuditInfo(long policyId,long module_id)
		    {
			try
			    {
				Row row = new Row("RMPBackupAutomationPolicyAudit");
				// generateValues fills the generated UNIQUE_ID before the insert, which is what
				// lets the id be read back from the row after it is added.
				DataAccess.generateValues(row);
				row.set("POLICY_ID", Long.valueOf(policyId));
				row.set("MODULE_ID", Long.valueOf(module_id));
				row.set("RUN_TIME", DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
				// The run starts out as "Failed" with an empty ITEMS_ADDED list, so a run that
				// never reaches updateAutomationPolicyStatus stays recorded as failed.
				row.set("ITEMS_ADDED", "[]");
				row.set("STATUS", "Failed");
				DataObject dobj = new WritableDataObject();
				dobj.addRow(row);
				DataAccess.add(dobj);
				// The returned id is the actionIdentifier that updateAutomationPolicyStatus
				// expects; -1 signals that no audit row was created.
				return (long)row.get("UNIQUE_ID");
			    }
			catch(Exception e)
			    {
				LogWriter.general.severe("Exception Occurred while adding Automation Policy Audit Info :"+e);
			    }
			return -1;
		    }
		
		public static void updateAutomationPolicyStatus(long actionIdentifier,String statusMsg,String itemsAdded,String itemsRemoved)
		    {
			try
			    {
				Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicyAudit", "UNIQUE_ID"), Long.valueOf(actionIdentifier), QueryConstants.EQUAL);
				// Both the current time and the stored RUN_TIME pass through the same timestamp
				// text and pattern, so their difference is consistent; for RUN_TIME 10:00:00 and
				// now 10:02:05 the duration is 125 seconds.
				long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
				long startTime =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(DataAccess.get("RMPBackupAutomationPolicyAudit", criteria).getFirstRow("RMPBackupAutomationPolicyAudit").get("RUN_TIME").toString()).getTime();
				
				
				long totalRunTime = (currentTime - startTime) / 1000;
				
				DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicyAudit", criteria);
				Row row = dobj.getFirstRow("RMPBackupAutomationPolicyAudit");
				
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupAutomationPolicyAudit");
				updateQuery.setUpdateColumn("STATUS", statusMsg);
				updateQuery.setUpdateColumn("DURATION", totalRunTime);
				// "-", in any letter case, means leave the column unchanged. ITEMS_ADDED is
				// appended to the stored JSON array, so "[]" plus "x" becomes ["x"], while
				// ITEMS_REMOVED is overwritten.
				if(!itemsAdded.equalsIgnoreCase("-"))
				    {
					JSONArray arr = row.get("ITEMS_ADDED")==null?new JSONArray():new JSONArray(row.get("ITEMS_ADDED").toString());
					arr.put(itemsAdded);
					updateQuery.setUpdateColumn("ITEMS_ADDED", arr.toString());
				    }
				if(!itemsRemoved.equalsIgnoreCase("-"))
				    {
					updateQuery.setUpdateColumn("ITEMS_REMOVED", itemsRemoved);
				    }
				updateQuery.setCriteria(criteria);
				CommonUtil.getPersistence().update(updateQuery);
			    }
			catch(Exception e)
			    {
				// Failures are logged and not rethrown, so callers cannot tell from this method
				// whether the status was saved.
				LogWriter.general.severe("Exception Occurred While Updating Status For Automation Policy :"+e);
			    }    
		    }
                }
