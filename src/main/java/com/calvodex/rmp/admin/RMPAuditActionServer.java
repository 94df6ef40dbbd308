/*
 * Builds two filtered audit reports for an admin view and returns them as JSON arrays, one object
 * per database row. Each method assembles a SelectQuery with left joins to lookup tables and
 * combines conditions from a caller-supplied filter object. It sorts by time and runs the query
 * through a custom view manager bean looked up by name. Result cells are read back by position, so
 * the order of the addSelectColumn calls fixes the column index used in each row loop. An
 * exception in the outer block, such as a missing filter key or a bad date string, is printed, and
 * the rows built up to that point are returned.
 */
package com.calvodex.rmp.admin;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods with no shared state, so the two reports can be called independently.
 */
public class RMPAuditActionServer {

	/**
	 * Requires MANAGED_BY_SEARCH, CATEGORY_TYPE_IDS, MANAGED_ON_SEARCH, ACTION_START_TIME and
	 * ACTION_END_TIME in the filter, because getString and getJSONArray throw on a missing key and
	 * the catch then yields an empty array. Each returned row also triggers one extra parameter
	 * lookup by audit id.
	 */
	public static JSONArray getAdminAuditReportsData(JSONObject filteringCriteria) {
		LogWriter.general.info("API Called getAdminAuditReportsData()");
		JSONArray returnData = new JSONArray();
		try {
			Criteria criteria = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSHDDAuditDetails"));
			// Left joins keep audit rows even when their action or category id has no match in the
			// lookup table.
			selectQuery.addJoin(
					new Join("ADSHDDAuditDetails", "ADSHDDAuditActions", new String[] { "AUDIT_ACTION_ID" }, new String[] { "AUDIT_ACTION_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(
					new Join("ADSHDDAuditDetails", "ADSHDDCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
			// These six calls set model indexes 0 to 5 as read in the loop below; inserting or
			// moving a column here shifts every later index.
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDAuditDetails", "AUDIT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDAuditDetails", "AUDIT_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDAuditDetails", "TECHNICIAN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDAuditDetails", "MANAGED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDAuditActions", "AUDIT_ACTION_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDCategory", "CATEGORY_NAME"));

			// An empty technician search adds no condition; otherwise the text is escaped before
			// it is used in a CONTAINS match.
			if (!filteringCriteria.getString("MANAGED_BY_SEARCH").equals("")) {
				criteria = new Criteria(Column.getColumn("ADSHDDAuditDetails", "TECHNICIAN_NAME"), QueryUtil.mickeyCriteriaEscape(filteringCriteria.getString("MANAGED_BY_SEARCH")), QueryConstants.CONTAINS, false);
			}

			// The category condition is always applied, so only rows whose CATEGORY_ID is in this
			// list can appear and the caller must send every id it wants shown.
			JSONArray categoryTypeIds = filteringCriteria.getJSONArray("CATEGORY_TYPE_IDS");
			Criteria technicianTypeCriteria = new Criteria(Column.getColumn("ADSHDDAuditDetails", "CATEGORY_ID"), JSONArrayUtil.toArrayList(categoryTypeIds).toArray(), QueryConstants.IN);

			if (criteria == null) {
				criteria = technicianTypeCriteria;
			} else {
				criteria = criteria.and(technicianTypeCriteria);
			}

			// Unlike the technician search, this managed-on substring condition is added without
			// an emptiness check, so MANAGED_ON_SEARCH must be present even when blank.
			Criteria managedOnCriteria = new Criteria(Column.getColumn("ADSHDDAuditDetails", "MANAGED_ON"), QueryUtil.mickeyCriteriaEscape(filteringCriteria.getString("MANAGED_ON_SEARCH")), QueryConstants.CONTAINS, false);

			if (criteria == null) {
				criteria = managedOnCriteria;
			} else {
				criteria = criteria.and(managedOnCriteria);
			}

			// The time window applies only when both bounds are non-empty. Both strings are parsed
			// as year-month-day hour:minute in the JVM default time zone, and both ends are
			// inclusive. A string that does not parse throws and ends the method with an empty
			// result.
			if (!filteringCriteria.getString("ACTION_START_TIME").equals("") && !filteringCriteria.getString("ACTION_END_TIME").equals("")) {
				Date actionStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(filteringCriteria.getString("ACTION_START_TIME"));
				Date actionEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(filteringCriteria.getString("ACTION_END_TIME"));
				Criteria actionStartTimeCriteria = new Criteria(Column.getColumn("ADSHDDAuditDetails", "AUDIT_TIME"), actionStartTime, QueryConstants.GREATER_EQUAL);
				Criteria actionEndTimeCriteria = new Criteria(Column.getColumn("ADSHDDAuditDetails", "AUDIT_TIME"), actionEndTime, QueryConstants.LESS_EQUAL);
				if (criteria == null) {
					criteria = actionStartTimeCriteria.and(actionEndTimeCriteria);
				} else {
					criteria = criteria.and(actionStartTimeCriteria).and(actionEndTimeCriteria);
				}
			}

			// The false flag requests descending order on AUDIT_TIME.
			selectQuery.addSortColumn(new SortColumn("ADSHDDAuditDetails", "AUDIT_TIME", false));

			// Finishing Query
			selectQuery.setCriteria(criteria);
			Range range = new Range(1, -1);
			selectQuery.setRange(range);
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			// The view manager is looked up by bean name on each call, and the table model it
			// returns follows the select order above.
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for (int eachRow = 0; eachRow < rowcount; eachRow++) {
				// The id is reparsed from its text form so the JSON holds a number. The time cell
				// is cast to Timestamp and formatted as UTC text.
				Long auditId = Long.parseLong(model.getValueAt(eachRow, 0).toString());
				String auditTime = DateTimeUtil.formatUTCDate((Timestamp) model.getValueAt(eachRow, 1));
				String technicianName = model.getValueAt(eachRow, 2).toString();
				String managedOn = model.getValueAt(eachRow, 3).toString();
				String auditActionName = model.getValueAt(eachRow, 4).toString();
				String categoryName = model.getValueAt(eachRow, 5).toString();
				
				JSONObject eachAdminAuditReport = new JSONObject();
				eachAdminAuditReport.put("AUDIT_ID", auditId);
				eachAdminAuditReport.put("AUDIT_TIME", auditTime);
				eachAdminAuditReport.put("TECHNICIAN_NAME", technicianName);
				eachAdminAuditReport.put("MANAGED_ON", managedOn);
				eachAdminAuditReport.put("AUDIT_ACTION_NAME", auditActionName);
				eachAdminAuditReport.put("CATEGORY_NAME", categoryName);
				// Parameters are fetched from a separate handler keyed by audit id, not from this
				// query.
				eachAdminAuditReport.put("AUDIT_PARAMS", RMPAuditHandler.getAdminAuditParams(auditId));
				returnData.put(eachAdminAuditReport);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * Returns technician activity rows. Technician, time and text conditions are optional.
	 * MODULE_IDS and ACTION_CATEGORYIDS are always applied as IN lists, and STATUS is applied only
	 * when that key exists. Stored status words are turned into message keys, and the JSON
	 * parameter column is expanded into name/value pairs.
	 */
	public static JSONArray getHDTActivityReportsData(JSONObject filteringCriteria){
		LogWriter.general.info("API Called getHDTActivityReportsData()");
		JSONArray returnData = new JSONArray();
		try{
			Criteria criteria = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));

			selectQuery.addJoin(new Join("RMPHDTActivityDetails", "RMPModules", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("RMPHDTActivityDetails", "RMPHDTActivityCategories", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("RMPHDTActivityDetails", "RMPHDTActivityTypes", new String[] { "ACTIVITY_TYPE_ID" }, new String[] { "ACTIVITY_TYPE_ID" }, Join.LEFT_JOIN));

			// Model indexes follow this order: 0 id, 1 time, 2 technician, 3 object, 4 status, 5
			// module, 6 category, 7 activity, 8 parameter JSON, 9 domain.
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "TECHNICIAN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_OBJECT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "STATUS"));
			
			selectQuery.addSelectColumn(Column.getColumn("RMPModules", "MODULE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityCategories", "CATEGORY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityTypes", "ACTIVITY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "AUDIT_PARAMS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "DOMAIN_NAME"));

			// Each selected technician contributes a NAME-and-DOMAIN_NAME pair, and the pairs are
			// ORed. For entries A and B this gives (A name and A domain) or (B name and B domain).
			// An empty list adds no technician condition.
			JSONArray techniciansInfo = filteringCriteria.getJSONArray("SELECTED_TECHNICIANS");
			if(techniciansInfo.length() != 0){
				for(int eachTechInfoIndex = 0; eachTechInfoIndex < techniciansInfo.length(); eachTechInfoIndex++){
					Criteria criteria1 = new Criteria(Column.getColumn("RMPHDTActivityDetails", "TECHNICIAN_NAME"), (techniciansInfo.getJSONObject(eachTechInfoIndex).getString("NAME")), QueryConstants.EQUAL);
					criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPHDTActivityDetails", "DOMAIN_NAME"), (techniciansInfo.getJSONObject(eachTechInfoIndex).getString("DOMAIN_NAME")), QueryConstants.EQUAL));
					if (criteria != null) {
					    criteria = criteria.or(criteria1);
					} else {
						criteria = criteria1;
					}
				}
			}
			
			// One shared minute-precision formatter parses both the parent and the child ranges.
			SimpleDateFormat sdf = DateTimeUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm");
			
			// The parent and child ranges are each inclusive on ACTIVITY_TIME and are ANDed
			// together, so a row must fall inside both. For example, parent 10:00–12:00 with child
			// 11:00–13:00 keeps only activities from 11:00 to 12:00.
			if(!filteringCriteria.getString("PARENT_START_TIME").equals("") && !filteringCriteria.getString("PARENT_END_TIME").equals("")){
				Date parentStartTime = sdf.parse(filteringCriteria.getString("PARENT_START_TIME"));
				Date parentEndTime = sdf.parse(filteringCriteria.getString("PARENT_END_TIME"));
				Criteria parentStartTimeCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), parentStartTime, QueryConstants.GREATER_EQUAL);
				Criteria parentEndTimeCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), parentEndTime, QueryConstants.LESS_EQUAL);
				if(criteria != null){
					criteria = criteria.and(parentStartTimeCriteria).and(parentEndTimeCriteria);
				} else {
					criteria = parentStartTimeCriteria.and(parentEndTimeCriteria);
				}
			}	
			
			if(!filteringCriteria.getString("CHILD_START_TIME").equals("") && !filteringCriteria.getString("CHILD_END_TIME").equals("")){
				Date childStartTime = sdf.parse(filteringCriteria.getString("CHILD_START_TIME"));
				Date childEndTime = sdf.parse(filteringCriteria.getString("CHILD_END_TIME"));
				Criteria childStartTimeCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), childStartTime, QueryConstants.GREATER_EQUAL);
				Criteria childEndTimeCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), childEndTime, QueryConstants.LESS_EQUAL);
				if(criteria != null){
					criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);
				} else { 
					criteria = childStartTimeCriteria.and(childEndTimeCriteria);
				}
			}	
			
