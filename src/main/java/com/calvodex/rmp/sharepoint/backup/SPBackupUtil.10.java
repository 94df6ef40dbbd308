package com.calvodex.rmp.sharepoint.backup;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for SharePoint backup bookkeeping: per-operation site counts, site lookups in
 * RMPSPSites, and granting state for site collection admin permissions.
 */
public class SPBackupUtil extends AbstractAutomationSettingsServer {
	/**
	 * Recomputes the success, warning and failure counts of every row in RMPSPBackupOperations and
	 * writes all rows back in one update at the end.
	 */
	public static void fillBackupOperationSummaryPPM() {
		LogWriter.sharepoint.info("fillBackupOperationSummaryPPM called...");
		try {
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			if (!dObj.isEmpty()) {
				Iterator backupOpsIterator = dObj.getRows("RMPSPBackupOperations");
				while(backupOpsIterator.hasNext()) {
					Row backupOperationRow = (Row) backupOpsIterator.next();
					// If the stats lookup failed, the returned object lacks these keys, get
					// throws, and the catch below skips the whole batch update, so no row is
					// saved.
					JSONObject backupOperationStats = getBackupOperationStats((Long) backupOperationRow.get("BACKUP_OPERATION_ID"));
					backupOperationRow.set("SUCCESS_COUNT", backupOperationStats.get("SUCCESSFUL_SITES_COUNT"));
					backupOperationRow.set("WARNING_COUNT", backupOperationStats.get("WARNING_SITES_COUNT"));
					backupOperationRow.set("FAILURE_COUNT", backupOperationStats.get("FAILED_SITES_COUNT"));
					dObj.updateRow(backupOperationRow);
				}
				// Runs once after the loop, so a failure on any row leaves every row unsaved.
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in fillBackupOperationSummaryPPM - "+ex.toString());
		}
	}

	/**
	 * Counts the sites of one backup operation by the status of each of its steps. On an
	 * exception, whatever keys were already added are returned, possibly none, so callers must not
	 * assume all four keys exist.
	 */
	public static JSONObject getBackupOperationStats( long backupOperationId) {
		JSONObject backupStatus = new JSONObject();
		int failedSitesCount = 0;
		int successfulSitesCount = 0;
		int warningSitesCount = 0;
		int runningSitesCount = 0;
		try {

			JSONArray backupSteps = getBackupScheduleSteps(Long.valueOf(backupOperationId));
			for (int i = 0; i < backupSteps.length(); i++) {
				JSONObject backupStep = backupSteps.getJSONObject(i);
				// Steps with a siteId of 0 are not site steps and count toward no total.
				if (backupStep.getLong("siteId")!=0l) {
					int backupStepStatus = backupStep.getInt("status");
					if (backupStepStatus == SPConstants.OperationStatus.FAILED.getId()) {
						failedSitesCount++;
					} else if (backupStepStatus == SPConstants.OperationStatus.WARNING
							.getId()) {
						warningSitesCount++;
					} else if (backupStepStatus == SPConstants.OperationStatus.SUCCESS
							.getId()) {
						successfulSitesCount++;
					} else {
						runningSitesCount++;
					}
				}
			}

			backupStatus.put("FAILED_SITES_COUNT", failedSitesCount);
			backupStatus.put("SUCCESSFUL_SITES_COUNT", successfulSitesCount);
			backupStatus.put("WARNING_SITES_COUNT", warningSitesCount);
			backupStatus.put("RUNNING_SITES_COUNT", runningSitesCount);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}

		return backupStatus;

	}
	/**
	 * Reads the permission state of every site from the sp_permission_state index. Each list entry
	 * is a one-key object mapping the hit id to its IS_PERMISSION_APPLIED flag, which is false
	 * when the field is absent.
	 */
	public static ArrayList<JSONObject> isSiteAdminPermissionApplied() {
		ArrayList<JSONObject> sitePermissions = new ArrayList<>();
		try {
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.indices("sp_permission_state");

			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
			searchSourceBuilder.query(QueryBuilders.matchAllQuery());
			searchRequest.source(searchSourceBuilder);

			SearchResponse searchResponse = null;
			searchResponse = ESUtil.getRestHighLevelClient().search(searchRequest, RequestOptions.DEFAULT);

			Long total = searchResponse.getHits().getTotalHits();
			if (total > 0) {
				// Only the hits of this single response page are read; no further pages are
				// requested.
				SearchHit[] searchHits = searchResponse.getHits().getHits();
				for (SearchHit hit : searchHits) {
					JSONObject siteIdWithPermission = new JSONObject();

					Map<String, Object> result = hit.getSourceAsMap();

					if (result == null) {
						// One hit without a source makes the whole result null, discarding entries
						// already collected, so callers must handle null as well as an empty list.
						return null;
					} else {
						siteIdWithPermission.put(hit.getId(), Boolean.parseBoolean(result.getOrDefault("IS_PERMISSION_APPLIED", false).toString()));

						sitePermissions.add(siteIdWithPermission);
					}

				}
			} else {
				return sitePermissions;
			}
		} catch (IOException e) {
			LogWriter.sharepoint.severe("Exception in isSiteAdminPermissionApplied : " + LogWriter.getStackTrace(e));
		}
		return sitePermissions;
	}

	/**
	 * Returns false when the query fails. A missing row or a null flag is not caught here, because
	 * only DataAccessException is handled.
	 */
	public static boolean isSiteAdminPermissionAppliedInDB(Long siteId) {
		boolean permissionApplied = false;
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "IS_PERMISSION_APPLIED"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			permissionApplied = (Boolean) row.get("IS_PERMISSION_APPLIED");
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("\"Exception in isSiteAdminPermissionApplied - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}
		return permissionApplied;
	}

	// Checks whether the site collection is still referenced by a non-deleted object of another backup.
	private static boolean isSitePresentInOtherBackups(Long siteCollectionId, Long backupId){
		Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupObjects","BACKUP_JOB_ID"),backupId,QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupObjects","IS_DELETED"),false,QueryConstants.EQUAL));
		DataObject dataObject = getBackupObjectsDO(criteria);
		int size = dataObject.size("RMPSPBackupObjects");
		// The criteria span both tables and rely on the join built in getBackupObjectsDO.
		if(size == -1) {
			return false;
		} return true;
	}

	public static Long getSiteCollectionIdBySiteId(Long siteId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_COLLECTION_ID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (Long) row.get("SITE_COLLECTION_ID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getSiteCollectionIdBySiteId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static String getParentGuidBySiteId(Long siteId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "PARENT_GUID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (String) row.get("PARENT_GUID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getParentGuidBySiteId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static Long getParentSiteIdByParentGuid(String parentGuid, Long siteCollectionId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "GUID"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_COLLECTION_ID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","GUID"),parentGuid,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (Long) row.get("SITE_ID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getParentSiteIdByParentGuid : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the root site of the collection containing siteId, or siteId itself when it has no
	 * parent. If the walk fails, the last site reached is returned instead of throwing.
	 */
	public static Long getParentSiteIdBySiteId(Long siteId) {
		Long parentSiteId = siteId;
		try {
			Long siteCollectionId = getSiteCollectionIdBySiteId(siteId);
			// Walk up the parent chain until the root site of the collection is reached.
			String parentGuid = getParentGuidBySiteId(siteId);
			// Each step moves one level up, so a chain of depth n costs about 2n queries. Parent
			// lookups are restricted to the same collection.
			while (parentGuid != null) {
				parentSiteId = getParentSiteIdByParentGuid(parentGuid, siteCollectionId);
				parentGuid = getParentGuidBySiteId(parentSiteId);
			}
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getParentSiteIdBySiteId : " + LogWriter.getStackTrace(e));
		}
		return parentSiteId;
	}

	/**
	 * Removes site collection admin permissions for the given sites. When the whole tenant is
	 * removed, permissions are dropped for every entry without any checks. Otherwise they are
	 * removed only when the root site is marked as granted and no other live backup uses the
	 * collection.
	 */
	public static void removeSiteAdminPermission(HashMap<Long, String> siteIdVsParentSiteUrl, JSONObject accountCredentials, Long backupId, boolean deleteTenant) throws Exception{
		if (deleteTenant){
			for (Map.Entry<Long, String> site: siteIdVsParentSiteUrl.entrySet()){
				SPManagedNative.removeSiteCollectionAdminPermissions(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), site.getValue());
			}
		}else{
			for (Map.Entry<Long, String> site: siteIdVsParentSiteUrl.entrySet()){
				Long siteId = site.getKey();
				Long siteCollectionId = getSiteCollectionIdBySiteId(siteId);
				Long parentSiteId = getParentSiteIdBySiteId(siteId);
				if (isSiteAdminPermissionAppliedInDB(parentSiteId) && !isSitePresentInOtherBackups(siteCollectionId, backupId)) {
					// The stored flag is cleared only after the remote call returns. If that call
					// throws, the exception goes to the caller and the remaining sites are not
					// processed.
					SPManagedNative.removeSiteCollectionAdminPermissions(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), site.getValue());
					try {
						// Failure to update the stored state is logged but does not stop the loop.
						updateSiteAdminPermissionState(parentSiteId, false);
					} catch (Exception e) {
						LogWriter.sharepoint.severe("Exception in addOrRemoveSiteAdminPermission : " + LogWriter.getStackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * Maps each site id to the URL of its root site. The value is null when the URL lookup fails
	 * or the row is missing. Duplicate ids collapse into one entry.
	 */
	public static HashMap<Long, String> getSiteDetailsForPermissionRemoval(JSONArray siteIds){
		HashMap<Long, String> siteIdsVsParentSiteUrl = new HashMap<>();
		for (int i=0; i < siteIds.length(); i++) {
			Long siteId = siteIds.getLong(i);
			Long parentSiteId = getParentSiteIdBySiteId(siteId);
			siteIdsVsParentSiteUrl.put(siteId, getSiteURLBySiteId(parentSiteId));
		}
		return siteIdsVsParentSiteUrl;
	}

	/**
	 * Returns null when no row matches or on any error, including a null SITE_URL.
	 */
	public static String getSiteURLBySiteId(Long siteId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));

			Criteria siteIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),
					siteId, QueryConstants.EQUAL);

			selectQuery.setCriteria(siteIdCriteria);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			if (dataObject.isEmpty()) {
				return null;
			}
			return dataObject.getFirstRow("RMPSPSites").get("SITE_URL").toString();
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getSiteURLBySiteCollectionId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the site id of the first row matching both the collection and the account, or null
	 * when none matches or on error.
	 */
	public static Long getSiteIdBySiteCollectionId(Long siteCollectionId, Long spAccountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));

			Criteria siteIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"),
					siteCollectionId, QueryConstants.EQUAL);
			Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"),spAccountId,QueryConstants.EQUAL);

			selectQuery.setCriteria(siteIdCriteria.and(accountIdCriteria));

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			if (dataObject.isEmpty()) {
				return null;
			}
			return Long.parseLong(dataObject.getFirstRow("RMPSPSites").get("SITE_ID").toString());
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getSiteURLBySiteCollectionId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Selects backup objects joined with their sites so that criteria can use columns of both
	 * tables. A null criteria selects every object. Returns null on error.
	 */
	public static DataObject getBackupObjectsDO(Criteria criteria) {
		try {
			Join join = new Join("RMPSPBackupObjects", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, 2);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));

			if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			selectQuery.addJoin(join);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			return dataObject;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupObjects : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the site ids of every object in the backup, deleted or not, as a JSON array. The
	 * array is empty when the backup has none. The result is null if the lookup fails, because the
	 * null DataObject then throws.
	 */
	public static JSONArray getBackupObjects(Long backupId) {

		Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupId,
				QueryConstants.EQUAL);
		DataObject dataObject = getBackupObjectsDO(criteria);

		JSONArray result = new JSONArray();
		try {
			if (dataObject.isEmpty()) {
				return new JSONArray();
			}
			Iterator<Row> rows = dataObject.getRows("RMPSPBackupObjects");
			while (rows.hasNext()) {
				Row row = rows.next();
				result.put(Long.parseLong(row.get("SITE_ID").toString()));
			}
			return result;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupObjects : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Sets IS_PERMISSION_APPLIED on the matching site row. Database errors are logged and not
	 * rethrown.
	 */
	public static void updateSiteAdminPermissionState(Long siteId, Boolean permissionApplied){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSites");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_PERMISSION_APPLIED",permissionApplied);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("Exception in updating SiteId Permission Applied status in DB - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}

	}

	/**
	 * True when any backup object, deleted or not, references the site. Returns false on a
	 * database error.
	 */
	public static boolean isSitePresentInBackupsObjects(Long siteId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			query.addSelectColumn(new Column("RMPSPBackupObjects", "SITE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			return obj.size("RMPSPBackupObjects") > 0;
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("\"Exception in isSitePresentInBackupsObjects - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}
		return false;
	}
}
