/*
 * Serves restore searches over backed-up directory objects: the servlet decodes a JSON request and
 * either lists the stored search filters or turns a SearchFilter into an Elasticsearch query over
 * the domain's versioninfo indices, answering with JSON. getEsSearch is the shared query builder.
 * The rollback, select-all, count and name-suggestion methods add backup ranges, rollback flags,
 * ADMP delegation limits and aggregations on top of it. Paging remembers the last OBJECT_GUID of
 * each page and later asks for guids greater than it, either in static lists shared by all
 * requests or in rollbackPageGuids kept per review. Several methods overwrite fields of the
 * SearchFilter they receive (backups, changetyp, attr, guids, isGuidSearch), so a filter should
 * not be reused expecting its old values. Other helpers read backup metadata from relational
 * tables, resolve linked-attribute pages and look up current object details.
 */
package com.calvodex.rmp.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.ESExecutorUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET and POST are handled the same way. Every other member is static, so the page lists below are
 * shared by every request and every thread.
 */
public class Search extends HttpServlet {

	private static Integer[] lastObjGuidArray = { 0, 0, 0, 0 };
	/**
	 * Static page lists shared by all requests. selectallRestoreData and rollbackRestoreData
	 * replace their list with an empty one when the page is null or 0, and updatePagedGUID reads
	 * and extends pageGuidArr, so concurrent searches see each other's entries.
	 */
	private static ArrayList<String> pageGuidArr, pageObjectNamesList, pageGuidArrSelectAll, pageGuidArrRollback;
	/**
	 * The last object guid of each page of a rollback review, page n at index n, kept per review
	 * (its domain and query) so that reviews paged at the same time keep their own pages.
	 */
	private static final Map<String, List<String>> rollbackPageGuids = new ConcurrentHashMap<>();

