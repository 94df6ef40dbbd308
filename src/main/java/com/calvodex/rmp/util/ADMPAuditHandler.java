/*
 * Records audit entries for cloud backup and restore activity in the ADSM audit tables, and looks
 * up the account, user and action data those entries need. The Google and Azure wrappers differ
 * only in the module ID (1 or 2) and the default object name they pass to updateADMPAudit.
 * updateADMPAudit turns IDs into display text and builds a JSON audit object. updateADMPHDDAudit
 * then adds an audit row, an object row and property rows to one DataObject, filling generated
 * keys after each insert so later rows can point at earlier ones, and persists them in one update.
 * Most methods catch and print or log exceptions and return a default value instead of throwing.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPAuditHandler 
{

	/**
	 * Maps the response to status 1 when successful and 0 otherwise, and records "-" as the object
	 * name; any failure is printed and never reaches the caller.
	 */
	public static void updateADMPGoogleAudit(Long REQUEST_ID ,String loginname , String tenantName, int activity , 
			GResponse status) {
		try
		{
			updateADMPAudit(REQUEST_ID, loginname, activity, (status.isSuccessful() ? 1 : 0), tenantName, "-",new JSONArray(),1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void updateADMPGoogleAudit(Long REQUEST_ID ,String loginname , String tenantName, int activity ,GResponse status ,
			String objName) {
		try
		{
			updateADMPAudit(REQUEST_ID, loginname, activity, (status.isSuccessful() ? 1 : 0), tenantName, objName,new JSONArray(),1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the numeric status as given, for callers that already hold an operation status code
	 * rather than a GResponse.
	 */
	public static void updateADMPGoogleAudit(Long REQUEST_ID ,String loginname , String tenantName, int activity, int status, String objName)
	{
		try
		{
			updateADMPAudit(REQUEST_ID, loginname, activity, status, tenantName, objName,new JSONArray(),1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The Azure variants pass module ID 2, so getCategoryName labels their entries "Azure AD".
	 */
	public static void updateADMPAzureAudit(Long REQUEST_ID ,String loginname , String tenantName,int activity , int status)
	{
		try
		{
			updateADMPAudit(REQUEST_ID, loginname, activity, status, tenantName, "-", new JSONArray(), 2);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
		
	public static void updateADMPAzureAudit(Long REQUEST_ID ,String loginname , String tenantName,int activity , int status, String objName)
	{
		try
		{
			updateADMPAudit(REQUEST_ID, loginname, activity, status, tenantName, objName, new JSONArray(),2);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Builds the JSON shape that updateADMPHDDAudit reads: activity_id becomes a localized action
	 * name, moduleID a category, and status a string from GConstants.OperationStatus.
	 * activity_object, which is the tenant name when called from the wrappers, is stored as
	 * ACTIVITY_OBJECT and later lands in the object row's OBJECT_DOMAIN column.
	 */
	public static void updateADMPAudit(Long REQUEST_ID ,String loginname ,int activity_id , int status, String activity_object,String objectName,
			JSONArray extendedProp,int moduleID)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("ACTION_ID", REQUEST_ID);
			auditObject.put("CATEGORY_NAME", getCategoryName(moduleID));
			auditObject.put("TECHNICIAN_NAME", loginname);
			auditObject.put("ACTION_NAME", getActivityName(activity_id));
			auditObject.put("OBJECT_NAME", objectName);
			auditObject.put("ACTIVITY_OBJECT", activity_object);
			auditObject.put("EXTENDED_PROPERTIES", extendedProp);
			auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));
			ADMPAuditHandler.updateADMPHDDAudit(auditObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Prefers the "username" session attribute and falls back to the request's principal;
	 * request.getSession() creates a session if none exists. If there is no principal, the
	 * resulting exception is caught and "" is returned.
	 */
	public static String getLoginName(HttpServletRequest request)
	{
		String login_name = "";
		try
		{
			HttpSession session = request.getSession();
			login_name = (String) session.getAttribute("username");
			if(login_name == null)
			{
				login_name= request.getUserPrincipal().getName();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return login_name;
	}
	
	/**
	 * Only moduleID 2 yields "Azure AD"; every other value, including 1, yields "Google
	 * workspace".
	 */
	public static String getCategoryName(int moduleID)
	{
		String category = "Google workspace";
		try
		{
			if(moduleID == 2)
			{
				category = "Azure AD";
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return category;
	}
	
    /**
     * Looks up the activity's name in RMPHDTActivityTypes and uses that name as a key into the
     * default-locale JS message bundle. If no row matches or the query fails, "Backup" is returned
     * without localization.
     */
    private static String getActivityName(int activity_id)
    {
    	String activity_name = "Backup";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPHDTActivityTypes"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityTypes", "*"));
		    selectQuery.setCriteria(new Criteria(Column.getColumn("RMPHDTActivityTypes", "ACTIVITY_TYPE_ID"), activity_id, QueryConstants.EQUAL));
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    if (!dataObject.isEmpty()) {
		      Row row = dataObject.getFirstRow("RMPHDTActivityTypes");
		      activity_name = (String) row.get("ACTIVITY_NAME");
			  JsMessage resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale());
			  activity_name = resourceBundle.getString(activity_name);
		    }
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
    	return activity_name;	
    }    
    
	/**
	 * Returns the ACCOUNT_ID of the first restore operation with this identifier, or 1 when none
	 * matches or the lookup fails, so a missing record and account 1 give the same result.
	 */
	public static long getAccountIdRestore(long restore_id){
		long account_id = 1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "*"));
		    selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"), restore_id, QueryConstants.EQUAL));
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    if (!dataObject.isEmpty()) {
		      Row row = dataObject.getFirstRow("RMPGSuiteRestoreOperation");
		      account_id = (long) row.get("ACCOUNT_ID");
		    }
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
    	return account_id;	
	}
	
	/**
	 * Same lookup as getAccountIdRestore, keyed by BACKUP_ID in the backup schedule table, with
	 * the same default of 1.
	 */
	public static long getAccountIdBackup(long backup_id){
		long account_id = 1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
		    selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"),backup_id, QueryConstants.EQUAL));
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		    if (!dataObject.isEmpty()) {
		      Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
		      account_id = (long) row.get("ACCOUNT_ID");
		    }
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
    	return account_id;	
	}    

	/**
	 * Order matters: the details row must be added and its AUDIT_ID generated before the object
	 * row can reference it, and the object's OBJECT_ID must exist before property rows and the
	 * status are attached. Rows are persisted only by the final update. An exception thrown
	 * directly here skips that update and returns -1, while the helpers swallow their own
	 * exceptions, so the update still runs after a helper fails.
	 */
	public static Long updateADMPHDDAudit(JSONObject auditDetails)
	    {
	      try {
	        Long auditId = Long.valueOf(-1L);
	        RmpResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
	        String techName = auditDetails.getString("TECHNICIAN_NAME");
	        // If the technician name has no AaaLogin row, userProps is empty and LOGIN_ID is null.
	        Properties userProps = getUserDetails(techName, null);
	        Long LOGIN_ID = (Long)userProps.get("LOGIN_ID");
	        String CATEGORY_NAME = auditDetails.getString("CATEGORY_NAME");
	        String OBJECT_NAME = auditDetails.getString("OBJECT_NAME");
	        // ACTION_ID is passed as the report ID and the request ID is fixed at 0; the module
	        // name is an i18n key, not display text.
	        auditId = fillADMPAuditDetails(LOGIN_ID, null, Long.valueOf(auditDetails.getLong("ACTION_ID")), auditDetails.getString("ACTION_NAME"), CATEGORY_NAME, null, auditDataObj, resourceBundle, "admp.deleg.hdt_deleg.rmp_mgmt", 0L);

	        Hashtable auditInfo = new Hashtable();
	        JSONArray extendedProperties = auditDetails.getJSONArray("EXTENDED_PROPERTIES");
	        ArrayList<Properties> propsList = new ArrayList<Properties>();
	        // Each extended property must be an object with KEY and VALUE strings. These become
	        // single-valued entries, so fillAuditObjectProperties stores one row for each.
	        for (int i = 0; i < extendedProperties.length(); i++) {
	          JSONObject json = (JSONObject)extendedProperties.get(i);
	          Properties property = new Properties();
	          property.put("ATTRIB_LDAP_NAME", json.getString("KEY"));
	          property.put("ATTRIB_VALUE", json.getString("VALUE"));
	          propsList.add(property);
	        }
	        String statusMsg = auditDetails.getString("STATUS");
	        // OBJECT_NAME becomes the object row's name and ACTIVITY_OBJECT its domain. No user
	        // index is passed, so fillAuditObjectStatus later finds the row by object_id.
	        Long objectId = fillAuditObjDetails(auditId, null, null, OBJECT_NAME, auditDetails.getString("ACTIVITY_OBJECT"), null, auditDataObj,false,false);
	        auditInfo.put("object_id", objectId);

	        fillAuditObjectProperties(objectId, propsList, auditDataObj);
	        auditInfo.put("error_msg", statusMsg);
	        fillAuditObjectStatus(auditInfo, auditDataObj);
	        CommonUtil.getPersistence().update(auditDataObj);
	        return auditId;
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	      return Long.valueOf(-1L);
	    }	
	
	
	/**
	 * Finds the object row already added to auditDataObj, by object_id when present and otherwise
	 * by user_index. It writes AUDIT_TYPE from the "error_status" entry and STATUS from
	 * "error_msg"; Hashtable.get returns null for absent keys, so a missing entry sets its column
	 * to null.
	 */
	public static void fillAuditObjectStatus(Hashtable auditInfo , DataObject auditDataObj)
	{
		try
	    {
	      Criteria crit = null;
	      if(auditInfo.get("object_id") != null)
	      {
	        crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), auditInfo.get("object_id"), QueryConstants.EQUAL);
	      }
	      else
	      {
	        crit = new Criteria(Column.getColumn("ADSMAuditObjs", "USER_INDEX"), auditInfo.get("user_index"), QueryConstants.EQUAL);      
	      }
	      Row objRow = auditDataObj.getRow("ADSMAuditObjs", crit);
	      objRow.set("AUDIT_TYPE", auditInfo.get("error_status"));
	      objRow.set("STATUS", auditInfo.get("error_msg"));
	      auditDataObj.updateRow(objRow);
	    }
	    catch(Exception ex)
	    {
	      ex.printStackTrace();      
	    }
		
	}
	
	/**
	 * Writes one fixed Google workspace audit entry for the given login, bypassing the
	 * activity-name and status lookups that updateADMPAudit performs.
	 */
	public static void sample(String loginname)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("ACTION_ID", 100041L);
			auditObject.put("CATEGORY_NAME", "Google workspace");
			auditObject.put("TECHNICIAN_NAME", loginname);
			auditObject.put("ACTION_NAME", "TRIGGERED BACKUPPP");
			auditObject.put("OBJECT_NAME","-");
			auditObject.put("ACTIVITY_OBJECT", "audit-test@tenant.example");
			auditObject.put("EXTENDED_PROPERTIES",new JSONArray());
			auditObject.put("STATUS", "Success");
			
			
			ADMPAuditHandler.updateADMPHDDAudit(auditObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}
	
	/**
	 * Matches AaaLogin by name and, when domainName is non-null, also by domain; with several
	 * matches only the row returned by getRow is read. No match or a failure gives an empty
	 * Properties.
	 */
	public static Properties getUserDetails(String techname , String domainName) 
	{
		Properties prop = new Properties();
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), techname, QueryConstants.EQUAL);
			if(domainName != null)
			{
				crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			}
			DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
			if (!obj.isEmpty()) 
			{
				Row objRow = obj.getRow("AaaLogin");
				domainName = (String) objRow.get("DOMAINNAME");
				String loginName = (String) objRow.get("NAME");
				Long userId = (Long) objRow.get("USER_ID");
				Long loginId = (Long) objRow.get("LOGIN_ID");
				
				prop.setProperty("DOMAINNAME", domainName);
				prop.setProperty("NAME", loginName);
				prop.put("USER_ID", userId);
				prop.put("LOGIN_ID", loginId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}
	/**
	 * propsList entries must be Hashtables, which Properties objects are. An entry whose
	 * ATTRIB_VALUE_COUNT is set and is neither "0" nor "1" holds an ArrayList of values joined as
	 * "[a], [b], [c]". Every other entry takes ATTRIB_VALUE, then ATTRIB_AND_VALUE, then "" as its
	 * single value.
	 */
	public static void fillAuditObjectProperties(Long objectId,ArrayList propsList ,DataObject auditDataObj)
	{
	  try
	  {
		StringBuffer str = null;
        int j;
	    int size = propsList.size();
	    for (int i = 0; i < size; i++) {
	      Hashtable attrib = (Hashtable)propsList.get(i);
	      Row row = new Row("ADSMAuditObjProps");
	      row.set("OBJECT_ID", objectId);
	      row.set("PROP_DISP_NAME", attrib.get("ATTRIB_DISP_NAME"));
	      row.set("PROP_LDAP_NAME", attrib.get("ATTRIB_LDAP_NAME"));
	      if ((attrib.get("ATTRIB_VALUE_COUNT") != null) && (!attrib.get("ATTRIB_VALUE_COUNT").toString().equals("0")) && (!attrib.get("ATTRIB_VALUE_COUNT").toString().equals("1"))) {
	        ArrayList list = (ArrayList)attrib.get("ATTRIB_VALUE");
	        str = new StringBuffer();
	        if (list.size() > 0) {
	          str.append("[");
	          str.append(list.get(0));
	          str.append("]");
	        }
	        for (j = 1; j < list.size(); j++) {
	          if (str.length() == 0) {
	            str.append("[");
	          }
	          else {
	            str.append(", [");
	          }
	          str.append(list.get(j));
	          str.append("]");
	          // Long multi-valued properties are split across several rows
	          if (str.length() > 50000)
	          {
	            // Once the joined text passes 50000 characters, the current row is added and a
	            // fresh row with the same object and names is started. The next value then begins
	            // with "[" rather than ", [" because the buffer is empty. Only values after the
	            // first are checked, so the first value alone is never split.
	            row.set("PROP_VALUE", str.toString());
	            auditDataObj.addRow(row);
	            row = new Row("ADSMAuditObjProps");
	            row.set("OBJECT_ID", objectId);
	            row.set("PROP_DISP_NAME", attrib.get("ATTRIB_DISP_NAME"));
	            row.set("PROP_LDAP_NAME", attrib.get("ATTRIB_LDAP_NAME"));
	            str = new StringBuffer();
	          }
	        }
	        // If a flush consumed every value, the buffer is empty here, and the last fresh row is
	        // still added below without a PROP_VALUE.
	        if ((list.size() > 0) && (str.length() != 0)) {
	          String value = str.toString();
	          row.set("PROP_VALUE", value);
	        }
	      }
	      else {
	        String value = "";
	        if (attrib.get("ATTRIB_VALUE") != null)
	          value = attrib.get("ATTRIB_VALUE").toString();
	        else if (attrib.get("ATTRIB_AND_VALUE") != null) {
	          value = attrib.get("ATTRIB_AND_VALUE").toString();
	        }
	        row.set("PROP_VALUE", value);
	      }
	      auditDataObj.addRow(row);
	    }
	  }
	  catch(Exception ex) {
		  ex.printStackTrace();
	  }
	}
/**
 * Adds one ADSMAuditObjs row and reads back its generated OBJECT_ID, returning 0 if anything
 * fails. A userIndex goes to FOLDER_INDEX when objectLdapGuid is "fsm", and each backslash in the
 * name is then replaced, e.g. "a\b" becomes "a:BACKSLASH:b"; otherwise the userIndex goes to
 * USER_INDEX.
 */
public static Long fillAuditObjDetails(Long auditId, Long userIndex, Long templateCategoryId ,String objectName,String objectDomain, String objectLdapGuid,DataObject auditDataObj,Boolean isMobile,Boolean isWorkFlow) {


	  Long objectId = Long.valueOf(0L);
	  try
	  {
	    Row row = new Row("ADSMAuditObjs");
	    row.set("AUDIT_ID", auditId);
	    row.set("AUDIT_TIME", Long.valueOf(System.currentTimeMillis()));
	    if (userIndex != null) {
	      if ((objectLdapGuid != null) && (objectLdapGuid.equals("fsm"))) {
	        row.set("FOLDER_INDEX", userIndex);
	        objectName = objectName.replaceAll("\\\\", ":BACKSLASH:");

	      }
	      else
	      {
	        row.set("USER_INDEX", userIndex);
	      }
	    }

	    if (templateCategoryId != null) {
	      row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
	    }

	    row.set("OBJECT_NAME", objectName);
	    row.set("OBJECT_DOMAIN", objectDomain);
	    row.set("IS_WORKFLOW_MODE" , isWorkFlow);

	    auditDataObj.addRow(row);
	    // Generated values are filled in the DataObject itself, so OBJECT_ID can be read from the
	    // row before anything is persisted.
	    DataAccess.fillGeneratedValues(auditDataObj);
	    objectId = (Long)row.get("OBJECT_ID");
	  }
	  catch (Exception ex) 
	  {
	    ex.printStackTrace();
	  }
	  return objectId;
	}
	/**
	 * The join is an inner join and the match is on the mapped RMP activity id. Only the first
	 * ADMPActionDetails row is used; no match gives empty properties.
	 */
	public static Properties getActionProps(Long actionId)throws Exception{
		SelectQuery query =  new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("ADMPActionDetails", "RMPActionsMappingTable",
		        new String[] { "ACTION_ID" }, new String[] { "ADMP_ACTION_ID" },
		        Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("RMPActionsMappingTable", "RMP_ACTIVITY_ID"), actionId,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Properties actionProp = new Properties();
		if(!dataObject.isEmpty()){
			Row row = dataObject.getRow("ADMPActionDetails");
			actionProp.put("ACTION_ID", (Long) row.get("ACTION_ID"));
			actionProp.put("ACTION_NAME", (String) row.get("ACTION_NAME"));
		}
		return actionProp;
	}

	/**
	 * Reads FULL_NAME through the cached persistence, joining AaaLogin to match the login ID. With
	 * no match, or on failure, the i18n key itself is returned, not resolved text.
	 */
	public static String getFullName(Long loginId)
	{
		String fullName = "admp.workflow.viewrequest.common.text.unknown";
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			selectQuery.setCriteria(cri);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(selectQuery);
			if(!dataObj.isEmpty())
				fullName = (String)dataObj.getFirstValue("AaaUser","FULL_NAME");

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fullName;
	}
	/**
	 * Adds one ADSMAuditDetails row and generates its AUDIT_ID. It then adds one ADSMAuditAttribs
	 * row for each attribute Hashtable, carrying that ID and the entry's ATTRIB_ID. reportId is
	 * stored as an int, and a null reportId throws inside the try, so 0 is returned.
	 */
	public static Long fillADMPAuditDetails(Long loginID, String domainName, Long reportId, String actionName, String actionCategory , ArrayList attributeList, DataObject auditDataObj, RmpResourceBundle resourceBundle, String moduleName,Long requestId) 
	{
		Long auditId = Long.valueOf(0L);
		try 
		{
			Row row = new Row("ADSMAuditDetails");
			row.set("AUDIT_TIME", Long.valueOf(System.currentTimeMillis()));
			row.set("LOGIN_ID",loginID);
			row.set("TECHNICIAN_NAME",getFullName(loginID));
			row.set("CLIENT_ID", domainName);
			row.set("REPORT_ID", Integer.valueOf(reportId.intValue()));
			row.set("REQUEST_ID", requestId);
			// A null or empty module name is stored as "-".
			if (moduleName != null && !moduleName.isEmpty()) {
				row.set("MODULE_NAME", moduleName);
			} else {
				row.set("MODULE_NAME", "-");
			}
			row.set("REQUEST_ID" , requestId);
			row.set("ACTION_NAME", actionName);
			row.set("ACTION_CATEGORY", actionCategory);
			auditDataObj.addRow(row);
			DataAccess.fillGeneratedValues(auditDataObj);
			auditId = (Long) row.get("AUDIT_ID");
			if (attributeList != null) {
				for (int i = 0; i < attributeList.size(); i++) 
				{
					Row attribRow = new Row("ADSMAuditAttribs");
					Hashtable hash = (Hashtable) attributeList.get(i);
					attribRow.set("AUDIT_ID", auditId);
					attribRow.set("ATTRIB_ID", hash.get("ATTRIB_ID"));	
					auditDataObj.addRow(attribRow);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return auditId;
	}
}
