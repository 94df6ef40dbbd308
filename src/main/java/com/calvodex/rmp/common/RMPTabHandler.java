/*
 * Builds the JSON used for the product's navigation from the tabs and left-hand menus granted to a
 * technician's delegated roles. getMainTabs returns the visible main tabs together with a flat
 * list of each tab's menu rows keyed by TAB_ID. getLHS returns the menus of one tab as a two-level
 * tree. Both get their rows from getLHSMenuDO. Menus are filtered by LicenseUtil and, when the
 * flag from GeneralUtil.displayDeprecatedTabs is true, by isSubTabExcluded, and most methods
 * return empty or null results instead of throwing.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPTabHandler
{
  /**
   * Returns {"mainTabs": [...], "subTabs": {"<TAB_ID>": [...]}}, with tabs sorted by PRIORITY.
   * Both keys are put only after the loop finishes, so any failure inside it leaves an empty
   * object.
   */
  public static JSONObject getMainTabs(HttpSession session)
  {
    JSONObject result = new JSONObject();
    JSONArray tabList = null;
    JSONObject subTabs = new JSONObject();
    try
    {
      boolean hideDeprecatedTabs = GeneralUtil.displayDeprecatedTabs();
      Long loginId = (Long)session.getAttribute("LOGIN_ID");
      
      //Replacing adUserId to 1 to all TechUser of RMP which are Associated with Login Id =1 of ADMP
      if(GeneralUtil.isRMPIntegratedToADMP())
      {
    	   loginId =1l;
      }
      
      SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
      // Inner joins are used throughout, so a user with no delegated role, or a role with no tabs,
      // gets an empty list.
      query.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join("ADSTechnicianDelegatedRoles", "RMPRoleVsTab", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join("RMPRoleVsTab", "RMPTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
      Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), loginId, QueryConstants.EQUAL);
      query.addSelectColumn(Column.getColumn("RMPTabs", "*"));
      query.setCriteria(crit);
      tabList = new JSONArray();
      DataObject dObj = CommonUtil.getPersistence().get(query);
      // Rows from all joined tables come back, so only RMPTabs rows are sorted and iterated here.
      dObj.sortRows("RMPTabs", new SortColumn[] { new SortColumn(Column.getColumn("RMPTabs", "PRIORITY"), true) });
      Iterator<Row> itr = dObj.getRows("RMPTabs");
      while (itr.hasNext())
      {
        Row tabsRow = itr.next();
        JSONObject tabDetails = new JSONObject();
        List<String> columns = tabsRow.getColumns();
        for (String column : columns) {
          if (tabsRow.get(column) != null) {
            // Null columns are skipped, so a column with no value is absent from the JSON rather
            // than present as null.
            tabDetails.put(column, tabsRow.get(column));
          }
        }
        // When the flag is true, the VIRTUAL_ENVIRONMENT tab is dropped along with its sub-tab
        // entry.
        if ((!hideDeprecatedTabs) || (!tabDetails.getString("TAB_NAME").equals("VIRTUAL_ENVIRONMENT")))
        {
          tabList.put(tabDetails);
          JSONArray subTabRow = new JSONArray();
          // Sub-tabs here are every granted menu row of the tab, parents and children together,
          // without nesting. getLHSMenuDO returns null on failure, which then throws on the next
          // line and ends the whole method through the outer catch.
          DataObject subdObj = getLHSMenuDO(loginId, tabDetails.getString("TAB_NAME"));
          Iterator<Row> subItr = subdObj.getRows("RMPLHSMenus");
          while (subItr.hasNext())
          {
            Row subTabRows = subItr.next();
            JSONObject subTabDetails = new JSONObject();
            if ((!LicenseUtil.isTabExclusionNeeded(subTabRows)) && ((!hideDeprecatedTabs) || (!isSubTabExcluded(subTabRows))))
            {
              List<String> cols = subTabRows.getColumns();
              for (String col : cols) {
                if (subTabRows.get(col) != null) {
                  subTabDetails.put(col, subTabRows.get(col));
                }
              }
              subTabRow.put(subTabDetails);
            }
          }
          // The key is TAB_ID as a string, for example "3", matching the TAB_ID field of the entry
          // in mainTabs.
          subTabs.put(Long.valueOf(tabDetails.getLong("TAB_ID")).toString(), subTabRow);
        }
      }
      result.put("mainTabs", tabList);
      result.put("subTabs", subTabs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Wraps the tab's menu tree under "MENUS". When getLHSMenuDO fails, getLHSMenu absorbs the
   * resulting error and returns an empty array, so the result is {"MENUS": []} rather than null.
   */
  public static JSONObject getLHS(Long userId, String tabName)
  {
    try
    {
      DataObject dObj = getLHSMenuDO(userId, tabName);
      JSONObject dataModel = new JSONObject();
      dataModel.put("MENUS", getLHSMenu(dObj));
      return dataModel;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public static JSONArray getLHSMenu(DataObject dObj)
  {
    JSONArray result = new JSONArray();
    try
    {
      boolean hideDeprecatedTabs = GeneralUtil.displayDeprecatedTabs();
      // Top-level menus are the rows whose PARENT_MENU_ID is null, taken in the PRIORITY order set
      // by getLHSMenuDO.
      Iterator<Row> itr = dObj.getRows("RMPLHSMenus", new Criteria(Column.getColumn("RMPLHSMenus", "PARENT_MENU_ID"), null, QueryConstants.EQUAL));
      while (itr.hasNext())
      {
        Row row = itr.next();
        JSONObject subTabDetails = new JSONObject();
        Long parentID = (Long)row.get("MENU_ID");
        if ((!LicenseUtil.isTabExclusionNeeded(row)) && ((!hideDeprecatedTabs) || (!isSubTabExcluded(row))))
        {
          List<String> cols = row.getColumns();
          for (String col : cols) {
            if (row.get(col) != null) {
              subTabDetails.put(col, row.get(col));
            }
          }
          // Only one level of children is attached. Children of an excluded parent are never read,
          // so hiding a parent hides its whole branch.
          JSONArray childTabs = getLHSChild(dObj, parentID);
          subTabDetails.put("CHILD_TABS", childTabs);
          result.put(subTabDetails);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  public static JSONArray getLHSChild(DataObject dObj, Long parentId)
  {
    JSONArray result = new JSONArray();
    try
    {
      boolean hideDeprecatedTabs = GeneralUtil.displayDeprecatedTabs();
      // Selects rows whose PARENT_MENU_ID equals the given id and applies the same license and
      // exclusion filters as the top level.
      Iterator<Row> itr = dObj.getRows("RMPLHSMenus", new Criteria(Column.getColumn("RMPLHSMenus", "PARENT_MENU_ID"), parentId, QueryConstants.EQUAL));
      while (itr.hasNext())
      {
        Row row = itr.next();
        JSONObject subTabDetails = new JSONObject();
        if ((!LicenseUtil.isTabExclusionNeeded(row)) && ((!hideDeprecatedTabs) || (!isSubTabExcluded(row))))
        {
          List<String> cols = row.getColumns();
          for (String col : cols) {
            if (row.get(col) != null) {
              subTabDetails.put(col, row.get(col));
            }
          }
          result.put(subTabDetails);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Joins each menu to the user through role-to-menu, roles and delegated roles, and to its tab
   * through role-to-tab and tabs. A null tabName leaves out the tab filter, so menus of all tabs
   * are returned. The result is sorted by PRIORITY, and null is returned when the query fails.
   */
  public static DataObject getLHSMenuDO(Long userId, String tabName)
  {
    try {
    
      DerivedColumn supportedMenus = null;
      
      Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
      if (tabName != null) {
        crit = crit.and(new Criteria(Column.getColumn("RMPTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));
      }
      String menuTable = "RMPLHSMenus";
      SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));
      query.addJoin(new Join(menuTable, "RMPRoleVsLHSMenu", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join("RMPRoleVsLHSMenu", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join(menuTable, "RMPRoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
      
      query.addSelectColumn(Column.getColumn(null, "*"));
      query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
      query.addJoin(new Join("RMPRoleVsTab", "RMPTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
      
      query.setCriteria(crit);
      
      DataObject dObj = CommonUtil.getPersistence().get(query);
      SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
      dObj.sortRows(menuTable, new SortColumn[]{sortCol});
      return dObj;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public static boolean isSubTabExcluded(Row row)
  {
    boolean toExclude = false;
    try
    {
      // Names are compared exactly and case-sensitively. A row is also excluded when its LINK_TO
      // is "virtualenvironment.license".
      toExclude = (
        (row.get("MENU_NAME").equals("WINDOWS_SERVER")) || 
        (row.get("MENU_NAME").equals("BMR_BACKUP_CONFIGURATION")) || 
        (row.get("MENU_NAME").equals("BMR_BACKUP_SUMMARY")) || 
        (row.get("MENU_NAME").equals("BMR_RESTORE")) || 
        (row.get("MENU_NAME").equals("BMR_LICENSE")) || 
        (row.get("MENU_NAME").equals("VMWARE")) || 
        (row.get("MENU_NAME").equals("VM_CONFIGURATION")) || 
        (row.get("MENU_NAME").equals("VM_BACKUP")) || 
        (row.get("MENU_NAME").equals("VM_RESTORE")) || 
        (row.get("MENU_NAME").equals("VM_INSTANT_RECOVERY")) || 
        (row.get("MENU_NAME").equals("VIRTUAL_PROXY")) || 
        (row.get("MENU_NAME").equals("HYPERV")) || 
        (row.get("MENU_NAME").equals("HYPERV_CONFIGURATION")) || 
        (row.get("MENU_NAME").equals("HYPERV_BACKUP")) || 
        (row.get("MENU_NAME").equals("HYPERV_RESTORE")) || 
        ((row.get("LINK_TO") != null) && (row.get("LINK_TO").equals("virtualenvironment.license"))));
    }
    catch (Exception e) {}
    // A row with no MENU_NAME throws inside the expression, and the empty catch leaves the row not
    // excluded.
    return toExclude;
  }
}