	/**
	 * Reads the single parameter req, a URL-encoded JSON object, and writes back a JSON string.
	 * With getFilters true it returns every row of RMPADSearchFilters as {attrId, filterName,
	 * isAttr: true, isSchemaFilter}; otherwise it parses filter into a SearchFilter and runs
	 * doSearch. Any exception is only logged, and then nothing is written to the response and no
	 * content type is set.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			JSONObject reqParams = new JSONObject(URLDecoder.decode(req.getParameter("req"),"utf-8"));
			String data = "";
			if ( reqParams.has("getFilters") && reqParams.getBoolean("getFilters") ) {
				JSONArray filters = new JSONArray();
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADSearchFilters"));
				query.addSelectColumn(Column.getColumn("RMPADSearchFilters", "*"));
				DataObject dataObject = DataAccess.get(query);
				// An empty filter table yields the JSON text [].
				if ( ! dataObject.isEmpty() ) {
					Iterator iterator = dataObject.getRows("RMPADSearchFilters");
					while ( iterator.hasNext() ) {
						Row row = (Row)iterator.next();
						JSONObject filter = new JSONObject();
						filter.put("attrId", row.get("ATTR_ID"));
						filter.put("filterName", row.get("ATTR_NAME"));
						filter.put("isAttr", true);
						filter.put("isSchemaFilter", row.get("IS_SCHEMA_ATTR"));
						filters.put(filter);
					}
				}
				data = filters.toString();
			} else {
				JSONObject filter = reqParams.getJSONObject("filter");
				SearchFilter searchFilter = SearchFilter.parseRestoreFilter(filter);
				Object admpAuthObj = null;
				// The login id normally comes from LOGIN_ID. With ADMP integration it is replaced
				// by SESSION_LOGIN_ID, and the ADMP auth object is passed on so that delegation
				// limits can be applied.
				Long loginId = (Long)req.getSession().getAttribute("LOGIN_ID");
				if ( GeneralUtil.isRMPIntegratedToADMP() ) {
					loginId = (Long)req.getSession().getAttribute("SESSION_LOGIN_ID");
					admpAuthObj = req.getSession().getAttribute("ADMP_AUTH_OBJECT");
				}
				// Only the presence of filterLiveBackups matters, not its value. Only the first
				// selected backup is checked: if its full backup's live status is archived,
				// archived read-only or read-only, the reply is the one-element array ["archived"]
				// instead of search results.
				if ( filter.has("filterLiveBackups") ) {
					long fullBackupId = BackupUtil.getFullBackupId(searchFilter.domain, searchFilter.backups[0]);
					int backupStatus = BackupArchive.getBackupLiveStatus(fullBackupId, false);
					if ( backupStatus == ArchiveConstants.FullbackupStatus.Archived.getId() || backupStatus == ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId() || backupStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId() ) {
						JSONArray result = new JSONArray();
						result.put("archived");
						data = result.toString();
					} else {
						data = Search.doSearch(searchFilter, loginId, admpAuthObj);
					}
				} else {
					data = Search.doSearch(searchFilter, loginId, admpAuthObj);
				}
			}
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(data);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doGet " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Counts distinct OBJECT_GUID values in the domain's relational version tables. Meta rows join
	 * version rows by LINK_ID, and version rows join RMPOperationInfo by backup id; the attribute
	 * backup table is joined as well when attribute filtering is on. Errors are logged and leave
	 * the count at 0, and the data set and connection are closed on every path.
	 */
	private static long getCount(SearchFilter searchFilter) {
		Long count = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
			query.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID").distinct().count());
			Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
			Join baseBackupIdJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			query.addJoin(baseBackupJoin);
			query.addJoin(baseBackupIdJoin);
			if (searchFilter.isAttrFilterEnabled) {
				Join attributesJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPAttributesBackupInfo_" + searchFilter.domain, new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "BACKUP_ID" }, Join.INNER_JOIN);
				query.addJoin(attributesJoin);
			}
			// Keeps rows whose OBJECT_TYPE shares a bit with objectMask. With mask 6, type 4 gives
			// 4 & 6 = 4 > 0 and is counted, while type 1 gives 0 and is not.
			Column objType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), searchFilter.objectMask });
			objType.setType(-5);
			Criteria criteria = new Criteria(objType, Integer.valueOf(0), QueryConstants.GREATER_THAN);
			// The attribute, name and general restore criteria are ANDed onto the type test in
			// this order by the SearchFilter helpers.
			criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);
			if (searchFilter.name != null && !searchFilter.name.equals("")) {
				criteria = searchFilter.GetNameCriteria(criteria);
			}
			criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, false);
			query.setCriteria(criteria);
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// The count query yields a single row, and the loop just keeps its value.
			while (dataSet.next()) {
				count = dataSet.getAsLong(1);
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}

	/**
	 * Builds the per-version select for result rows, in this column order: a ROW_NUMBER_DESC value
	 * over object guid and backup id, then name, location, type, guid, backup id, change id,
	 * change mask, CHANGE_TYPE twice and the backup START_TIME. Callers read the columns by
	 * position, so the order must not change. No criteria are set here.
	 */
	private static SelectQuery getMetaQuery(SearchFilter searchFilter) {
		SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
		Column rowNumberPartition = Column.createFunction("ROW_NUMBER_DESC", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "BACKUP_ID") });
		rowNumberPartition.setType(-5);
		rowNumberPartition.setColumnName("row_number");
		rowNumberPartition.setColumnAlias("row_number");
		ArrayList columns = new ArrayList();
		columns.add(rowNumberPartition);
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_NAME"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_LOCATION"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
		columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "BACKUP_ID"));
		columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "CHANGE_ID"));
		columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "CHANGE_MASK"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE"));
		columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE"));
		columns.add(Column.getColumn("RMPOperationInfo", "START_TIME"));
		mainQuery.addSelectColumns(columns);
		// CHANGE_TYPE is selected a third time, under the alias ver_Change_Type, after the eleven
		// columns above.
		mainQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE", "ver_Change_Type"));
		Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
		Join baseBackupIdJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
		mainQuery.addJoin(baseBackupJoin);
		mainQuery.addJoin(baseBackupIdJoin);
		return mainQuery;
	}

	/**
	 * Pages in two stages. The inner query groups matching rows by OBJECT_GUID, sorts the guids
	 * ascending and limits them with the Range of startingRowNumber and pageSize. The outer query
	 * from getMetaQuery then fetches every version row whose guid falls in that page. Returns null
	 * if building the query throws.
	 */
	private static SelectQuery getSearchQuery(SearchFilter searchFilter) {
		try {
			SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
			Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
			innerQuery.addJoin(baseBackupJoin);
			if (searchFilter.isAttrFilterEnabled) {
				Join attributesJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPAttributesBackupInfo_" + searchFilter.domain, new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "BACKUP_ID" }, Join.INNER_JOIN);
				innerQuery.addJoin(attributesJoin);
			}
			innerQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
			innerQuery.addGroupByColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
			Column objType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), searchFilter.objectMask });
			objType.setType(-5);
			Criteria innerCriteria = new Criteria(objType, Integer.valueOf(0), QueryConstants.GREATER_THAN);
			innerCriteria = SearchFilter.applyAttributeFilter(searchFilter, innerCriteria);
			innerCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, innerCriteria, false);
			innerQuery.setCriteria(innerCriteria);
			innerQuery.setRange(new Range(searchFilter.startingRowNumber, searchFilter.pageSize));
			innerQuery.addSortColumn(new SortColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), true));
			DerivedTable pagedGuidTable = new DerivedTable("PAGEDGUIDTABLE", innerQuery);
			SelectQuery pagedGuidQuery = new SelectQueryImpl(pagedGuidTable);
			pagedGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));
			SelectQuery mainQuery = getMetaQuery(searchFilter);
			Criteria mainQueryCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", pagedGuidQuery), QueryConstants.IN);
			// The restore criteria are applied again on the outer query, so version rows of a
			// paged guid that fail them are still left out.
			mainQueryCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, mainQueryCriteria, false);
			mainQuery.setCriteria(mainQueryCriteria);
			return mainQuery;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String doSearch(SearchFilter searchFilter, Long loginId) {
		return doSearch(searchFilter, loginId, null);
	}

	/**
	 * Every search goes through Elasticsearch. On any exception the caller receives an empty
	 * string rather than JSON.
	 */
	private static String doSearch(SearchFilter searchFilter, Long loginId, Object admpAuthObj) {
		try {
			return Search.doEsSearch(searchFilter, loginId, admpAuthObj);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
			return "";
		}
	}

	/**
	 * Takes an array of [backupId, objectGuid] pairs and, for each pair, fetches every versioninfo
	 * hit of that object in that backup across the domain's indices. BACKUP_DATA of the hits is
	 * merged in hit order into one object, and their ATTR_LIST values are concatenated. A pair is
	 * reported only when that list is non-empty. The first exception ends processing, and the
	 * pairs finished so far are returned.
	 */
	public static JSONArray getBackupEntities(Long domainId, JSONArray query) {
		JSONArray result = new JSONArray();
		JSONObject objects = new JSONObject();
		JSONObject backupData = new JSONObject();
		ArrayList attrList = new ArrayList();
		String backupId = null;
		String changeId = null;
		try {
			Integer queryIndex = Integer.valueOf(0);
			while (queryIndex.intValue() < query.length()) {
				backupData = new JSONObject();
				attrList = new ArrayList();
				BoolQueryBuilder finalQuery = new BoolQueryBuilder();
				JSONArray backupInfo = query.getJSONArray(queryIndex.intValue());
				// The first two items of each pair are read through toString, so numeric ids work
				// as well as strings.
				backupId = backupInfo.get(0).toString();
				changeId = backupInfo.get(1).toString();
				BoolQueryBuilder changeQuery = new BoolQueryBuilder();
				if (backupId != null && backupId != "") {
					TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID", backupId);
					finalQuery.must(backupIdentifierQuery);
				}
				if (changeId != null && changeId != "") {
					TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", changeId);
					finalQuery.must(parentOus);
				}
				ESRetriever retriever = new ESRetriever("versioninfo_" + domainId + "_*");
				List<Integer> list = new ArrayList<Integer>();
				list.add(1);
				AggregationBuilder objectGuidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(100));
				TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");
				AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objectGuidAggregation);
				retriever.setQuery(finalQuery);
				// Hits come back ordered by ORG_OBJ_TYPE_PRIORITY, so the merge below sees them in
				// that order.
				retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
				ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
				int loopCount = 0;
				String backupIdStr = null;
				String changeIdStr = null;
				String changeType = null;
				for (SearchHit hit : searchHits) {
					Map source = hit.getSourceAsMap();
					// The reported backup id, guid and change type are those of the last hit.
					backupIdStr = source.get("BACKUP_ID").toString();
					changeIdStr = source.get("OBJECT_GUID").toString();
					String objStr = source.get("BACKUP_DATA").toString();
					changeType = source.get("CHANGE_TYPE").toString();
					backupData = JSONObjectUtil.merge(backupData, new JSONObject(objStr));
					if (loopCount == 0) {
						// The first hit's own ATTR_LIST object is kept, and the lists of later
						// hits are appended to it.
						attrList = (ArrayList) source.get("ATTR_LIST");
					} else {
						attrList.addAll((ArrayList) source.get("ATTR_LIST"));
					}
					loopCount++;
				}
				if (attrList.size() != 0) {
					// LinkedHashSet drops repeated attribute ids while keeping their first order,
					// so [3,5,3,7] becomes [3,5,7].
					Set<String> attrSet = new LinkedHashSet(attrList);
					objects = new JSONObject();
					objects.put("backupIdStr", backupIdStr);
					objects.put("changeIdStr", changeIdStr);
					objects.put("backupData", backupData);
					objects.put("attrList", (Object) new ArrayList(attrSet));
					objects.put("CHANGE_TYPE", changeType);
					result.put(objects);
				}
				queryIndex = queryIndex.intValue() + 1;
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result;
	}

	/**
	 * Single-object form of getBackupEntities. It merges BACKUP_DATA of all hits for one backup
	 * and guid and concatenates ATTR_LIST without removing duplicates. When preferenceCount is
	 * false it keeps PREFERENCE_DATA from the last hit that carries it. A null id adds no
	 * condition, so a null changeId matches every object in the backup. On error the partly filled
	 * result is returned.
	 */
	public static JSONObject getBackupEntity(Long domainId, String backupId, String changeId, boolean preferenceCount) {
		JSONObject result = new JSONObject();
		JSONObject backupData = new JSONObject();
		JSONObject preferenceData = new JSONObject();
		ArrayList attrList = new ArrayList();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + domainId + "_*");
			List<Integer> list = new ArrayList<Integer>();
			list.add(1);
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			if (backupId != null && backupId != "") {
				TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID", backupId);
				finalQuery.must(backupIdentifierQuery);
			}
			if (changeId != null && changeId != "") {
				TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", changeId);
				finalQuery.must(parentOus);
			}
			AggregationBuilder objectGuidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(100));
			TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");
			AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objectGuidAggregation);
			BoolQueryBuilder changeQuery = new BoolQueryBuilder();
			retriever.setQuery(finalQuery);
			retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			int loopCount = 0;
			for (SearchHit hit : searchHits) {
				Map source = hit.getSourceAsMap();
				source.get("ATTR_LIST");
				String objStr = source.get("BACKUP_DATA").toString();
				if ( ! preferenceCount && source.containsKey("PREFERENCE_DATA") ) {
					preferenceData = new JSONObject(source.get("PREFERENCE_DATA").toString());
				}
				backupData = JSONObjectUtil.merge(backupData, new JSONObject(objStr));
				if (loopCount == 0) {
					attrList = (ArrayList) source.get("ATTR_LIST");
				} else {
					attrList.addAll((ArrayList) source.get("ATTR_LIST"));
				}
				loopCount++;
			}
			result.put("backupData", backupData);
			result.put("preferenceData", preferenceData);
			// putOpt leaves attrList out of the result when the list is null.
			result.putOpt("attrList", attrList);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result;
	}

	/**
	 * Splits objectMask into its single-bit values below ObjectType.highValue: mask 5 gives [1,
	 * 4], and mask 0 gives an empty list.
	 */
	private static ArrayList<Integer> getObjectType(SearchFilter searchFilter) {
		ArrayList<Integer> objMaskArr = new ArrayList();
		try {
			for (int i = 0; i < ObjectType.highValue; i++) {
				if ((searchFilter.objectMask.intValue() & (int) Math.pow(2.0D, i)) == (int) Math.pow(2.0D, i)) {
					objMaskArr.add(Integer.valueOf((int) Math.pow(2.0D, i)));
				}
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getObjectType " + e);
		}
		return objMaskArr;
	}

	/**
	 * Same as the two-argument form, with name and attribute matching rather than guid matching.
	 */
	public static BoolQueryBuilder getEsSearch(SearchFilter searchFilter) {
		return getEsSearch(searchFilter, Boolean.valueOf(false));
	}

	/**
	 * Returns a bool query made of three required parts: the positive conditions, the any-of
	 * per-type attribute clauses, and the exclusions. The positive conditions cover selected
	 * backups, object types, OU parents, either the guid list or the name and attribute wildcards,
	 * the change-type bits and a single guid. Exceptions are logged, and the query built up to
	 * that point is returned.
	 */
	public static BoolQueryBuilder getEsSearch(SearchFilter searchFilter, Boolean isGuidSearch) {
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		BoolQueryBuilder mustBool = new BoolQueryBuilder();
		BoolQueryBuilder shouldBool = new BoolQueryBuilder();
		BoolQueryBuilder mustnotBool = new BoolQueryBuilder();

		// The sub-queries are attached before they are filled; the builders are mutable, so later
		// additions still reach finalQuery.
		finalQuery.must(mustBool).must(shouldBool).must(mustnotBool);
		try {
			if ((searchFilter.backups != null) && (searchFilter.backups.length > 0)) {
				TermsQueryBuilder backupIdentifierQuery = new TermsQueryBuilder("BACKUP_ID", searchFilter.backups);
				mustBool.must(backupIdentifierQuery);
			}
			// A mask of 1023 adds no type restriction. With attribute filtering on, types are
			// enforced by the per-type clauses further down instead.
			if (searchFilter.objectMask.intValue() != 1023) {
				ArrayList<Integer> objMaskArr = getObjectType(searchFilter);
				if (!searchFilter.isAttrFilterEnabled) {
					TermsQueryBuilder objectMaskQuery = new TermsQueryBuilder("OBJECT_TYPE", objMaskArr);
					mustBool.must(objectMaskQuery);
				}
			}
			// Whenever isSelectedOuList is set, parent guids are gathered from ous (third argument
			// false) and from ousCascade (true). True then requires PARENT_GUID to be one of them,
			// and false excludes those parents.
			if ((searchFilter.isSelectedOuList != null) && ((searchFilter.isSelectedOuList.booleanValue()) || (!searchFilter.isSelectedOuList.booleanValue()))) {
				OUManager ouManager = new OUManager();
				ArrayList<String> guids = new ArrayList();
				if ((searchFilter.ous != null) && (searchFilter.ous.length > 0)) {
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouManager.getDNsFromGuids(searchFilter.domain.longValue(), searchFilter.ous), false));
				}
				if ((searchFilter.ousCascade != null) && (searchFilter.ousCascade.length > 0)) {
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouManager.getDNsFromGuids(searchFilter.domain.longValue(), searchFilter.ousCascade), true));
				}
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
				if (searchFilter.isSelectedOuList.booleanValue()) {
					mustBool.must(parentOus);
				} else {
					mustnotBool.mustNot(parentOus);
				}
			} else if ((searchFilter.isSelectedOuList != null) && (!searchFilter.isSelectedOuList.booleanValue())) {
				OUManager ouManager = new OUManager();
				ArrayList<String> guids = new ArrayList();
				if ((searchFilter.ous != null) && (searchFilter.ous.length > 0)) {
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouManager.getDNsFromGuids(searchFilter.domain.longValue(), searchFilter.ous), false));
				}
				if ((searchFilter.ousCascade != null) && (searchFilter.ousCascade.length > 0)) {
					guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouManager.getDNsFromGuids(searchFilter.domain.longValue(), searchFilter.ousCascade), true));
				}
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
				mustnotBool.mustNot(parentOus);
			}
			// Guid search replaces name and attribute matching with an OBJECT_GUID terms clause
			// built from searchFilter.guids.
			if (isGuidSearch.booleanValue()) {
				mustBool = getGuidsEsQuery(searchFilter, mustBool);
			} else {
				mustBool = getAttributeEsQuery(searchFilter, mustBool);
			}
			ArrayList<Integer> objMaskArrTemp = getObjectType(searchFilter);
			// For each type bit i below highValue, a clause requires OBJECT_TYPE to equal 2^i. If
			// attr has a BitSet at i, the clause also requires an ATTR_LIST value among its set
			// bits. A clause is offered only for a type in the mask or one with attribute bits,
			// and as should clauses of an otherwise empty bool, at least one must match. For
			// example, mask 2 plus attr bits {4,9} at index 3 yields a clause for type 2 and one
			// for type 8 with ATTR_LIST in [4,9].
			if (searchFilter.isAttrFilterEnabled) {
				ArrayList<Integer> selectedAttributes = new ArrayList();
				for (int i = 0; i < ObjectType.highValue; i++) {
					BoolQueryBuilder tempQuery = new BoolQueryBuilder();
					int objTypInt = (int) Math.pow(2.0D, i);
					TermQueryBuilder objectType = new TermQueryBuilder("OBJECT_TYPE", objTypInt);
					if (searchFilter.attr.get(i) != null) {
						selectedAttributes = BitSetUtil.getSetBits(searchFilter.attr.get(i));
						TermsQueryBuilder attrList = new TermsQueryBuilder("ATTR_LIST", selectedAttributes);
						tempQuery.must(attrList);
					}
					tempQuery.must(objectType);
					if (objMaskArrTemp.contains(Integer.valueOf(objTypInt)) || (searchFilter.attr.get(i) != null)) {
						shouldBool.should(tempQuery);
					}
				}
			}
			// A normal restore excludes attributeSchema and classSchema objects. A schema restore
			// instead excludes every type for which isSchemaAtrribute is false, checking ids 0 to
			// highValue inclusive.
			if (!searchFilter.isSchemaRestore) {
				ArrayList objList = new ArrayList();

				objList.add(Long.valueOf(ObjectType.attributeSchema.maskValue));
				objList.add(Long.valueOf(ObjectType.classSchema.maskValue));

				TermsQueryBuilder objectTypes = new TermsQueryBuilder("OBJECT_TYPE", objList);
				mustnotBool.mustNot(objectTypes);
			} else {
				ArrayList objList = new ArrayList();
				for (int i = 0; i <= ObjectType.highValue; i++) {
					if ( ! ObjectType.isSchemaAtrribute(ObjectType.parse(i)) ) {
						objList.add(Long.valueOf(ObjectType.parse(i).maskValue));
					}
				}
				TermsQueryBuilder objectTypes = new TermsQueryBuilder("OBJECT_TYPE", objList);
				mustnotBool.mustNot(objectTypes);
			}
			if (searchFilter.changetyp != null) {
				// The script keeps documents that share a bit with changetyp. For changetyp 6,
				// CHANGE_TYPE 4 or 7 is kept and 1 or 8 is dropped. The value is concatenated into
				// the script text.
				ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(new Script("(doc['CHANGE_TYPE'].value & " + searchFilter.changetyp + ") > 0"));
				mustBool.must(scriptQueryBuilder);
			}
			if (searchFilter.guid != null) {
				TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", searchFilter.guid);
				mustBool.must(parentOus);
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getEsSearch " + e);
		}
		return finalQuery;
	}

	/**
	 * Adds a must clause requiring OBJECT_GUID to be one of searchFilter.guids.
	 */
	private static BoolQueryBuilder getGuidsEsQuery(SearchFilter searchFilter, BoolQueryBuilder query) {
		TermsQueryBuilder innerQuery = new TermsQueryBuilder("OBJECT_GUID", searchFilter.guids);
		query.must(innerQuery);
		return query;
	}

	/**
	 * Lower-cases and escapes the value for a wildcard query, then wraps it according to nso. 0
	 * means contains ("Ab" becomes "*ab*"), 1 means starts-with ("ab*") and 2 means ends-with
	 * ("*ab"). Any other nso leaves the escaped value bare, which gives an exact match.
	 */
	private static String setQueryNso(String value, int nso) {
		value = ESQueryUtil.escapeStringForWildcardQuery(value.toLowerCase());
		switch (nso) {
		case 0:
			value = "*" + value + "*";
			break;
		case 1:
			value = value + "*";
			break;
		case 2:
			value = "*" + value;
			break;
		}
		return value;
	}

	/**
	 * Builds a wildcard pattern over the BACKUP_DATA JSON text that finds the key attrId followed
	 * by the value. For example, attrId 12, value x and nso 1 give *12":"x*".
	 */
	private static String getBackupDataSearchQuery(String attrId, String value, int nso) {
		return "*" + attrId + "\":\"" + setQueryNso(ESQueryUtil.escapeStringForWildcardQuery(value), nso) + "\"";
	}

	/**
	 * Adds the object-name wildcard, but only when nso is also given. Then it adds one must clause
	 * per attribute query that has a non-empty value. attrId all matches the value anywhere in
	 * BACKUP_DATA or in OBJECT_NAME; any other id must match that key's value in BACKUP_DATA.
	 * Every clause is required, so several attribute queries narrow the result together.
	 */
	private static BoolQueryBuilder getAttributeEsQuery(SearchFilter searchFilter, BoolQueryBuilder query) {
		String objectNameValue = "";
		int objectNameNso = 0;
		if ((searchFilter.name != null) && (!searchFilter.name.equals("")) && (searchFilter.nso != null)) {
			objectNameValue = searchFilter.name;
			objectNameNso = searchFilter.nso.intValue();
			objectNameValue = setQueryNso(objectNameValue, objectNameNso);
			query.must(ESQueryUtil.getCustomWildcardQueryBuilder("OBJECT_NAME", objectNameValue, false));
		}
		if ((searchFilter.attrQuery != null) && (searchFilter.attrQuery.size() > 0)) {
			for (int i = 0; i < searchFilter.attrQuery.size(); i++) {
				String attrId = searchFilter.attrQuery.get(i).getString("attrId");
				String value = searchFilter.attrQuery.get(i).getString("query");
				int nso = searchFilter.attrQuery.get(i).getInt("nso");
				if ((value != null) && (!value.equals(""))) {
					if (attrId.equals("all")) {
						objectNameValue = setQueryNso(value, nso);
						// An empty attrId makes the pattern start with *":", so the value of any
						// key can match.
						value = getBackupDataSearchQuery("", value, nso);
						BoolQueryBuilder innerQuery = new BoolQueryBuilder();
						innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("BACKUP_DATA", value, false));
						innerQuery.should(ESQueryUtil.getCustomWildcardQueryBuilder("OBJECT_NAME", objectNameValue, false));
						query.must(innerQuery);
					} else {
						value = getBackupDataSearchQuery(attrId, value, nso);
						query.must(ESQueryUtil.getCustomWildcardQueryBuilder("BACKUP_DATA", value, false));
					}
				}
			}
		}
		return query;
	}

	/**
	 * Counts objects with rollback changes in a backup range. backups[0] and backups[1] become an
	 * inclusive BACKUP_ID range, so at least two entries are needed. backups and changetyp are set
	 * to null first so that getEsSearch adds neither, and they remain null for the caller
	 * afterwards. Documents with CHANGE_TYPE 4, 128 or 256 are excluded, and ROLLBACKFLAG must be
	 * true.
	 */
	public static JSONArray getRollbackObjCount(SearchFilter searchFilter) {
		JSONArray totalChangeTyps = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
			Long[] backupsTemp = searchFilter.backups;
			searchFilter.backups = null;
			searchFilter.changetyp = null;
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
			finalQuery.must(rollbackQuery);
			ArrayList notChangeType = new ArrayList();
			notChangeType.add( Long.valueOf(4L) );
			notChangeType.add( Long.valueOf(128L) );
			notChangeType.add( Long.valueOf(256L) );
			TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);

			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery);
			// Cardinality counts are approximate; the 40000 precision threshold keeps them close
			// to exact below that many guids.
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000L);
			CardinalityAggregationBuilder objtypeCount = AggregationBuilders.cardinality("OBJTYPE_COUNT").field("OBJECT_GUID");
			// For each object guid, the newest version by BACKUP_ID is fetched without its
			// BACKUP_DATA. The very large bucket size lets every matching guid get its own bucket.
			AggregationBuilder objectAggregation = AggregationBuilders.terms("BY_OBJECT").field("OBJECT_GUID").size(100000000).subAggregation(AggregationBuilders.topHits("top").fetchSource("*", "BACKUP_DATA").sort("BACKUP_ID", SortOrder.DESC).size(1));
			aggregation.subAggregation(objCount);
			aggregation.subAggregation(objectAggregation);
			retriever.setAggregation(aggregation);
			totalChangeTyps = retriever.getRollbackObjectCount();
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return totalChangeTyps;
	}

	/**
	 * Builds the select-all list for a restore from the normal search plus the ADMP delegation
	 * limits. Each call covers 100 object guids in ascending order, each with up to 100000
	 * backup-id buckets of up to 100 hits. Page null or 0 starts a fresh page list; later pages
	 * take only guids greater than lastObj. Deselected and partly selected objects are passed to
	 * the retriever.
	 */
	public static JSONArray selectallRestoreData(SearchFilter searchFilter, ArrayList deselectedObjects, JSONObject partiallySelectedObjs, long loginId) {
		JSONArray result = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
			String pageGuid = "";
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId));
			}
			if ((searchFilter.page == null) || (searchFilter.page.intValue() == 0)) {
				pageGuidArrSelectAll = new ArrayList();
			} else {
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(searchFilter.lastObj);
				finalQuery.must(guidRange);
			}
			AggregationBuilder backupIdAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder objectGuidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(backupIdAggregation);
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objectGuidAggregation);
			retriever.setAggregation(aggregation);
			// Clearing attr means the retriever applies no attribute-level selection; the filter
			// object keeps this change.
			if (!searchFilter.isAttrFilterEnabled) {
				searchFilter.attr = null;
			}
			result = retriever.executeAndRetrieveAggHitsSelectall(deselectedObjects, partiallySelectedObjs, searchFilter.attr);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result;
	}

	/**
	 * Uses the same rollback base query as getRollbackObjCount (inclusive backup range, excluded
	 * change types, ROLLBACKFLAG true) but returns object data. For each guid, in ascending order,
	 * it gathers the attributes changed and one sample hit. Later pages start after lastObj; page
	 * null or 0 resets pageGuidArrRollback.
	 */
	public static JSONArray rollbackRestoreData(SearchFilter searchFilter, ArrayList deselectedObjects, JSONObject partiallySelectedObjs) {
		JSONArray result = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
			String pageGuid = "";
			searchFilter.changetyp = null;
			Long[] backupsTemp = searchFilter.backups;
			searchFilter.backups = null;
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);
			ArrayList notChangeType = new ArrayList();
			notChangeType.add( Long.valueOf(4L) );
			notChangeType.add( Long.valueOf(128L) );
			notChangeType.add( Long.valueOf(256L) );
			TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
			finalQuery.must(rollbackQuery);
			if ((searchFilter.page != null) && (searchFilter.page.intValue() != 0)) {
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(searchFilter.lastObj);
				finalQuery.must(guidRange);
			} else {
				pageGuidArrRollback = new ArrayList();
			}
			MinAggregationBuilder minBackupIdAggregation = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
			// minBackupId gives, for each ATTR_LIST value, the earliest backup in the range in
			// which that attribute appears.
			AggregationBuilder attrAggregation = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).subAggregation(minBackupIdAggregation);
			AggregationBuilder guidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100000).order(BucketOrder.key(true)).subAggregation(attrAggregation).subAggregation(AggregationBuilders.topHits("TOP_HITS").size(1));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(guidAggregation);
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID");
			retriever.setAggregation(aggregation);
			if (!searchFilter.isAttrFilterEnabled) {
				searchFilter.attr = null;
			}
			result = retriever.getRollbackObjData(deselectedObjects, partiallySelectedObjs, searchFilter.attr);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.rollbackRestoreData " + e);
		}
		return result;
	}

	/**
	 * Pages rollback results 100 objects at a time using the review's list in rollbackPageGuids.
	 * Element 3 of the last result row is stored as the last guid of this page so the next page
	 * starts after it; page must be non-null.
	 */
	public static JSONArray getRollbackReview(SearchFilter searchFilter) {
		JSONArray result = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
			String pageGuid = "";
			Long[] backupsTemp = searchFilter.backups;
			searchFilter.changetyp = null;
			searchFilter.backups = null;
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);

			RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
			finalQuery.must(backups);

			ArrayList notChangeType = new ArrayList();
			notChangeType.add( Long.valueOf(4L) );
			notChangeType.add( Long.valueOf(128L) );
			notChangeType.add( Long.valueOf(256L) );
			TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
			finalQuery.mustNot(changeType);
			TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
			finalQuery.must(rollbackQuery);
			// The key is built before the guid range below is added. So every page of the same
			// domain and query shares one list, while a different filter gets its own.
			List<String> pageGuids = rollbackPageGuids.computeIfAbsent(searchFilter.domain + finalQuery.toString(), key -> Collections.synchronizedList(new ArrayList<String>()));
			// If fewer pages are stored than requested, paging restarts at page 0. With two stored
			// guids, page 2 continues after the second one, while page 5 returns the first page
			// again.
			int page = (pageGuids.size() < searchFilter.page.intValue()) ? 0 : searchFilter.page.intValue();
			if (page > 0) {
				String lastObj = pageGuids.get(page - 1);
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(lastObj);
				finalQuery.must(guidRange);
			}
			MinAggregationBuilder minBackupIdAggregation = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
			AggregationBuilder attrAggregation = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).subAggregation(minBackupIdAggregation);
			// Only 100 guids per page, in ascending order, each with its attribute buckets and one
			// hit without BACKUP_DATA.
			AggregationBuilder guidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(attrAggregation).subAggregation(AggregationBuilders.topHits("TOP_HITS").size(1).fetchSource("*", "BACKUP_DATA"));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(guidAggregation);
			retriever.setAggregation(aggregation);
			if (!searchFilter.isAttrFilterEnabled) {
				searchFilter.attr = null;
			}
			result = retriever.executeRollbackSearch(searchFilter.attr);
			if (result.length() > 0) {
				int length = result.length();
				String pageGuidStr = result.getJSONArray(length - 1).get(3).toString();
				// Because page never exceeds the list size, the guid either overwrites an existing
				// entry or is appended exactly at index page. Locking the list keeps that check
				// and the write together.
				synchronized (pageGuids) {
					if (pageGuids.size() > page) {
						pageGuids.set(page, pageGuidStr);
					} else {
						pageGuids.add(pageGuidStr);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result;
	}

	/**
	 * Narrows the index suffix to one full backup when exactly one backup is selected. For
	 * example, backup [7] whose full backup is 3 gives "_3". Zero or several backups, or an error,
	 * give "_*".
	 */
	private static String getSearchIndex(Long domainId, Long[] backupId) {
		String result = "_*";
		try {
			if ((backupId != null) && (backupId.length == 1)) {
				Long fullId = Long.valueOf(BackupUtil.getFullBackupId(domainId, backupId[0].longValue()));
				result = "_" + fullId.toString();
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getSearchIndex " + e);
		}
		return result;
	}

	/**
	 * Fills pageGuidArr with the last guid of each 100-guid page up to the requested page,
	 * fetching only the missing pages after the last stored guid. With 2 stored pages and page 5,
	 * difference is 3, so up to 300 guid buckets after the stored guid are requested. If three
	 * guids come back, they are inserted at indexes 2, 3 and 4. Returns "" when the page is
	 * already known, otherwise the returned array as text.
	 */
	private static String updatePagedGUID(SearchFilter searchFilter) {
		JSONArray result = new JSONArray();
		try {
			String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
			String pageGuid = "";

			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			int difference = searchFilter.page.intValue();
			if ((pageGuidArr == null) || (pageGuidArr.size() == 0)) {
			} else {
				String lastObj = pageGuidArr.get(pageGuidArr.size() - 1);
				difference = searchFilter.page.intValue() - pageGuidArr.size();
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(lastObj);
				finalQuery.must(guidRange);
			}
			AggregationBuilder backupIdAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder guidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(difference * 100).order(BucketOrder.key(true)).subAggregation(backupIdAggregation);
			TermsAggregationBuilder childAggregation = AggregationBuilders.terms("by_company").field("OBJECT_GUID");
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(guidAggregation);
			if (!searchFilter.isAttrFilterEnabled) {
				searchFilter.attr = null;
			}
			retriever.setAggregation(aggregation);
			BoolQueryBuilder changeQuery = new BoolQueryBuilder();
			if (pageGuidArr.size() >= searchFilter.page.intValue()) {
				return "";
			}
			result = retriever.updatePagedGuidAgg();
			if (result.length() > 0) {
				int length = result.length();
				if (pageGuidArr.size() >= searchFilter.page.intValue()) {
					return "";
				}
				for (int i = 0; i < length; i++) {
					String pageGuidStr = result.get(i).toString();
					pageGuidArr.add(searchFilter.page.intValue() - length + i, pageGuidStr);
				}
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result.toString();
	}

	private static String doEsSearch(SearchFilter searchFilter, Long loginId) {
		return doEsSearch(searchFilter, loginId, null);
	}

	/**
	 * Runs the main restore search. It returns up to 100 objects per call, paged by a composite
	 * aggregation on OBJECT_GUID that resumes after searchFilter.afterKey. Each object carries its
	 * versions newest backup first, with up to 100 hits per backup and without BACKUP_DATA and
	 * PREFERENCE_DATA. The objects are at index 0. When any are found, backup dates go at 1, the
	 * backup type of the first selected backup at 3 and the paging details at 4; no objects give
	 * [].
	 */
	private static String doEsSearch(SearchFilter searchFilter, Long loginId, Object admpAuthObject) {
		JSONArray result = new JSONArray();
		try {
			String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
			String pageGuid = "";
			String pageObjectName = searchFilter.afterKey;
			CompositeValuesSourceBuilder<?> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_NAME").field("OBJECT_GUID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList();
			sources.add(compositeValuesSourceBuilder);
			Map afterKey = new HashMap();
			afterKey.put("BY_OBJECT_NAME", pageObjectName);
			String[] includeData = { "*" };
			String[] excludeData = { "BACKUP_DATA", "PREFERENCE_DATA" };
			// Guid search without a name or attribute query is switched off. Otherwise the name
			// and attribute query runs first to collect the matching OBJECT_GUID values, and the
			// main query then matches those guids while its other conditions still apply.
			if ((searchFilter.isGuidSearch != null) && (searchFilter.isGuidSearch.booleanValue())) {
				if ((searchFilter.name == null) && ((searchFilter.attrQuery == null) || (searchFilter.attrQuery.size() == 0))) {
					searchFilter.isGuidSearch = Boolean.valueOf(false);
				} else {
					BoolQueryBuilder query = new BoolQueryBuilder().must(getEsSearch(searchFilter, Boolean.valueOf(false)));
					ESRetriever guidRetriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
					guidRetriever.setIncludeAndExcludeFields(new String[] { "OBJECT_GUID" }, new String[0]);
					guidRetriever.setQuery(query);
					guidRetriever.executeWithRetry(Boolean.valueOf(true));
					ArrayList<SearchHit> searchHits = guidRetriever.getSearchHits();
					Set<Long> guidsSet = new HashSet();
					for (int i = 0; i < searchHits.size(); i++) {
						// Each hit's _source OBJECT_GUID is read as an Integer and widened to
						// Long. The set removes guids that appear in several versions.
						guidsSet.add(new Long(((Integer) new JSONObject(searchHits.get(i).toString()).getJSONObject("_source").get("OBJECT_GUID")).intValue()));
					}
					searchHits.clear();
					searchFilter.guids = new Long[guidsSet.size()];
					guidsSet.toArray(searchFilter.guids);

				}
			}
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter, searchFilter.isGuidSearch));
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId.longValue(), admpAuthObject));
			}
			AggregationBuilder backupIdAggregation = AggregationBuilders.terms("BY_BACKUP_ID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));
			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(100);
			// The after key uses the source name BY_OBJECT_NAME so that it lines up with the
			// composite source defined above.
			aggregation.aggregateAfter(afterKey).subAggregation(backupIdAggregation);
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000L);
			if (!searchFilter.isAttrFilterEnabled) {
				searchFilter.attr = null;
			}
			retriever.setAggregation(aggregation);
			// The distinct-object count is requested only when isCountNeeded is set.
			if (searchFilter.isCountNeeded) {
				retriever.setAggregation(objCount);
			}
			retriever.setQuery(finalQuery);
			JSONObject receivedObject = retriever.executeAndRetrieveAggHits(searchFilter.attr);
			result = receivedObject.getJSONArray("result");
			if (result.getJSONArray(0).length() > 0) {
				result.put(1, getBackupDates(searchFilter.domain));
				if (searchFilter.backups.length > 0) {
					Long operationId = Long.valueOf(searchFilter.backups[0].longValue());
					result.put(3, getBackupType(operationId).longValue());
				}
				JSONObject lastObjectDetails = new JSONObject();
				// PAGE echoes the requested page, and LAST_OBJECT_GUID holds the retriever's last
				// object key, the position from which a later call can resume.
				lastObjectDetails.put("PAGE", searchFilter.page);
				lastObjectDetails.put("LAST_OBJECT_GUID", receivedObject.get("lastObjectName").toString());
				result.put(4, lastObjectDetails);
			} else {
				result = new JSONArray();
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result.toString();
	}

	/**
	 * Returns the approximate number of distinct objects matching the search. Delegation limits
	 * apply only when ADMP integration is on and a login id is given. Returns 0 on error.
	 */
	public static long getObjCount(SearchFilter searchFilter, Long loginId) {
		long totalCount = 0L;
		try {
			String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
			String pageGuid = "";
			BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
			if ((GeneralUtil.isRMPIntegratedToADMP()) && (loginId != null)) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId.longValue()));
			}
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000L);
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objCount);
			retriever.setAggregation(aggregation);
			totalCount = retriever.getObjCount();
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getObjCount " + e);
		}
		return totalCount;
	}

	/**
	 * Reads BACKUP_TYPE from the RMPFullBackupInfo row whose OPERATION_ID matches. Returns -1 when
	 * there is no such row or the lookup fails.
	 */
	public static Long getBackupType(Long operationId) {
		Long result = Long.valueOf(-1L);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			selectQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPFullBackupInfo");
				result = Long.parseLong(row.get("BACKUP_TYPE").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gives the retriever the first 11 matching guids in ascending order, with one hit each,
	 * searched across all of the domain's backups, to build name suggestions.
	 */
	public static JSONArray getNameSugg(SearchFilter searchFilter) {
		JSONArray result = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
			String pageGuid = "";
			BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			AggregationBuilder objectGuidAggregation = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(11).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(1));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objectGuidAggregation);
			retriever.setAggregation(aggregation);
			result = retriever.getNameSugg(searchFilter.domain);
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.doSearch " + e);
		}
		return result;
	}

	/**
	 * Maps every operation id of the domain, as a string, to its START_TIME as a UTC date. An
	 * error leaves the map partly filled.
	 */
	private static JSONObject getBackupDates(Long domainId) {
		DataSet dataSet = null;
		JSONObject backupDates = new JSONObject();
		try {
			SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			objIdSelectionQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			objIdSelectionQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(objIdSelectionQuery);
			Iterator iterator = dataObject.getRows("RMPOperationInfo");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				backupDates.put(row.get("OPERATION_ID").toString(), DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getBackupDates " + e);
		}
		return backupDates;
	}

	/**
	 * Turns relational version rows into the search result shape: [objects, backupDates] plus a
	 * count when isCountNeeded is set. Columns are read by position in getMetaQuery's order: 1 is
	 * the row number, 2 to 5 name, location, type and guid, 6 backup id, 7 change id, 8 change
	 * mask, 9 and 10 change type, and 11 start time. Returns null on error.
	 */
	private static String prepareResultSet(DataSet data, long domainId, SearchFilter searchFilter) {
		try {
			long initBackupId = BackupUtil.getInitBackupId(domainId);
			JSONArray versionIds = new JSONArray();
			JSONArray versionId = new JSONArray();

			JSONArray version = new JSONArray();
			JSONArray versions = new JSONArray();

			JSONObject backupDates = new JSONObject();
			JSONArray result = new JSONArray();
			Long oldRowNum = Long.valueOf(2L);
			while (data.next()) {
				// isinit marks rows that belong to the domain's initial backup.
				boolean isinit = initBackupId == data.getAsLong(6).longValue();
				Long newRowNum = data.getLong(1);

				InputStream inputStream = (InputStream) data.getAsBlob(8);
				byte[] changeMaskByteArray = IOUtils.toByteArray(inputStream);
				BitSet changeMask = BitSetUtil.fromByteArray(changeMaskByteArray);

				if (searchFilter.attr != null) {
					// The attr index comes from the single-bit OBJECT_TYPE: type 8 gives
					// round(log2 8) = 3, so the attr entry at 3 filters it.
					int index = new Long(Math.round(Math.log(data.getAsDecimal(4).intValue()) / Math.log(2.0D))).intValue();
					if (searchFilter.attr.get(index) != null) {
						BitSet changeMaskFilter = searchFilter.attr.get(index);
						// For group policy objects whose filter includes the Gpo attribute, the
						// filter is copied, and every set bit of the row's mask that GpoUtil
						// reports as a GPO setting is added to the copy. Those settings then
						// survive the AND, while other bits are still limited to the filter.
						if ( ((index + 1) == ObjectType.GroupPolicy.id.longValue()) && BitSetUtil.getSetBits(changeMaskFilter).contains(LdapAttribute.Gpo.ldapAttributeId) ) {
							BitSet changeMaskFilter1 = new BitSet();
							for ( int i = changeMaskFilter.nextSetBit(0); i >= 0; i = changeMaskFilter.nextSetBit(i + 1)) {
								changeMaskFilter1.set(i);
							}
							for ( int i = changeMask.nextSetBit(0); i >= 0; i = changeMask.nextSetBit(i + 1)) {
								if ( GpoUtil.isGPOSetting(ObjectType.GroupPolicy.id.intValue(), i) ) {
									changeMaskFilter1.set(i);
								}
							}
							changeMask.and(changeMaskFilter1);
						} else {
							changeMask.and(changeMaskFilter);
						}
					}
				}
				// Rows left with no changed attributes are dropped. If a dropped row would have
				// started a new object, oldRowNum becomes its number plus one, so the next row of
				// that object still starts the object. For rows numbered 1 (empty), 2 and 3, row 2
				// becomes the header and row 3 its second version.
				if (changeMask.isEmpty()) {
					if (newRowNum.longValue() <= oldRowNum.longValue()) {
						oldRowNum = Long.valueOf(newRowNum.longValue() + 1L);
					}
					continue;
				}
				// A row number above the previous one adds another version entry to the current
				// object; otherwise the row begins a new object.
				if (newRowNum.longValue() > oldRowNum.longValue()) {
					versionId = new JSONArray();

					versionId.put(data.getAsLong(6));
					versionId.put(data.getAsDecimal(7));
					versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
					versionId.put(data.getAsLong(6));
					if (isinit) {
						// For the initial backup, the 0x200 bit is ORed into this version entry's
						// change type.
						versionId.put(0x200L | data.getAsLong(10).longValue());
					} else {
						versionId.put(data.getAsDecimal(10));
					}
					if (!backupDates.has(data.getAsString(6))) {
						backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
					}
					versionIds.put(versionId);
				} else {
					// Closes the previous object. For the very first object this pushes an empty
					// placeholder, which is removed after the loop.
					version.put(versionIds);
					versions.put(version);

					version = new JSONArray();
					version.put(data.getAsString(2));
					version.put(data.getAsString(3));
					version.put(data.getAsDecimal(4));
					version.put(data.getAsString(5));
					// For the initial backup, the header and the first version report 512 unless
					// column 10 marks the object as deleted.
					if ((isinit) && (!ChangeType.isDeleted(data.getAsDecimal(10).intValue()))) {
						version.put(512);
					} else {
						version.put(data.getAsDecimal(9));
					}
					versionIds = new JSONArray();
					versionId = new JSONArray();

					versionId.put(data.getAsLong(6));
					versionId.put(data.getAsDecimal(7));
					versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
					versionId.put(data.getAsLong(6));
					if ((isinit) && (!ChangeType.isDeleted(data.getAsDecimal(10).intValue()))) {
						versionId.put(512);
					} else {
						versionId.put(data.getAsDecimal(10));
					}
					if (!backupDates.has(data.getAsString(6))) {
						backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
					}
					versionIds.put(versionId);
				}

				oldRowNum = newRowNum;
			}
			// Closes the last object, which the loop itself never flushes.
			if (versionIds.length() > 0) {
				version.put(versionIds);

				versions.put(version);
			}
			if (versions.length() > 0) {
				// Drops the placeholder pushed when the first object began.
				versions = JSONArrayUtil.remove(versions, 0);
			}
			result.put(versions);
			result.put(backupDates);
			if (searchFilter.isCountNeeded) {
				result.put(getCount(searchFilter));
			}
			return result.toString();
		} catch (Exception e) {
			LogWriter.portal.log(Level.SEVERE, "Search.prepareResultSet {0}", e);
		}
		return null;
	}

	/**
	 * Returns the FULLBACKUP_ID stored for this domain and operation id in RMPFullBackupInfo, or 0
	 * when no row exists or the lookup fails.
	 */
	public static long getFullBackupIdFromDB(Long domainId, Long backupId) {
		long fullBackupId = 0;
		try {
			String tableName = "RMPFullBackupInfo";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "OPERATION_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "FULLBACKUP_ID"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OPERATION_ID"), backupId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(tableName);
				fullBackupId = Long.parseLong(row.get("FULLBACKUP_ID").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fullBackupId;
	}

	/**
	 * Lists one page of linked-attribute values of objectGuid for linkId, starting after
	 * startGuid, from one full backup's rangedattr_ or gplinkattr_ index. For a specific change
	 * kind it returns up to 100 links recorded in backupId, sorted by linkBackGuid. For
	 * LinkType.Total it rebuilds the state up to backupId, 10000 linked ids per page. The linked
	 * ids are then resolved to guid, DN, name and type through collectCurrentInfo. Returns null on
	 * error.
	 */
	public static JSONObject getRangedListFromEs(String domain, Long backupId, int changes, String linkForeGuid, String linkBackGuid, String objectGuid, int linkId, boolean isGPOLink, int startGuid, BackupImpl backupImpl) {
		try {
			JSONArray guidArray = new JSONArray();
			JSONArray dnArray = new JSONArray();
			JSONArray objNameArray = new JSONArray();
			JSONArray objTypeArray = new JSONArray();
			String index;
			JSONObject resultObject;
			JSONArray esArray;
			if (isGPOLink) {
				index = "gplinkattr_";
			} else {
				index = "rangedattr_";
			}
			Map afterKey = new HashMap();
			afterKey.put("BY_GUID", Integer.valueOf(startGuid));
			Long fullBackupId = Long.valueOf(getFullBackupIdFromDB(Long.valueOf(Long.parseLong(domain)), backupId));
			ESExecutorUtil retriever = new ESExecutorUtil(index + domain + "_" + fullBackupId);
			Map bucketsPathsMap = new HashMap();
			// Bucket-selector script for the Total case: a bucket is kept when the value at its
			// bucketselector path is odd.
			Script script = new Script("params.bucketselector %2 == 1");
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			TermQueryBuilder linkGuidQuery = new TermQueryBuilder(linkForeGuid, objectGuid);
			TermQueryBuilder forwardLinkQuery = new TermQueryBuilder("FORWARD_LINK_ID", linkId);
			RangeQueryBuilder rangeQuery = new RangeQueryBuilder(linkBackGuid).gt(Integer.valueOf(startGuid));
			finalQuery.must(linkGuidQuery).must(forwardLinkQuery).must(rangeQuery);
			if (changes != LinkType.Total.memberTypeId.longValue()) {
				// Removed keeps documents with an even MERGED_LINKS_TYPE; every other non-total
				// kind keeps odd ones. So type 3 stays and type 2 is dropped.
				if (changes == LinkType.Removed.memberTypeId.longValue()) {
					script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 0");
				} else {
					script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 1");
				}
				TermQueryBuilder backupQuery = new TermQueryBuilder("BACKUP_ID", backupId);
				ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(script);
				finalQuery.must(scriptQueryBuilder).must(backupQuery);
				AggregationBuilder finalAggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(AggregationBuilders.topHits("top").size(100).sort(linkBackGuid, SortOrder.ASC));
				retriever.setAggregation(finalAggregation);
				resultObject = retriever.executeAndRetrieveBSAggHits(linkBackGuid, changes, isGPOLink);
				esArray = resultObject.getJSONArray("result");
				if (esArray.length() > 0) {
					// lastGuid is the final linked id on the page, which serves as the startGuid
					// of the next page.
					resultObject.put("lastGuid", esArray.getInt(esArray.length() - 1));
				}
			} else {
				resultObject = new JSONObject();
				JSONArray objectData = new JSONArray();
				JSONArray linksTypeArray = new JSONArray();
				JSONArray frontLinkTypeArray = new JSONArray();
				JSONArray frontLink = new JSONArray();
				JSONArray backLink = new JSONArray();
				JSONArray mergedLink = new JSONArray();
				JSONArray statusArray = new JSONArray();
				JSONArray priorityArray = new JSONArray();
				
				// Every backup up to and including backupId counts towards the total state.
				RangeQueryBuilder backupRangeQuery = new RangeQueryBuilder("BACKUP_ID").lte(backupId);
				finalQuery.must(backupRangeQuery);
				retriever.setQuery(finalQuery);
				CompositeValuesSourceBuilder itemIdBuilder = new TermsValuesSourceBuilder("BY_GUID").field(linkBackGuid);
				List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
				sources.add(itemIdBuilder);
				bucketsPathsMap.put("bucketselector", "test>eliminator");
				CompositeAggregationBuilder compositeAggregationBuilder = new CompositeAggregationBuilder("guidAggregation", sources);
				compositeAggregationBuilder.size(10000);
				if (afterKey != null) {
					compositeAggregationBuilder.aggregateAfter(afterKey);
				}
				// For each linked id, the filter named test keeps only this object's documents.
				// Within it, topDocs takes the document with the largest MERGED_LINKS_TYPE and
				// eliminator records that maximum. The bucket selector on test>eliminator keeps
				// only ids whose maximum is odd: an id with types 2 and 3 stays (max 3), and one
				// with types 2 and 4 is dropped (max 4).
				AggregationBuilder finalAggregation = compositeAggregationBuilder.subAggregation(AggregationBuilders.filter("test", linkGuidQuery).subAggregation(AggregationBuilders.topHits("topDocs").sort("MERGED_LINKS_TYPE", SortOrder.DESC).size(1)).subAggregation(AggregationBuilders.max("eliminator").field("MERGED_LINKS_TYPE"))).subAggregation(PipelineAggregatorBuilders.bucketSelector("filter_bucket", bucketsPathsMap, script));
				// Size 0 returns no plain hits, only the aggregations.
				retriever.setSize(0);
				retriever.setAggregation(finalAggregation);
				retriever.executeWithRetry();
				Aggregations aggregations = retriever.getAggregations();
				ParsedComposite composite = (ParsedComposite)aggregations.get("guidAggregation");
				List terms = composite.getBuckets();
				for (int j = 0; j < terms.size(); j++) {
					ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket)terms.get(j);
					Filter termsFilter = (Filter)bucket.getAggregations().get("test");
					TopHits topHits = (TopHits)termsFilter.getAggregations().get("topDocs");
					// The single top document of each bucket supplies the fields. Only GPO links
					// fill status, priority and the link-type arrays; for ranged attributes those
					// arrays stay empty.
					SearchHit hit = topHits.getHits().getHits()[0];
					Map<String, Object> source = hit.getSourceAsMap();
					if (isGPOLink) {
						statusArray.put(source.get("STATUS"));
						priorityArray.put(source.get("PRIORITY"));
						objectData.put(source.get(linkBackGuid));
						frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
						backLink.put(source.get("BACKLINK_OBJECT_GUID"));
						frontLinkTypeArray.put(source.get("FRONTLINK_TYPE"));
						linksTypeArray.put(source.get("LINKS_TYPE"));
						mergedLink.put(source.get("MERGED_LINKS_TYPE"));
					} else {
						objectData.put(source.get(linkBackGuid));
						frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
						backLink.put(source.get("BACKLINK_OBJECT_GUID"));
						mergedLink.put(source.get("MERGED_LINKS_TYPE"));
					}
				}
				// The composite after key is the resume point, reported as lastGuid when the page
				// is non-empty.
				afterKey = composite.afterKey();
				resultObject.put("result", objectData);
				resultObject.put("frontLink", frontLink);
				resultObject.put("frontLinkTypeArray", frontLinkTypeArray);
				resultObject.put("linksTypeArray", linksTypeArray);
				resultObject.put("backLink", backLink);
				resultObject.put("mergedLink", mergedLink);
				resultObject.put("statusArray", statusArray);
				resultObject.put("priorityArray", priorityArray);
				esArray = resultObject.getJSONArray("result");
				if (esArray.length() > 0) {
					resultObject.put("lastGuid", afterKey.get("BY_GUID"));
				}
			}
			// esArray holds the linked ids, which are looked up as current-info ids.
			HashMap<String, JSONObject> returnMap = collectCurrentInfo(esArray, domain, backupImpl);
			for (int i = 0; i < returnMap.size(); i++) {
				JSONObject objectCurrentIDMapped = returnMap.get(esArray.get(i).toString());
				guidArray.put(objectCurrentIDMapped.get("OBJECT_GUID").toString());
				dnArray.put(objectCurrentIDMapped.get("OBJECT_DN").toString());
				objNameArray.put(objectCurrentIDMapped.get("OBJECT_NAME").toString());
				objTypeArray.put(objectCurrentIDMapped.get("OBJECT_TYPE").toString());
			}
			resultObject.put("guidArray", guidArray);
			resultObject.put("dnArray", dnArray);
			resultObject.put("objNameArray", objNameArray);
			resultObject.put("objTypeArray", objTypeArray);
			return resultObject;
		} catch (Exception e) {
			LogWriter.portal.log(Level.SEVERE, "Search.getRangedListFromEs -> ", e);
		}
		return null;
	}

	/**
	 * Maps each id in currentInfoId, as a string, to its OBJECT_GUID, OBJECT_DN, OBJECT_NAME and
	 * OBJECT_TYPE. Without a BackupImpl, each id is read from RMPObjCurrentInfo_ of the domain by
	 * CURRENTINFO_ID. With one, the backup's in-memory maps are used: guid and DN from
	 * forwardLinkManager by id, then name and type from backedupObjectsData by guid. An error
	 * stops the loop and returns the entries found so far.
	 */
	public static HashMap collectCurrentInfo(JSONArray currentInfoId, String domain, BackupImpl backupImpl) {
		HashMap<String, JSONObject> returnMap = new HashMap<String, JSONObject>();
		try {
			if (backupImpl == null) {
				LogWriter.backup.info("backupImpl is NULL");
				for (int i = 0; i < currentInfoId.length(); i++) {
					JSONObject resultObject = new JSONObject();
					Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domain, "CURRENTINFO_ID"), currentInfoId.get(i), QueryConstants.EQUAL);
					DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("RMPObjCurrentInfo_" + domain, criteria);
					Row row = dataObject.getFirstRow("RMPObjCurrentInfo_" + domain);
					resultObject.put("OBJECT_GUID", row.get("OBJECT_GUID").toString());
					resultObject.put("OBJECT_DN", row.get("OBJECT_DN").toString());
					resultObject.put("OBJECT_NAME", row.get("OBJECT_NAME").toString());
					resultObject.put("OBJECT_TYPE", row.get("OBJECT_TYPE").toString());
					returnMap.put(currentInfoId.get(i).toString(), resultObject);
				}
			} else {
				for (int i = 0; i < currentInfoId.length(); i++) {
					JSONObject resultObject = new JSONObject();
					JSONObject objData = backupImpl.forwardLinkManager.allObjectsByCurrentId.get(currentInfoId.getLong(i));
					String objGuid = objData.get("OBJECT_GUID").toString();
					JSONObject allObjData = backupImpl.backedupObjectsData.get(objGuid);
					resultObject.put("OBJECT_GUID", objGuid);
					resultObject.put("OBJECT_DN", objData.get("OBJECT_DN").toString());
					resultObject.put("OBJECT_NAME", allObjData.get("OBJECT_NAME").toString());
					resultObject.put("OBJECT_TYPE", allObjData.get("OBJECT_TYPE").toString());
					returnMap.put(currentInfoId.get(i).toString(), resultObject);
				}
			}
		} catch (Exception e) {
			LogWriter.portal.log(Level.SEVERE, "Search.IDtoGUID -> ", e);
		}
		return returnMap;
	}
	
	/**
	 * Returns the largest BACKUP_ID among the domain's versioninfo documents whose OBJECT_GUID
	 * matches linkGuid and whose CHANGE_TYPE matches ChangeType.Deleted's mask. The filters are
	 * nested, so the maximum is taken only over documents matching both.
	 */
	public static long getLatestDeletedBackupIdFromES( long domainId, String linkGuid) {
		ESExecutorUtil retriever = new ESExecutorUtil("versioninfo_"+domainId+ "_*");
		QueryBuilder guidQuery = QueryBuilders.matchQuery("OBJECT_GUID", linkGuid).operator(Operator.AND);
		QueryBuilder changeTypeQuery = QueryBuilders.matchQuery("CHANGE_TYPE", ChangeType.Deleted.maskValue).operator(Operator.AND);
		AggregationBuilder maxAggregation = AggregationBuilders.max("maxAgg").field("BACKUP_ID");
		AggregationBuilder changeTypeFilter = AggregationBuilders.filter("filter2", changeTypeQuery).subAggregation(maxAggregation);
		AggregationBuilder guidFilter = AggregationBuilders.filter("filter1", guidQuery).subAggregation(changeTypeFilter);
		retriever.setAggregation(guidFilter);
		long backupId = retriever.executeAndRetrieveLatestBackupId();
		return backupId;
	}
	
	/**
	 * Delegation query without an ADMP auth object.
	 */
	public static BoolQueryBuilder getDelegationQuery(SearchFilter searchFilter, long loginId) throws Exception {
		return getDelegationQuery(searchFilter, loginId, null);
	}

	/**
	 * Builds the ADMP delegation limit for a login as a single bool query. Its should clauses are
	 * included groups, groups under included OUs, all groups, and objects under delegated OUs;
	 * when any exist, at least one must match. Its must-not clauses remove excluded groups and
	 * groups under excluded OUs. With no should clause at all, only the exclusions apply. The
	 * helpers are static methods called through Reflector, hence the null target.
	 */
	public static BoolQueryBuilder getDelegationQuery(SearchFilter searchFilter, long loginId, Object admpAuthObj) throws Exception {
		BoolQueryBuilder preFinalQuery = new BoolQueryBuilder();
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(searchFilter.domain);
		String domainName = domainDetails.get("DOMAIN_NAME").toString();

		OUManager ouManager = new OUManager();
		Boolean appendOUGroup;
		Boolean isDirectUser = (Boolean)Reflector.directUserMethod.invoke (null, loginId);
		Properties appendGroupProp = (Properties)Reflector.appendGroupMethod.invoke ( null, loginId, isDirectUser );
		// APPEND_GROUPS is compared case-insensitively, and anything other than true counts as
		// false.
		appendOUGroup = appendGroupProp.get("APPEND_GROUPS").toString().equalsIgnoreCase("true") ? true : false;

		// *** GROUP Based Delegation Handling ***
		// 1. Handling groups in INCLUDE Delegation
		ArrayList inGrpList = (ArrayList)Reflector.groupDelegationMethod.invoke ( null, domainName, loginId, "group", "INCLUDE" );
		// List of Groups to be Included will be got and added to the Final Query
		if ( inGrpList.size() != 0 ) {
			ArrayList<String> inGrpGuids = new ArrayList<String>();
			// Included group DNs are converted to guids and matched on OBJECT_GUID_STRING.
			inGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[])inGrpList.toArray(new String[inGrpList.size()]) , searchFilter.domain));
			TermsQueryBuilder inGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", inGrpGuids);
			preFinalQuery.should(inGroups);
		}
		// 2. Handling OU in INCLUDE Delegation
		ArrayList inGrpOUList = (ArrayList)Reflector.groupDelegationMethod.invoke(null, domainName, loginId, "organizationalUnit", "INCLUDE");
		if (inGrpOUList.size() != 0) {
			ArrayList<String> inGrpOUGuids = new ArrayList();
			BoolQueryBuilder inGrpOUQuery = new BoolQueryBuilder();
			// Group objects whose PARENT_GUID is among the guids returned for the included OUs
			// also qualify.
			inGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), inGrpOUList, true));
			TermsQueryBuilder inGroupOUs = new TermsQueryBuilder("PARENT_GUID", inGrpOUGuids);
			inGrpOUQuery.must(inGroupOUs);
			inGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			preFinalQuery.should(inGrpOUQuery);
		}
		// 3. Handling groups and OUs in EXCLUDE Delegation
		ArrayList exGrpList = (ArrayList)Reflector.groupDelegationMethod.invoke(null, domainName, loginId, "group", "EXCLUDE");
		ArrayList exGrpOUList = (ArrayList)Reflector.groupDelegationMethod.invoke ( null, domainName, loginId, "organizationalUnit", "EXCLUDE");
		// Beside the Excluded Group list there could be other groups
		if (( ! appendOUGroup ) && ( inGrpList.size() == 0 ) && ( inGrpOUList.size() == 0 ) && ( exGrpList.size() != 0 || exGrpOUList.size() != 0 )) {
			preFinalQuery.should(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
		}

		// *** OU Based Delegation Handling ***
		ArrayList ouList = (ArrayList)Reflector.oUDelegationMethod.invoke(null, domainName, loginId);
		// The OU_BASED_DELEGATION system parameter, parsed as a boolean, chooses between the
		// exclude-aware OU map and the plain OU list.
		Boolean isOUBasedDelegation = Boolean.parseBoolean((String)Reflector.sysParamMethod.invoke(null, "OU_BASED_DELEGATION"));
		if ( isOUBasedDelegation ) {
			HashMap ouAndExcludeMap = (HashMap)Reflector.excludeOuDelegationMethod.invoke(null, domainName, 100020L, admpAuthObj);
			if (ouAndExcludeMap.size() != 0)
			{
				ArrayList<String> guids = new ArrayList();
				BoolQueryBuilder oUQuery = new BoolQueryBuilder();
				// Objects under the delegated OUs qualify through PARENT_GUID, and the OUs
				// themselves through OBJECT_GUID_STRING.
				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouAndExcludeMap));
				TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
				oUQuery.should(parentOus);
				TermsQueryBuilder objOu = new TermsQueryBuilder("OBJECT_GUID_STRING", guids);
				oUQuery.should(objOu);
				// Without APPEND_GROUPS, once group inclusions exist, groups qualify only through
				// those inclusions and not through the OU clause.
				if ((!appendOUGroup) && ((inGrpList.size() != 0) || (inGrpOUList.size() != 0))) {
					oUQuery.mustNot(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
				}
				preFinalQuery.should(oUQuery);
			}
		} else if (ouList.size() != 0) {
			ArrayList<String> guids = new ArrayList();
			BoolQueryBuilder oUQuery = new BoolQueryBuilder();
			// Parents come from the children returned for the OUs, while the OUs themselves are
			// matched by the guids looked up from their DNs.
			guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), ouList, true));
			TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
			oUQuery.should(parentOus);
			ArrayList<String> objGuids = new ArrayList();
			objGuids.addAll(ouManager.getGuidsFromDNs(searchFilter.domain.longValue(), (String[])ouList.toArray(new String[ouList.size()])));
			TermsQueryBuilder objOu = new TermsQueryBuilder("OBJECT_GUID_STRING", objGuids);
			oUQuery.should(objOu);
			if ((!appendOUGroup) && ((inGrpList.size() != 0) || (inGrpOUList.size() != 0))) {
				oUQuery.mustNot(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			}
			preFinalQuery.should(oUQuery);
		}
		// Excluded groups are removed whatever else they matched.
		if (exGrpList.size() != 0) {
			ArrayList<String> exGrpGuids = new ArrayList();
			exGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[])exGrpList.toArray(new String[exGrpList.size()]), searchFilter.domain));
			TermsQueryBuilder exGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", exGrpGuids);
			preFinalQuery.mustNot(exGroups);
		}
		if (exGrpOUList.size() != 0) {
			ArrayList<String> exGrpOUGuids = new ArrayList();
			BoolQueryBuilder exGrpOUQuery = new BoolQueryBuilder();
			exGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain.longValue(), exGrpOUList, true));
			TermsQueryBuilder exGroupOUs = new TermsQueryBuilder("PARENT_GUID", exGrpOUGuids);
			exGrpOUQuery.must(exGroupOUs);
			exGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			// Groups under excluded OUs are removed as well.
			preFinalQuery.mustNot(exGrpOUQuery);
		}
		return preFinalQuery;
	}

	/**
	 * POST requests are handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
