/*
 * Manages delegation roles stored in ADSRoles: paged listing with name and user filters, creating
 * or updating a role with its granted actions, deleting, and building the action tree used for
 * role settings. Saving a role is an ordered chain: write the ADSRoles row, replace its
 * ADSRoleVsActions links, derive tab and left-menu links from those links in updateRoleVsTabs,
 * then refresh every user's layout. Other helpers resolve role names and ids for a user, gather
 * the API rows those roles grant, and write delegation audit entries. Lookups that fail are mostly
 * logged and return an empty, zero or null result rather than throwing.
 */
package com.calvodex.rmp.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HDTRoleHandler
{
	/**
	 * Returns a JSON object with ROLES and, when isCountNeeded is true, COUNT; on any exception
	 * the error is logged and whatever was filled so far is returned. pageNumber and isAsc are
	 * required, and size defaults to 25.
	 */
	public static JSONObject getRoleDetails(JSONObject requestDetails)
	{
		JSONArray roles=null;
		JSONObject dataModel=null, roleObject;
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
		try
		{
			dataModel = new JSONObject();
			Criteria crit = null;
			int pageNumber=requestDetails.getInt("pageNumber");
			int size = requestDetails.has("size") ? requestDetails.getInt("size") : 25;
			Boolean isAsc=requestDetails.getBoolean("isAsc");
			roleObject= requestDetails.has("ROLE_DETAILS") ? requestDetails.getJSONObject("ROLE_DETAILS") : null;
			// An empty ROLE_NAME adds no filter, so every role is listed; a non-empty one matches
			// any role name containing it.
			if(roleObject != null && roleObject.has("ROLE_NAME") && !roleObject.getString("ROLE_NAME").equals(""))
 			{
				crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleObject.getString("ROLE_NAME"), QueryConstants.CONTAINS,false);
			}
			String userName = (roleObject != null)? roleObject.optString("USER_NAME", ""):"";
			SelectQuery query=new SelectQueryImpl(Table.getTable("ADSRoles"));
			query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
			query.setCriteria(crit);
			SortColumn sortCol=new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), isAsc);
			query.addSortColumn(sortCol);
			// Range start is one-based: pageNumber 0 with size 25 starts at row 1, and pageNumber
			// 2 starts at row 51.
			query.setRange(new Range(pageNumber*size+1, size));
			DataObject dObj=CommonUtil.getPersistence().get(query);
			// With no matching rows ROLES stays null rather than an empty array.
			if(!dObj.isEmpty())
			{
				roles = new JSONArray();
				Iterator techRows=dObj.getRows("ADSRoles");
				while (techRows.hasNext()) 
				{
					JSONObject roleDetails = new JSONObject();
					Row techRow = (Row) techRows.next();
					Long roleId = (Long)techRow.get("ROLE_ID");
					roleDetails.put("ROLE_ID", roleId);
					roleDetails.put("ROLE_NAME", techRow.get("ROLE_NAME"));
					// The stored description is used as a resource bundle key, so the translated
					// text is returned.
					roleDetails.put("ROLE_DESC", techRow.get("ROLE_DESCRIPTION") != null ? resBundle.getString(techRow.get("ROLE_DESCRIPTION").toString()) : techRow.get("ROLE_DESCRIPTION"));
					JSONArray technicians = RoleHandler.getAssociatedUsers(roleId, userName);
					roleDetails.put("TECHNICIANS",technicians);
					// When a user name filter is given, roles with no matching technician are
					// dropped after paging, so a page can hold fewer than size entries.
					if(!userName.equals("")){
						if(technicians.length()<=0){
							continue;
						}
					}
					roles.put(roleDetails);
				}
			}
			dataModel.put("ROLES",roles);
			if(requestDetails.getBoolean("isCountNeeded"))
			{
				// The count reuses only the role name criteria, so it does not reflect the user
				// name filter.
				int count=getRoleCount(crit);
				dataModel.put("COUNT", count);
			}
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in getRoleDetails : "+LogWriter.getStackTrace(ex));
		}
		return dataModel;
	}

	/**
	 * Builds the full action tree from ADSActions, starting at rows whose PARENT_ACTION_ID is
	 * null, with no depth limit; returns an empty array if loading fails.
	 */
	public static JSONArray getRoleSettings()
	{
		JSONArray roles = new JSONArray();
		try
		{
			SelectQuery query=new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			SortColumn sortCol=new SortColumn(Column.getColumn("ADSActions","PRIORITY"), true);
			DataObject dObj=CommonUtil.getPersistence().get(query);
			// Rows are sorted in memory by PRIORITY, ascending, so each level of the tree is
			// emitted in that order.
			dObj.sortRows("ADSActions", new SortColumn[]{sortCol});
			roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in getRoleSettings : "+LogWriter.getStackTrace(ex));
		}
		return roles;
	}

	/**
	 * Recursively collects the children of menuId, with null selecting root rows; toDepth -1 means
	 * unlimited and otherwise stops descending once currentDepth reaches toDepth. Returns null
	 * when menuId has no child rows, and an empty array when every child is skipped.
	 */
	public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth) throws JSONException, DataAccessException
	{
		JSONArray fLMenus = null;
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
		Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, QueryConstants.EQUAL);
		Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
		while (fLIt.hasNext()) 
		{
			boolean hasSubMenu = false;
			JSONObject fLMDetails = new JSONObject();
			// The array is created before the skip check below, which is why all-skipped children
			// give an empty array instead of null.
			if (fLMenus==null) {
				fLMenus = new JSONArray();
			}
			Row fLR = fLIt.next();
			// These two actions are left out of the tree together with their whole subtree.
			if(fLR.get("ACTION_NAME").equals("VIRTUAL_ENVIRONMENT") || fLR.get("ACTION_NAME").equals("WINDOWS_SERVER"))
			{
				continue;
			}
			List<String> fLCs = fLR.getColumns();
			Long newMenuId = (Long) fLR.get("ACTION_ID");
			for (String column : fLCs)
			{
				// Only non-null columns are copied, and DISPLAY_NAME is translated through the
				// resource bundle as a key.
				if (fLR.get(column) != null) 
				{
                    if(column.equalsIgnoreCase("DISPLAY_NAME")){
						fLMDetails.put(column,resBundle.getString((String) fLR.get(column)));
					}
					else{
						fLMDetails.put(column, fLR.get(column));
					}
				}
			}
			// The recursion happens only if at least one row names this action as parent and the
			// depth limit allows going deeper.
			if ((dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId, QueryConstants.EQUAL)) != null) && (toDepth == -1 || currentDepth < toDepth)) {
				JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth+1, toDepth);
				if(subMenu != null && subMenu.length()>0){
					// DEPTH is the height below this node, taken from the first child only: a node
					// whose first child is a leaf gets 1, and a leaf gets 0.
					if(subMenu.getJSONObject(0).has("DEPTH")){
						fLMDetails.put("DEPTH",subMenu.getJSONObject(0).optInt("DEPTH") + 1);
					}
					else{
						fLMDetails.put("DEPTH",0);
					}
					fLMDetails.put("SUB_MENU",subMenu);	
				}
			}
			else{
				fLMDetails.put("DEPTH",0);
			}
			// LEVEL is the distance from the root, so root rows have 0.
			fLMDetails.put("LEVEL",currentDepth);
			fLMenus.put(fLMDetails);
		}
		return fLMenus;
	}	

	/**
	 * Throws IllegalStateException carrying an i18n key when the role is the Admin role; otherwise
	 * returns true.
	 */
	public static boolean assertNotReadOnlyRole(Long roleId) throws DataAccessException,JSONException
	{
		if(isSuperAdminRole(roleId))
		{
			throw new IllegalStateException("rmp.delegation.roles.admin_cant_change");
		}
		return true;
	}

	/**
	 * True only when a row exists with both this ROLE_ID and the name Admin.
	 */
	public static boolean isSuperAdminRole(Long roleId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSRoles","ROLE_NAME"),"Admin",QueryConstants.EQUAL,false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleId,QueryConstants.EQUAL,false));
		DataObject dO=CommonUtil.getPersistence().get("ADSRoles",criteria);
		return dO.size("ADSRoles") > 0;
	}

	/**
	 * True only when the user's first AaaLogin row has login name admin in the product's built-in
	 * authentication domain.
	 */
	public static boolean isDefaultAdmin(Long userId) throws Exception
	{
		Criteria userIdCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",userIdCriteria);
		Row row = dataObject.getFirstRow("AaaLogin");
		return row.get("DOMAINNAME").toString().equals("RecoveryManager Plus Authentication") && row.get("NAME").toString().equals("admin");
	}

	/**
	 * Works as a uniqueness check: it throws with an i18n key when the name exists and otherwise
	 * returns false, so it never returns true.
	 */
	public static boolean isRoleNamePresent(String roleName) throws Exception
	{
		DataObject dO=CommonUtil.getPersistence().get("ADSRoles",new Criteria(Column.getColumn("ADSRoles","ROLE_NAME"),roleName,QueryConstants.EQUAL,false));
		if(dO.size("ADSRoles") > 0)
		{
			throw new Exception("rmp.delegation.roles.role_name_present");
		}
		return false;
	}

	/**
	 * With ROLE_ID the existing row is updated; without it a new row is inserted and the generated
	 * ROLE_ID is written back into roleDetails. ACTIONS is required and fully replaces the role's
	 * action links, and the steps after it depend on those links being saved first.
	 */
	public static void createOrUpdateRole(JSONObject roleDetails) throws Exception
	{
		if(roleDetails.has("ROLE_ID"))
		{
			roleDetails.put("MODIFIED_TIME",System.currentTimeMillis());
			Criteria crit=new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleDetails.getLong("ROLE_ID"),QueryConstants.EQUAL);
			CommonUtil.updateRow("ADSRoles",crit,roleDetails);
		}
		else
		{
			// Only keys that match ADSRoles column names are copied, each converted to that
			// column's type, so extra keys in roleDetails are ignored.
			DataObject dataObj = DBHandler.getPersistenceObject().constructDataObject();
			Row newRow = new Row("ADSRoles");
			List<String> columns = newRow.getColumns();
			Iterator columnIterator = columns.iterator();
			while(columnIterator.hasNext())
			{
				String column = (String) columnIterator.next();
				if(roleDetails.has(column))
				{
					Object value = MetaDataUtil.convert(roleDetails.get(column) ,newRow.getColumnType(column));
					newRow.set(column,value);
				}
			}
			dataObj.addRow(newRow);
			DBHandler.getPersistenceObject().add(dataObj);
			// ROLE_ID is read after the add because the value is filled in on insert; the link
			// rows below need it.
			roleDetails.put("ROLE_ID",newRow.get("ROLE_ID"));
		}
		WritableDataObject writableDo=new WritableDataObject();
		Criteria crit=new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleDetails.getLong("ROLE_ID"),QueryConstants.EQUAL);
		// All existing action links are deleted before the new set is written, so a role saved
		// with an empty ACTIONS array ends with no actions.
		CommonUtil.getPersistence().delete(crit);
		JSONArray actions=roleDetails.getJSONArray("ACTIONS");
		for(int i=0;i<actions.length();i++)
		{
			Row roleVsActions=new Row("ADSRoleVsActions");
			roleVsActions.set("ROLE_ID",roleDetails.getLong("ROLE_ID"));
			roleVsActions.set("ACTION_ID",actions.getLong(i));
			writableDo.addRow(roleVsActions);
		}
		CommonUtil.getPersistence().update(writableDo);
		roleDetails.put("ROLE_ID",roleDetails.getLong("ROLE_ID"));
		// Must run after the action links are written, since it derives tabs and menus from
		// ADSRoleVsActions.
		updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));
		RMPTechnicianHandler.updateLayoutForAllUsers();
	}

	/**
	 * Rebuilds the role's RMPRoleVsTab and RMPRoleVsLHSMenu links from its granted actions: Tabs
	 * actions match RMPTabs by name, and SubTabs actions match RMPLHSMenus after getMenuName
	 * mapping. Old links are deleted first, and all new links are written in one update at the
	 * end.
	 */
	public static void updateRoleVsTabs(Long roleId) throws Exception
	{
		WritableDataObject writableDo=new WritableDataObject();
		Criteria crit=new Criteria(Column.getColumn("RMPRoleVsTab","ROLE_ID"),roleId,QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(crit);
		SelectQuery query=new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("ADSActions","ADSRoleVsActions",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ADSActions","ADSActionTypes",new String[]{"ACTION_TYPE_ID"},new String[]{"TYPE_ID"},Join.INNER_JOIN));
		crit = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleId,QueryConstants.EQUAL);
		crit= crit.and(new Criteria(Column.getColumn("ADSActionTypes","TYPE_NAME"),"Tabs",QueryConstants.EQUAL));
		query.setCriteria(crit);
		ArrayList selectedTabs=new ArrayList();
		DataObject dObj=CommonUtil.getPersistence().get(query);
        Iterator itr=dObj.getRows("ADSActions");
        while(itr.hasNext())
        {
        	Row row=(Row)itr.next();
        	selectedTabs.add(row.get("ACTION_NAME"));
        }
        // An action counts as a tab only if its ACTION_NAME equals a TAB_NAME; unmatched names
        // simply add nothing.
        crit=new Criteria(Column.getColumn("RMPTabs","TAB_NAME"),selectedTabs.toArray(),QueryConstants.IN);
        dObj=CommonUtil.getPersistence().get("RMPTabs", crit);
        Iterator itr1=dObj.getRows("RMPTabs");
        while(itr1.hasNext())
        {
        	Row row=(Row)itr1.next();
        	Row roleVsTab=new Row("RMPRoleVsTab");
        	roleVsTab.set("ROLE_ID",roleId);
        	roleVsTab.set("TAB_ID",row.get("TAB_ID"));
        	writableDo.addRow(roleVsTab);
        }
  		
		// The same joined query is reused with only the action type changed to SubTabs.
		crit = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleId,QueryConstants.EQUAL);
		crit= crit.and(new Criteria(Column.getColumn("ADSActionTypes","TYPE_NAME"),"SubTabs",QueryConstants.EQUAL));
		query.setCriteria(crit);
		dObj=CommonUtil.getPersistence().get(query);
		ArrayList delegatedLHS=new ArrayList();
		Iterator itr2=dObj.getRows("ADSActions");
        while(itr2.hasNext())
        {
        	Row row=(Row)itr2.next();
        	// For example a SubTabs action named AZ maps to the AZURE menu, while names without a
        	// mapping are used unchanged.
        	String tab=getMenuName(row.get("ACTION_NAME").toString());
        	delegatedLHS.add(tab);
        }
        Criteria deleteCrit = new Criteria(Column.getColumn("RMPRoleVsLHSMenu", "ROLE_ID"),roleId, QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(deleteCrit);
        crit=new Criteria(Column.getColumn("RMPLHSMenus","MENU_NAME"),delegatedLHS.toArray(),QueryConstants.IN);
        dObj=CommonUtil.getPersistence().get("RMPLHSMenus", crit);
        Iterator itr3=dObj.getRows("RMPLHSMenus");
        while(itr3.hasNext())
        {
        	Row row=(Row)itr3.next();
        	Row roleVsMenu=new Row("RMPRoleVsLHSMenu");
        	roleVsMenu.set("ROLE_ID",roleId);
        	roleVsMenu.set("MENU_ID",row.get("MENU_ID"));
        	writableDo.addRow(roleVsMenu);
        }
		CommonUtil.getPersistence().update(writableDo);
	}

	/**
	 * Maps settings action names to their left-menu names; any other name is returned as it is.
	 */
	public static String getMenuName(String actionName)
	{
		switch (actionName)
		{
			case "EXCHANGE_SETTINGS" : 
				return "EXCHANGE_OPERATIONS";
			case "SHAREPOINT_SETTINGS" : 
				return "SHAREPOINT_OPERATIONS";
			case "AZ" : 
				return "AZURE";
			case "GSUITE_SETTINGS" : 
				return "GSUITE_OPERATIONS";
			case "WORKDRIVE_SETTINGS" :
				return "WORKDRIVE_OPERATIONS";
			default : return actionName;
		}
	}
	
	/**
	 * Returns ROLE_DETAILS, with the description translated as a bundle key, plus IS_SUPER_ADMIN,
	 * READ_ONLY and ACTIONS. READ_ONLY is always false here.
	 */
	public static JSONObject getRoleSettings(Long roleId) throws Exception
	{
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
		JSONObject roleDetails = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleId,QueryConstants.EQUAL);
		DataObject dO=CommonUtil.getPersistence().get("ADSRoles",crit);
		Row row =dO.getFirstRow("ADSRoles");
		JSONObject role = row.getAsJSON();
		role.putOpt("role_description", resBundle.getString(role.optString("role_description")));
		roleDetails.put("ROLE_DETAILS",role);
		boolean isSuperAdmin = HDTRoleHandler.isSuperAdminRole(roleId);
		roleDetails.put("IS_SUPER_ADMIN", isSuperAdmin);
		roleDetails.put("READ_ONLY",false);
		// The Admin role is reported as holding every ACTION_ID in ADSActions, whatever links it
		// has stored.
		if(isSuperAdmin)
		{
			roleDetails.put("ACTIONS", new JSONArray(DBUtil.getColumnValuesAsArray("ADSActions", "ACTION_ID", (Criteria)null)));
		}
		else
		{
			JSONArray actions=new JSONArray();
			crit = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleId,QueryConstants.EQUAL);
			dO=CommonUtil.getPersistence().get("ADSRoleVsActions",crit);
			Iterator itr=dO.getRows("ADSRoleVsActions");
			while(itr.hasNext())
			{
				row=(Row)itr.next();
				actions.put(row.get("ACTION_ID"));
			}
			roleDetails.put("ACTIONS",actions);
		}
		return roleDetails;
	}

	/**
	 * Refuses, with an i18n key, to delete a role that still has any associated user, which is
	 * checked with no user name filter.
	 */
	public static void deleteRole(Long roleId) throws Exception
	{
		JSONArray technicians = RoleHandler.getAssociatedUsers(roleId,null);
		if(technicians.length()>0)
		{
			throw new Exception("rmp.delegation.cannot_delete_role_technician");
		}
		Criteria crit = new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),roleId,QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(crit);
	}

	/**
	 * Counts by loading every matching row and returns 0 on failure; a null criteria counts all
	 * roles.
	 */
	public static int getRoleCount(Criteria crit)
	{
		int count=0;
		try
		{
			SelectQuery query=new SelectQueryImpl(Table.getTable("ADSRoles"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
		 	DataObject dObj=CommonUtil.getPersistence().get(query);
			count = dObj.size("ADSRoles");
		}
		catch(Exception exception)
		{
			LogWriter.general.severe("Exception in HDTRoleHandler.getRoleCount : "+ LogWriter.getStackTrace(exception));
		}
		return count;
	}
	
	/**
	 * Returns the audit handler's result, or 0 when no user credential is present or writing
	 * fails. Parameters, when given, are nested under NORMAL inside AUDIT_PARAMS.
	 */
	public static long fillAuditDetails(long categoryId,String activityObject,int activityTypeId,String status, JSONObject parameters) 
	{
		try 
		{
			JSONObject auditObject = new JSONObject();
			Credential credential = AuthUtil.getUserCredential();
			if(credential==null)
			{
				return 0;
			}
			auditObject.put("LOGIN_ID",credential.getLoginId());
			auditObject.put("MODULE_ID",RMPAuditHandler.DELEGATION);
			auditObject.put("CATEGORY_ID",categoryId);
			auditObject.put("ACTIVITY_OBJECT",activityObject);
			auditObject.put("ACTIVITY_TYPE_ID",activityTypeId);
			auditObject.put("STATUS",status);
			if(parameters != null)
			{
				auditObject.put("AUDIT_PARAMS",new JSONObject().put("NORMAL",parameters));
			}
			return RMPAuditHandler.fillAuditDetails(auditObject,false);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns the role name, or an empty string if the lookup fails, including when no row
	 * matches.
	 */
	public static String getRoleName(Long roleId) {
		
		String roleName = "";
		
		try {
			
			Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);			
		 	DataObject dObj = CommonUtil.getPersistence().get("ADSRoles", crit);
		 	Row row = dObj.getFirstRow("ADSRoles");		 	
		 	return row.get("ROLE_NAME").toString();
		 			 	
		} catch(Exception e) {			
			e.printStackTrace();
		}
		
		return roleName;
	}

	/**
	 * Collects role ids from both delegation tables for the user. Each table is read on its own,
	 * and an id can appear twice.
	 */
	public static JSONArray getRoleId(Long userId) {
		
		JSONArray roleIds = new JSONArray();
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365TechDelegatedRoles"));		
		selectQuery.addSelectColumn(Column.getColumn("RMPO365TechDelegatedRoles", "*"));
		Criteria userIdCrit = new Criteria(Column.getColumn("RMPO365TechDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);		
		selectQuery.setCriteria(userIdCrit);
		
		try {
			DataObject roles = CommonUtil.getPersistenceLite().get(selectQuery);	
			Iterator rows = roles.getRows("RMPO365TechDelegatedRoles");
			
			while(rows.hasNext()) {			
				Row row = (Row) rows.next();
				// ROLE_ID is converted through its string form, so each entry is a Long whatever
				// the stored type.
				roleIds.put(Long.parseLong(row.get("ROLE_ID").toString()));			
			}		
			// If this second read fails, the ids already collected from the first table are still
			// returned.
			rows = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL)).getRows("ADSTechnicianDelegatedRoles");
			
			while(rows.hasNext()) {				
				Row row = (Row) rows.next();
				roleIds.put(Long.parseLong(row.get("ROLE_ID").toString()));				
			}			
		} catch (DataAccessException e) {			
			e.printStackTrace();
		}
		
		return roleIds;
	}

	/**
	 * Joins the roles' action links to actions, then to the product API link table and the APIs,
	 * keeping actions whose ACTION_TYPE_ID is 1, 2 or 3. Returns null if the query fails.
	 */
	public static DataObject getDelegatedAPIsDO(JSONArray roleIds) {
		
		DataObject delegatedAPIs=null;
		
		try {		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));		
			Join adsActionJoin = new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(adsActionJoin);		
			selectQuery.addSelectColumn(Column.getColumn("ADSActions", "ACTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPProductAPIs", "API_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPProductAPIs", "API_URL"));
			selectQuery.addSelectColumn(Column.getColumn("RMPProductAPIs", "METHOD_TO_CALL"));
			selectQuery.addSelectColumn(Column.getColumn("RMPProductAPIs", "REQUIRES_ACCOUNT_AUTHORIZATION"));
			
			Join adsActionVProductAPIsJoin = new Join("ADSActions", "RMPProductAPIvActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(adsActionVProductAPIsJoin);
			Join rmpProductAPIvActionJoin = new Join("RMPProductAPIvActions", "RMPProductAPIs", new String[] { "API_ID" }, new String[] { "API_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(rmpProductAPIvActionJoin);
			
			// Duplicate role ids from getRoleId are harmless here, since an IN list matches each
			// row once.
			Criteria roleIdCriteria = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"), JSONArrayUtil.toLongArray(roleIds), QueryConstants.IN);		
			Criteria actionTypeCriteria = new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), 2, QueryConstants.EQUAL);
			actionTypeCriteria = actionTypeCriteria.or(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), 3, QueryConstants.EQUAL));
			actionTypeCriteria = actionTypeCriteria.or(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), 1, QueryConstants.EQUAL));
			selectQuery.setCriteria(roleIdCriteria.and(actionTypeCriteria));
			delegatedAPIs = CommonUtil.getPersistenceLite().get(selectQuery);		
		} catch(DataAccessException e) {			
			e.printStackTrace();		
		}
	
		return delegatedAPIs;
	}
}
