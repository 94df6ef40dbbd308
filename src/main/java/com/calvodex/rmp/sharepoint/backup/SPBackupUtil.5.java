package com.calvodex.rmp.sharepoint.backup;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.GeneralUtil;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer {

	/**
	 * Collects the backup sub-step error messages for one step, grouped by list GUID.
	 */
	public static JSONArray getWarnings(Long iStepId) {
		JSONArray itemWarnings = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), iStepId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.BACKUP.ordinal(), 0));
			query.setCriteria(criteria);
			// Sorting by UNIQUE_ID keeps each list's messages in row order. The order of lists in
			// the result follows the HashMap and is not fixed.
			SortColumn sortclmn = new SortColumn("RMPSPOperationSubSteps", "UNIQUE_ID", true);
			query.addSortColumn(sortclmn);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rowIterator = dataObject.getRows("RMPSPOperationSubSteps");
			Map<String, List<String>> guidVsDesc = new HashMap<>();
			Map<String, String> guidVsTitle = new HashMap<>();
			while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				String listId = row.get("LIST_GUID").toString();
				if(guidVsDesc.containsKey(listId)){
					List<String> desc = guidVsDesc.get(listId);
					desc.add(row.get("ERROR_MSG").toString());
				}
				else{
					List<String> desc = new ArrayList<>();
					desc.add(row.get("ERROR_MSG").toString());
					guidVsDesc.put(listId, desc);
					guidVsTitle.put(listId, "myList");
				}
				
			}
			// Each list produces one entry whose TITLE is the list GUID and whose DESCRIPTION
			// holds all of its messages.
			for(Map.Entry<String, List<String>> map : guidVsDesc.entrySet()){
				JSONObject jsonObject = new JSONObject();
				String listGuid = map.getKey();
				jsonObject.put("TITLE", listGuid);
				jsonObject.put("DESCRIPTION", new JSONArray(map.getValue()));
				itemWarnings.put(jsonObject);
			}	
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getWarnings: " + LogWriter.getStackTrace(ex));
		}
		return itemWarnings;
	}

	/**
	 * Lists the sites backed up by one backup job, one row per site and job, with optional
	 * filters, sorting, count and paging. With selectOnlySiteCollID set, each entry carries only
	 * the collection id, site id, title and URL.
	 */
	public static JSONObject getBackedUpSitesByBackupJob(JSONObject params, Criteria additionalCriteria, Boolean selectOnlySiteCollID) {
		JSONObject backedUpSites = new JSONObject();
		try {
			String searchTitle = params.has("title") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "title"), "UTF-8") : "";
			String searchUrl = params.has("url") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "url"), "UTF-8") : "";

			int type = params.getInt("type");
			// Paging applies unless doNotApplyRange is present and true; the tree view is used
			// only when forTreeView is present and true.
			boolean applyRange = !(params.has("doNotApplyRange") && params.getBoolean("doNotApplyRange"));
			boolean forTreeView = params.has("forTreeView") && params.getBoolean("forTreeView");

			String tableAlias = "base_table";
			Table baseTable = Table.getTable("RMPSPBackupSteps", tableAlias);
			SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria joinCrit = new Criteria(Column.getColumn(tableAlias, "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), 0);
			query.addJoin(new Join(baseTable, Table.getTable("RMPSPSites"), joinCrit, 2));

			joinCrit = new Criteria(Column.getColumn(tableAlias, "BACKUP_OPERATION_ID"), Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), 0);
			query.addJoin(new Join(baseTable, Table.getTable("RMPSPBackupOperations"), joinCrit, 2));

			joinCrit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
			query.addJoin(new Join(Table.getTable("RMPSPBackupOperations"), Table.getTable("RMPSPBackupJobs"), joinCrit, 2));

			// Numbers the rows per site and backup job; only row 1 is read from the derived table below
			Column distinctCol = Column.createFunction("ROW_NUMBER_MULTI_DESC", new Object[]{Column.getColumn(tableAlias, "SITE_ID"), Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn(tableAlias, "BACKUP_OPERATION_ID")});
			distinctCol.setColumnAlias("row_number");
			// -5 is java.sql.Types.BIGINT, so the row number is read back as a long and compared
			// against 1L below.
			distinctCol.setType(-5);
			query.addSelectColumn(distinctCol);

			// Both select lists must stay in step with the matching lists on query1, because the
			// outer query reads columns by these names from the derived table.
			if(!selectOnlySiteCollID) {
				query.addSelectColumn(Column.getColumn(tableAlias, "SITE_ID"));
				query.addSelectColumn(Column.getColumn(tableAlias, "DURATION"));
				query.addSelectColumn(Column.getColumn(tableAlias, "STATUS"));
				query.addSelectColumn(Column.getColumn(tableAlias, "MESSAGE"));
				query.addSelectColumn(Column.getColumn(tableAlias, "BACKUP_OPERATION_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "PARENT_GUID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "LANGUAGE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TEMPLATE_NAME"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
			}else{
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
				query.addSelectColumn(Column.getColumn(tableAlias, "SITE_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
			}

			Criteria crit = new Criteria(Column.getColumn(tableAlias, "SITE_ID"), null, 1);
			crit = crit.and(new Criteria(Column.getColumn(tableAlias, "STATUS"), SPConstants.OperationStatus.RUNNING.getId(), 1));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.BackupJobStatus.REPOSITORY_DELETED.getId(), 1));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId(), 1));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), params.getLong("backupJobId"), 0));

			if (params.has("backupOperationId")) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), params.getLong("backupOperationId"), 6));
			}

			if (params.has("sitesFilter")) {
				JSONObject sitesFilter = params.getJSONObject("sitesFilter");

				JSONArray selectedSiteIds = sitesFilter.getJSONArray("selectedSites");
				JSONArray unSelectedSiteIds = sitesFilter.getJSONArray("unselected");

				Criteria selectedSitesTemp = null;
				// Selected entries are combined with OR, each being a site and backup job pair. An
				// empty array adds no restriction.
				for (int index = 0; index < selectedSiteIds.length(); index++) {
					JSONObject selectedSiteData = selectedSiteIds.getJSONObject(index);
					Criteria criteria1 = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), selectedSiteData.getLong("siteId"), 0);
					Criteria criteria2 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), selectedSiteData.getLong("backupId"), 0);
					if (selectedSitesTemp != null)
						selectedSitesTemp = selectedSitesTemp.or(criteria1.and(criteria2));
					else
						selectedSitesTemp = criteria1.and(criteria2);
				}
				Criteria unSelectedSitesTemp = null;
				// Unselected entries are combined with AND, each excluding one site and backup job
				// pair, so every listed pair is left out. An empty array adds no restriction.
				for (int index = 0; index < unSelectedSiteIds.length(); index++) {
					JSONObject unSelectedSiteData = unSelectedSiteIds.getJSONObject(index);
					Criteria criteria1 = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), unSelectedSiteData.getLong("siteId"), 0);
					Criteria criteria2 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), unSelectedSiteData.getLong("backupId"), 0);
					if (unSelectedSitesTemp != null)
						unSelectedSitesTemp = unSelectedSitesTemp.and(criteria1.and(criteria2).negate());
					else
						unSelectedSitesTemp = criteria1.and(criteria2).negate();
				}
				if (selectedSitesTemp != null)
					crit = crit.and(selectedSitesTemp);
				if (unSelectedSitesTemp != null)
					crit = crit.and(unSelectedSitesTemp);
			}

			// Title and URL are URL-decoded first and escaped before being used in the match, and
			// only non-empty search strings add a condition.
			if (!searchTitle.isEmpty()) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(searchTitle), 12, false));
			}
			if (!searchUrl.isEmpty()) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(searchUrl), 12, false));
			}
			// A type of -1 skips the site type filter, so sites of all types are returned.
			if (type != -1) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), type, 0));
			}

			// Caller-supplied conditions are ANDed last and apply inside the derived table, before
			// the row_number filter.
			if (additionalCriteria != null) {
				crit = crit.and(additionalCriteria);
			}

			query.setCriteria(crit);
			DerivedTable derTable = new DerivedTable("RMPSPBackupSteps", query);
			SelectQuery query1 =  new SelectQueryImpl(derTable);
			// Keeping only row_number 1 leaves one row per site and backup job, even when several
			// backup operations touched that site.
			crit = new Criteria(Column.getColumn(derTable.getTableName(), "row_number"), 1L, 0);
			query1.setCriteria(crit);

			if(!selectOnlySiteCollID) {
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "DURATION"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "STATUS"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "MESSAGE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_OPERATION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TITLE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_URL"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_STATUS"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_JOB_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_SCHEDULE_NAME"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "GUID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "PARENT_GUID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_COLLECTION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "LANGUAGE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TEMPLATE_NAME"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_TYPE"));
			}else{
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_COLLECTION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TITLE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_URL"));
			}

			// sortColumn must name a column that the derived table exposes; it defaults to TITLE
			// in ascending order.
			query1.addSortColumn(new SortColumn(Column.getColumn(derTable.getTableName(), params.optString("sortColumn", "TITLE")), params.optBoolean("isAscending", true)));
			query1.setRange(new Range(1, -1));


			// The count runs before the page range is applied, so COUNT covers every matching row,
			// not just the current page.
			if ((params.has("isCountNeeded")) && (params.getBoolean("isCountNeeded"))) {
				backedUpSites.put("COUNT", DBUtil.getCVTableModel(query1).getRowCount());
			}

			if (applyRange) {
				// pageNo is zero-based and the range start is one-based. For example, pageNo 2
				// with tableLimit 25 starts at row 51 and returns up to 25 rows.
				query1.setRange(new Range(params.getInt("pageNo") * params.getInt("tableLimit") + 1, params.getInt("tableLimit")));
			}

			CVTableModel model = DBUtil.getCVTableModel(query1);
			int rowCount = model.getRowCount();
			JSONArray sites = new JSONArray();
			for (int i = 0; i < rowCount; i++) {
				JSONObject siteInfo = new JSONObject();
				if(!selectOnlySiteCollID) {
					// These indexes follow the order of the select columns added to query1 when
					// selectOnlySiteCollID is false. Reordering or inserting a column there shifts
					// every index here.
					siteInfo.put("SITE_ID", model.getValueAt(i, 0));
					siteInfo.put("BACKUP_OPERATION_ID", model.getValueAt(i, 4));
					// Index 8 is BACKUP_JOB_ID, exposed to callers under the key BACKUP_ID.
					siteInfo.put("BACKUP_ID", model.getValueAt(i, 8));
					siteInfo.put("TITLE", model.getValueAt(i, 5).toString());
					siteInfo.put("GUID", model.getValueAt(i, 10));
					siteInfo.put("PARENT_GUID", model.getValueAt(i, 11));
					siteInfo.put("SITE_COLLECTION_ID", model.getValueAt(i, 12));
					siteInfo.put("LANGUAGE", model.getValueAt(i, 13));
					siteInfo.put("TEMPLATE_NAME", model.getValueAt(i, 14));
					siteInfo.put("SITE_TYPE", model.getValueAt(i, 15));
					siteInfo.put("URL", model.getValueAt(i, 6));
					// MESSAGE holds a JSON array as text, which is flattened into one string. A
					// null message becomes an empty string rather than being parsed.
					siteInfo.put("MESSAGE", model.getValueAt(i, 3) == null ? "" : parseJSONToString(new JSONArray(model.getValueAt(i, 3).toString())));
					siteInfo.put("STATUS", model.getValueAt(i, 2));
					siteInfo.put("BACKUP_SCHEDULE_NAME", model.getValueAt(i, 9));
					// DURATION must be numeric text; it is parsed as a long before formatting.
					siteInfo.put("DURATION", GeneralUtil.formatTimeUnit(Long.valueOf(Long.parseLong(model.getValueAt(i, 1).toString()))));
					siteInfo.put("LAST_OPERATION_STATUS", model.getValueAt(i, 7));
				}else{
					// In the site-collection-only shape, the indexes follow the four columns
					// selected for that case: collection id, site id, title, URL.
					siteInfo.put("SITE_COLLECTION_ID", model.getValueAt(i, 0));
					siteInfo.put("SITE_ID", model.getValueAt(i, 1));
					siteInfo.put("TITLE", model.getValueAt(i,2));
					siteInfo.put("SITE_URL", model.getValueAt(i, 3));
				}

				sites.put(siteInfo);
			}

			// Tree view processing needs spAccountId in params and replaces the flat list built
			// above.
			if (forTreeView) {
				sites = processSitesForTreeView(params.getLong("spAccountId"), sites);
			}

			backedUpSites.put("SITES", sites);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackedUpSitesByBackupJob: " + LogWriter.getStackTrace(ex));
		}
		return backedUpSites;
	}
}