			// The technician-name and object text filters are escaped and added as CONTAINS
			// conditions only when non-empty.
			String localTechName = filteringCriteria.getString("LOCAL_TECH_NAME");
			if (!localTechName.equals("")) {
				Criteria localTechNameCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "TECHNICIAN_NAME"), QueryUtil.mickeyCriteriaEscape(localTechName), QueryConstants.CONTAINS, false); 
				if(criteria != null) {
					criteria = criteria.and(localTechNameCriteria);
				} else {
					criteria = localTechNameCriteria;
				}
			}
			
			String objectName = filteringCriteria.getString("OBJECT_NAME");
			if (!objectName.equals("")) {
				Criteria objectNameCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_OBJECT"), QueryUtil.mickeyCriteriaEscape(objectName), QueryConstants.CONTAINS, false); 
				if(criteria != null){
					criteria = criteria.and(objectNameCriteria);
				} else {
					criteria = objectNameCriteria;
				}
			}
			
			// The module and category conditions are always added and test the joined tables' id
			// columns. An activity whose module or category has no match in its lookup table
			// cannot pass them, even though the joins are left joins.
			JSONArray moduleIds = filteringCriteria.getJSONArray("MODULE_IDS");
			Criteria moduleIdCriteria = new Criteria(Column.getColumn("RMPModules", "MODULE_ID"),
                    JSONArrayUtil.toArrayList(moduleIds).toArray(), QueryConstants.IN);
			if(criteria != null){
				criteria = criteria.and(moduleIdCriteria);
			} else {
				criteria = moduleIdCriteria;
			}
			
			JSONArray actionCategoryIds = filteringCriteria.getJSONArray("ACTION_CATEGORYIDS");
			Criteria actionCategoryCriteria = new Criteria(Column.getColumn("RMPHDTActivityCategories", "CATEGORY_ID"),
                    JSONArrayUtil.toArrayList(actionCategoryIds).toArray(), QueryConstants.IN);
			if(criteria != null){
				criteria = criteria.and(actionCategoryCriteria);
			} else {
				criteria = actionCategoryCriteria;
			}
			
			// When present, the STATUS values form a string IN list on the raw stored status,
			// before the message-key mapping below.
			if(filteringCriteria.has("STATUS")){
				Criteria operationStatusCriteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "STATUS"), JSONArrayUtil.toStringArray(filteringCriteria.getJSONArray("STATUS")), QueryConstants.IN, false);
				if(criteria != null){
					criteria = criteria.and(operationStatusCriteria);
				} else {
					criteria = operationStatusCriteria;
				}
			}
			
			// Sorting is by ACTIVITY_TIME with the same false flag as the admin report.
			selectQuery.addSortColumn(new SortColumn("RMPHDTActivityDetails", "ACTIVITY_TIME", false));

			// Finishing Query
			selectQuery.setCriteria(criteria);
			Range range = new Range(1, -1);
			selectQuery.setRange(range);
			
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for (int eachRow = 0; eachRow < rowcount; eachRow++) {
				Long auditId = Long.parseLong(model.getValueAt(eachRow, 0).toString());
				String activityTime = DateTimeUtil.formatUTCDate((Timestamp) model.getValueAt(eachRow, 1));
				String technicianName = model.getValueAt(eachRow, 2).toString();
				String activityObject = model.getValueAt(eachRow, 3).toString();
				String status = model.getValueAt(eachRow, 4).toString();
				String moduleName = model.getValueAt(eachRow, 5).toString();
				String categoryName = model.getValueAt(eachRow, 6).toString();
				String activityName = model.getValueAt(eachRow, 7).toString();
				// Index 8, the parameter JSON, is skipped here and parsed separately below.
				String domainName = model.getValueAt(eachRow, 9).toString();
				
				// Known status words, matched ignoring case, become UI message keys; for example,
				// completed becomes rmp.recovery.completed. Any other value passes through
				// unchanged.
				if("Queued".equalsIgnoreCase(status)) {
					status = "rmp.dashboard.queued";
				}else if("Processing".equalsIgnoreCase(status)) {
					status = "rmp.dashboard.processing";			   
				}else if("Completed".equalsIgnoreCase(status)) {
					status = "rmp.recovery.completed";				
				}else if("UnStarted".equalsIgnoreCase(status)) {
					status = "rmp.dashboard.unStarted";				
				}else if("Failed".equalsIgnoreCase(status)) {
					status = "rmp.dashboard.failed";				
				}else if("Interrupted".equalsIgnoreCase(status)) {
					status = "rmp.o365.backup.interrupted";				
				}else if("Success".equalsIgnoreCase(status)) {
					status = "rmp.dashboard.Success";				
				}
				
				JSONObject eachAuditActivityReport = new JSONObject();
				eachAuditActivityReport.put("AUDIT_ID", auditId);
				eachAuditActivityReport.put("AUDIT_TIME", activityTime);
				// The technician is shown with its domain in parentheses, so name tech1 and domain
				// D1 give "tech1 (D1)".
				eachAuditActivityReport.put("TECHNICIAN_NAME", technicianName+" ("+domainName+")");
				eachAuditActivityReport.put("ACTIVITY_OBJECT", activityObject);
				eachAuditActivityReport.put("MODULE_NAME", moduleName);
				eachAuditActivityReport.put("CATEGORY_NAME", categoryName);
				eachAuditActivityReport.put("ACTIVITY_NAME", activityName);
				eachAuditActivityReport.put("STATUS", status);
				
				// Parameter parsing has its own try block, so a malformed value only stops filling
				// parameters for this row; the row itself is still added after the catch.
				try{
					if(model.getValueAt(eachRow, 8) != null){
						// The stored JSON must contain a NORMAL object. Each of its keys becomes
						// one PARAMETER_NAME/PARAMETER_VALUE entry.
						JSONObject paramsObject = new JSONObject(model.getValueAt(eachRow, 8).toString());
						JSONObject auditParamsObject = paramsObject.getJSONObject("NORMAL");
						JSONArray auditParamsArray = new JSONArray();
						Iterator<String> keys = auditParamsObject.keys();
						while (keys.hasNext()) {
							JSONObject eachParamObject = new JSONObject();
							String key = keys.next();
							eachParamObject.put("PARAMETER_NAME", key);
							// Only a key named Start Time, in any letter case, has its value
							// reformatted by formatISTDate; every other value is kept as plain
							// text.
							eachParamObject.put("PARAMETER_VALUE", (key.equalsIgnoreCase("Start Time") ? (DateTimeUtil.formatISTDate(auditParamsObject.get(key).toString())) : auditParamsObject.get(key).toString()));
							auditParamsArray.put(eachParamObject);
						}
						eachAuditActivityReport.put("AUDIT_PARAMS", auditParamsArray);
						
						// HIDDEN is copied as a whole object, without being flattened into pairs.
						if(paramsObject.has("HIDDEN")){
							eachAuditActivityReport.put("HIDDEN_PARAMS", paramsObject.getJSONObject("HIDDEN"));
						}
					}
				} catch(Exception e) { e.printStackTrace(); }
				returnData.put(eachAuditActivityReport);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnData;
	}
}
