/*
 * Serves a backup explorer tree. It reads backed-up users from the database, and reads each user's
 * mail labels, contact groups, calendars and drive root folders from Elasticsearch indexes, then
 * shapes them into JSON tree nodes. getUsers builds a two-level SQL query that keeps one row per
 * user up to a backup identifier, pages the rows and queues count refreshes. getUsersForLeftTree
 * wraps getUsers and adds per-service child nodes. The search-hit methods share
 * getUserTreeRetriever and getUserTreeRetrieverQuery, which pick the backup index or a restore
 * tree index depending on whether restore parameters are passed.
 */
package com.calvodex.rmp.gsuite.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.tuple.TupleList;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class GBackupExplorerServer {
	/**
	 * Finds the concrete index behind a backup index pattern by fetching a single hit whose
	 * backup_identifier matches and reading that hit's index name. A failed retrieval returns an
	 * empty string, while an exception returns null, and that includes the case of no hits,
	 * because get(0) on an empty list throws and is caught here.
	 */
	public static String getIndexName(long backupId,long backupIdentifier, int indexType) {
		String indexPattern = GUtil.getBackupIndexNamePattern(backupId, indexType);
		try {
			ESRetriever retriever = new ESRetriever(indexPattern);
			retriever.setQuery(ESQueryUtil.getTermQueryBuilder("backup_identifier", backupIdentifier));
			retriever.setSize(1);
			ArrayList<SearchHit> result = retriever.executeAndRetrieveHits();
			if (retriever.isFailed()) {
				return "";
			}
			return result.get(0).getIndex();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * A null rheParams means exploring a backup, so the backup index pattern of type 4 is
	 * searched. Otherwise the restore tree index for RESTORE_IDENTIFIER is searched, and a missing
	 * identifier falls back to optLong's 0.
	 */
	private static ESRetriever getUserTreeRetriever(JSONObject rheParams,long backupId) {
		String indexName = null;
		if(rheParams == null) {
			indexName = GUtil.getBackupIndexNamePattern(backupId, 4);
		}
		else {
			indexName = GUtil.getRestoreTreeIndexName(backupId, rheParams.optLong("RESTORE_IDENTIFIER"));
		}
		return new ESRetriever(indexName);
	}

	/**
	 * The backup_identifier term is added only for backup browsing. A restore tree index is
	 * already picked by restore identifier, so in that case only the user filter applies.
	 */
	private static BoolQueryBuilder getUserTreeRetrieverQuery(JSONObject rheParams,long backupIdentifier,long userUniqueId) {
		BoolQueryBuilder query = new BoolQueryBuilder();
		if(rheParams == null) {
			query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", backupIdentifier));
		}
		query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
		return query;
	}
	/**
	 * Returns the mail_label documents of one user, or null when retrieval fails. A null labelIds
	 * means all labels, and empty includeFields means whole sources. The name sort is what lets
	 * organizeMailLabelsHelper see a parent label before its nested labels.
	 */
	public static ArrayList<SearchHit> getMailLabelSearchHits(JSONObject rheParams,long backupId,
			long backupIdentifier, long userUniqueId, IterableWithSize<String> labelIds,
			String...includeFields) {
		ESRetriever retriever = getUserTreeRetriever(rheParams, backupId);
		BoolQueryBuilder query = getUserTreeRetrieverQuery(rheParams, backupIdentifier, userUniqueId);
		query.must(ESQueryUtil.getTermQueryBuilder("type", "mail_label"));
		if(labelIds != null) {
			query.must(ESQueryUtil.getTermsQueryBuilder("id", labelIds));
		}
		retriever.setQuery(query);
		if(includeFields!=null && includeFields.length>0) {
			retriever.setIncludeAndExcludeFields(includeFields, null);
		}
		retriever.addSortField("name");
		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
		if(!retriever.isFailed()) {
			return searchHits;
		}
		return null;
	}

	/**
	 * Same shape as getMailLabelSearchHits, but for contact_group documents and without a sort, so
	 * hit order is whatever the search returns.
	 */
	public static ArrayList<SearchHit> getContactGroupSearchHits(JSONObject rheParams,long backupId, long backupIdentifier,
			long userUniqueId, IterableWithSize<String> contactGroupResourceNames, String... includeFields) {
		ESRetriever retriever = getUserTreeRetriever(rheParams, backupId);
		BoolQueryBuilder query = getUserTreeRetrieverQuery(rheParams, backupIdentifier, userUniqueId);
		query.must(ESQueryUtil.getTermQueryBuilder("type", "contact_group"));
		if(contactGroupResourceNames != null) {
			query.must(ESQueryUtil.getTermsQueryBuilder("id", contactGroupResourceNames));
		}
		retriever.setQuery(query);
		if(includeFields!=null && includeFields.length>0) {
			retriever.setIncludeAndExcludeFields(includeFields, null);
		}
		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
		if(!retriever.isFailed()) {
			return searchHits;
		}
		return null;
	}

	/**
	 * Same shape as the contact group query, for calendar documents, filtered by calendarIds when
	 * they are given.
	 */
	public static ArrayList<SearchHit> getCalendarSearchHits(JSONObject rheParams,long backupId, long backupIdentifier,
			long userUniqueId, IterableWithSize<String> calendarIds, String... includeFields) {
		ESRetriever retriever = getUserTreeRetriever(rheParams, backupId);
		BoolQueryBuilder query = getUserTreeRetrieverQuery(rheParams, backupIdentifier, userUniqueId);
		query.must(ESQueryUtil.getTermQueryBuilder("type", "calendar"));
		if(calendarIds != null) {
			query.must(ESQueryUtil.getTermsQueryBuilder("id", calendarIds));
		}
		retriever.setQuery(query);
		if(includeFields!=null && includeFields.length>0) {
			retriever.setIncludeAndExcludeFields(includeFields, null);
		}
		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
		if(!retriever.isFailed()) {
			return searchHits;
		}
		return null;
	}

	/**
	 * Fetches a user's drive root folders through GSearchObject instead of a raw retriever. It
	 * returns the items list of the first user entry in the results, or null on a reported failure
	 * or any exception.
	 */
	public static ArrayList<Map<String, Object>> getRootFolders(JSONObject rheParams, long backupId, long backupIdentifier,
			long userUniqueId, ArrayList<String> includeFields) {
		try {
			JSONObject params = new JSONObject();
			if(rheParams!=null) {
				// getLong throws when RESTORE_IDENTIFIER is missing, so a non-null rheParams must
				// carry it. Otherwise the method logs the exception and returns null.
				params.put("restoreIdentifier", rheParams.getLong("RESTORE_IDENTIFIER"));
				params.put("showSuccessItems", rheParams.optBoolean("SHOW_SUCCESS_ITEMS"));
				params.put("showSkippedItems", rheParams.optBoolean("SHOW_SKIPPED_ITEMS"));
				params.put("showFailedItems", rheParams.optBoolean("SHOW_FAILED_ITEMS"));
			}
			// 3 is the same service id that getUsers and getUsersForLeftTree use for drive counts.
			params.put("service", 3);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "root_folder");
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("includeOnlyChangesAtBackupPoint", true);
			// Without an explicit field list, every field is requested instead.
			if(includeFields!=null) {
				params.put("includeFields", (Object) includeFields);
			}
			else {
				params.put("includeAllFields", true);
			}
			HashMap<String, Object> searchResults =  new GSearchObject(params).getSearchResults();
			if((boolean) searchResults.get("isFailed")) {
				return null;
			}
			// Assumes the results hold a users list whose first entry is a map with an items list.
			// A different shape throws, and the exception is logged and turned into null.
			return (ArrayList<Map<String, Object>>)((HashMap<String, Object>)((ArrayList<?>)searchResults.get("users")).get(0)).get("items");
		}catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Lists backed-up users for one backup as of a given backup identifier, with optional paging,
	 * total count, e-mail search and service filter. On any exception the response is returned
	 * without success(), still holding the defaults set just below.
	 */
	public static GResponse getUsers(JSONObject params){
		GResponse response = new GResponse();
		try {
			long backupId = params.getLong("BACKUP_ID");
			long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			boolean needOnlyIds = params.optBoolean("NEED_ONLY_IDS");
			String searchCritera = params.optString("SEARCH_CRITERIA");

			// Defaults are set first, so early returns and a size of 0 still answer with TOTAL 0
			// and an empty USERS array.
			if(needTotal) {
				response.put("TOTAL", 0);
			}
			response.put("USERS", new JSONArray());

			JSONArray servicesConfiguredArray = params.has("SERVICES_CONFIGURED") && !params.isNull("SERVICES_CONFIGURED") ? params.getJSONArray("SERVICES_CONFIGURED") : null;
			ArrayList<Integer> servicesConfigured = servicesConfiguredArray == null ? null : JSONArrayUtil.toIntArrayList(servicesConfiguredArray);
			// An explicitly empty service list matches nobody, so the method succeeds at once with
			// the empty defaults. A null list means no service filter at all.
			if(servicesConfigured != null && servicesConfigured.size() == 0) {
				response.success();
				return response;
			}
			String tableAlias = "base_table";
			Table baseTable = Table.getTable("RMPGSuiteBackedUpObjects",tableAlias);
			SelectQuery selectQuery = new SelectQueryImpl(baseTable);
			Criteria joinCriteria = new Criteria(Column.getColumn(tableAlias,"USER_UNIQUE_ID"),Column.getColumn("RMPGSuiteUsers","USER_UNIQUE_ID"),QueryConstants.EQUAL); 
			selectQuery.addJoin(new Join(baseTable,Table.getTable("RMPGSuiteUsers"),joinCriteria,Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"UPDATED_FLAG"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"BACKUP_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers","DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"BACKUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"MAIL_ITEMS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"CONTACT_ITEMS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"CALENDAR_ITEMS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn(tableAlias,"DRIVE_ITEMS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
			if(!needOnlyIds) {
				selectQuery.addSelectColumn(Column.getColumn(tableAlias,"STEP_ID"));
				selectQuery.addSelectColumn(Column.getColumn(tableAlias,"MAIL_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(tableAlias,"CONTACT_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(tableAlias,"CALENDAR_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(tableAlias,"DRIVE_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "TYPE"));
			}
			// Numbers each user's rows by BACKUP_IDENTIFIER. The outer query keeps row_number 1,
			// which leaves one record per user.
			Column distinctCol = Column.createFunction("ROW_NUMBER_DESC", Column.getColumn(tableAlias,"USER_UNIQUE_ID"), Column.getColumn(tableAlias,"BACKUP_IDENTIFIER"));
			distinctCol.setColumnAlias("row_number");
			distinctCol.setType(Types.BIGINT);
			selectQuery.addSelectColumn(distinctCol);
			// LESS_EQUAL on BACKUP_IDENTIFIER combined with the row number means each user shows
			// its latest record up to the given identifier. This reading depends on the operator
			// and the function's ordering.
			Criteria criteria = new Criteria(Column.getColumn(tableAlias, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.LESS_EQUAL);
			criteria = criteria.and(Column.getColumn(tableAlias, "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			// USERS restricts or excludes user ids, depending on INVERT_SELECTION. getBoolean
			// throws when INVERT_SELECTION is absent, so both keys must come together.
			if(params.has("USERS") && !params.isNull("USERS")) {
				criteria = criteria.and(
						Column.getColumn(tableAlias, "USER_UNIQUE_ID"),JSONArrayUtil.toLongArray(params.getJSONArray("USERS")),params.getBoolean("INVERT_SELECTION")?9:8);
			}
			// The derived table reuses the alias base_table, so criteria built earlier against
			// that alias name the derived table's columns when they are set on the outer query.
			DerivedTable derivedTable = new DerivedTable(tableAlias, selectQuery);
			selectQuery = new SelectQueryImpl(derivedTable);
			selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"UPDATED_FLAG"));
			selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"BACKUP_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"DISPLAY_NAME"));
			// Column order here fixes the model indexes read below. Index 0 is the object id, 1
			// the user id, 2 the updated flag, 3 the backup identifier and 4 the display name.
			// Then 5 is the backup id, 6 the step id, 7 to 10 the counts, 11 the e-mail, 12 the
			// type and 13 to 16 the sizes.
			if(!needOnlyIds) {
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"BACKUP_ID"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"STEP_ID"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"MAIL_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"CONTACT_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"CALENDAR_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"DRIVE_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "PRIMARY_EMAIL"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "TYPE"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"MAIL_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"CONTACT_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"CALENDAR_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(),"DRIVE_ITEMS_SIZE"));
			}
			selectQuery.addSelectColumn(distinctCol);
			selectQuery.addSortColumn(new SortColumn(derivedTable.getTableAlias(), "DISPLAY_NAME", true));
			criteria = criteria.and(Column.getColumn(derivedTable.getTableAlias(), "row_number"),1,QueryConstants.EQUAL);
			// Service ids 0 to 3 map to the mail, contact, calendar and drive counts. A user
			// passes if any configured service has a count above zero.
			if(servicesConfigured != null) {
				Criteria servicesCriteria = null;
				if(servicesConfigured.contains(0)) {
					Criteria temp = new Criteria(Column.getColumn(derivedTable.getTableAlias(), "MAIL_ITEMS_COUNT"),0,QueryConstants.GREATER_THAN);
					servicesCriteria = servicesCriteria == null ? temp : servicesCriteria.or(temp);
				}
				if(servicesConfigured.contains(1)) {
					Criteria temp = new Criteria(Column.getColumn(derivedTable.getTableAlias(), "CONTACT_ITEMS_COUNT"),0,QueryConstants.GREATER_THAN);
					servicesCriteria = servicesCriteria == null ? temp : servicesCriteria.or(temp);
				}
				if(servicesConfigured.contains(2)) {
					Criteria temp = new Criteria(Column.getColumn(derivedTable.getTableAlias(), "CALENDAR_ITEMS_COUNT"),0,QueryConstants.GREATER_THAN);
					servicesCriteria = servicesCriteria == null ? temp : servicesCriteria.or(temp);
				}
				if(servicesConfigured.contains(3)) {
					Criteria temp = new Criteria(Column.getColumn(derivedTable.getTableAlias(), "DRIVE_ITEMS_COUNT"),0,QueryConstants.GREATER_THAN);
					servicesCriteria = servicesCriteria == null ? temp : servicesCriteria.or(temp);
				}
				// Users whose UPDATED_FLAG is neither 63 nor -1 are kept even with zero counts,
				// because their counts are still being refreshed and may not be final.
				criteria = criteria.and(servicesCriteria.or(Column.getColumn(derivedTable.getTableAlias(), "UPDATED_FLAG"), new int[] {63,-1},QueryConstants.NOT_IN));
			}
			if(searchCritera!=null && !searchCritera.isEmpty()) {
				criteria = criteria.and(Column.getColumn(derivedTable.getTableAlias(), "PRIMARY_EMAIL"), QueryUtil.mickeyCriteriaEscape(searchCritera), QueryConstants.CONTAINS,false);
			}
			selectQuery.setCriteria(criteria);
			
			// The total runs the same query over the full range before paging. With 40 matching
			// users and SIZE 10, TOTAL is 40 while USERS holds at most 10.
			if(needTotal) {
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			
			JSONArray users = new JSONArray();
			JSONObject usersBIDs = new JSONObject();
			JSONObject usersNames = new JSONObject();
			ArrayList<Long> usersNeedToBeUpdated = new ArrayList<Long>();
			// A size of 0 skips fetching rows, so callers can ask only for TOTAL.
			if(size!=0) {
				selectQuery.setRange(new Range(from, size));
				CVTableModel model = DBUtil.getCVTableModel(selectQuery);
				int rowCount = model.getRowCount();
				usersNeedToBeUpdated.ensureCapacity(rowCount);
				for(int i = 0;i<rowCount;i++) {
					boolean refreshing = false;
					// A flag other than 63 or -1 marks the row's counts as stale. Its object id is
					// queued for a count and size update, and the user is reported as refreshing.
					if(!((Integer)model.getValueAt(i, 2)).equals(63) && !((Integer)model.getValueAt(i, 2)).equals(-1)) {
						usersNeedToBeUpdated.add((Long)model.getValueAt(i, 0));
						refreshing = true;
					}
					// The ids-only form returns a bare id array plus maps from user id to backup
					// identifier and to display name. Only columns 0 to 4 exist in this mode.
					if(needOnlyIds) {
						users.put(model.getValueAt(i, 1));
						usersBIDs.put(model.getValueAt(i, 1).toString(), model.getValueAt(i, 3));
						usersNames.put(model.getValueAt(i, 1).toString(), model.getValueAt(i, 4));
					}
					else {
						JSONObject user = new JSONObject();
						user.put("BACKUP_IDENTIFIER", model.getValueAt(i, 3));
						user.put("USER_UNIQUE_ID", model.getValueAt(i, 1));
						user.put("STEP_ID", model.getValueAt(i, 6));
						user.put("MAIL_ITEMS_COUNT", model.getValueAt(i, 7));
						user.put("CONTACT_ITEMS_COUNT", model.getValueAt(i, 8));
						user.put("CALENDAR_ITEMS_COUNT", model.getValueAt(i, 9));
						user.put("DRIVE_ITEMS_COUNT", model.getValueAt(i, 10));
						user.put("UPDATED_FLAG", model.getValueAt(i, 2));
						user.put("REFRESHING", refreshing);
						user.put("SHOW_REVIEW_AND_RESTORE", ((Integer)model.getValueAt(i, 2)).equals(63));
						user.put("DISPLAY_NAME", model.getValueAt(i, 4));
						user.put("PRIMARY_EMAIL", model.getValueAt(i, 11));
						user.put("TYPE", model.getValueAt(i, 12));
						// Sizes are read as Long and formatted with one optional decimal place for
						// display.
						user.put("MAIL_ITEMS_SIZE", GeneralUtil.formatSize("0.#", (Long)model.getValueAt(i, 13)));
						user.put("CONTACT_ITEMS_SIZE", GeneralUtil.formatSize("0.#", (Long)model.getValueAt(i, 14)));
						user.put("CALENDAR_ITEMS_SIZE", GeneralUtil.formatSize("0.#", (Long)model.getValueAt(i, 15)));
						user.put("DRIVE_ITEMS_SIZE", GeneralUtil.formatSize("0.#", (Long)model.getValueAt(i, 16)));
						users.put(user);
					}
				}
				// Queued object ids are passed in a single call, and HAS_RUNNING_COUNT_UPDATES
				// tells the caller whether counts may still change.
				if(usersNeedToBeUpdated.size()>0) {
					GBackupUtil.updateBackupObjectsCountAndSize(usersNeedToBeUpdated,true);
					response.put("HAS_RUNNING_COUNT_UPDATES", true);
				}
				else {
					response.put("HAS_RUNNING_COUNT_UPDATES", false);
				}
				response.put("USERS", users);
				if(needOnlyIds) {
					response.put("USERS_BIDS", usersBIDs);
					response.put("USERS_NAMES", usersNames);
				}
			}
			response.success();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Builds left-tree nodes from getUsers. It needs full user objects, so NEED_ONLY_IDS must not
	 * be true, or reading the users as objects throws and the response stays unsuccessful. It
	 * writes the chosen service list back into the caller's params.
	 */
	public static GResponse getUsersForLeftTree(JSONObject params) {
		GResponse response = new GResponse();
		try {
			// With no service list given, all four services 0 to 3 are assumed, so getUsers
			// filters to users with items in any service.
			JSONArray servicesConfiguredArray = params.has("SERVICES_CONFIGURED") && !params.isNull("SERVICES_CONFIGURED") ? params.getJSONArray("SERVICES_CONFIGURED") : new JSONArray().put(0).put(1).put(2).put(3);
			params.put("SERVICES_CONFIGURED", servicesConfiguredArray);
			GResponse result = getUsers(params);
			if(result.has("TOTAL")) {
				response.put("TOTAL", result.get("TOTAL"));
			}
			if(result.has("USERS")) {
				ArrayList<Integer> servicesConfigured = JSONArrayUtil.toIntArrayList(servicesConfiguredArray);
				JSONArray users = result.getJSONArray("USERS");
				JSONArray usersJSON = new JSONArray();
				for(int i = 0;i<users.length();i++) {
					JSONObject user = users.getJSONObject(i);
					// TOTAL_COUNT sums the four service counts, for example 10 mails, 2 contacts,
					// 0 events and 5 files give 17. The casts need each count to arrive as a Long.
					usersJSON.put(new JSONObject()
							.put("BACKUP_IDENTIFIER",user.get("BACKUP_IDENTIFIER"))
							.put("ID", user.get("USER_UNIQUE_ID"))
							.put("NAME", user.get("DISPLAY_NAME"))	
							.put("TYPE", user.get("TYPE"))
							.put("CHILDREN", new JSONArray())
							.put("TOTAL_COUNT", ((long)user.get("MAIL_ITEMS_COUNT"))+((long)user.get("CONTACT_ITEMS_COUNT"))+
									((long)user.get("CALENDAR_ITEMS_COUNT"))+((long)user.get("DRIVE_ITEMS_COUNT")))
							.put("MAIL_ITEMS_COUNT", user.get("MAIL_ITEMS_COUNT"))
							.put("MAIL_ITEMS_SIZE", user.get("MAIL_ITEMS_SIZE"))
							.put("CONTACT_ITEMS_COUNT", user.get("CONTACT_ITEMS_COUNT"))
							.put("CONTACT_ITEMS_SIZE", user.get("CONTACT_ITEMS_SIZE"))
							.put("CALENDAR_ITEMS_COUNT", user.get("CALENDAR_ITEMS_COUNT"))
							.put("CALENDAR_ITEMS_SIZE", user.get("CALENDAR_ITEMS_SIZE"))
							.put("DRIVE_ITEMS_COUNT", user.get("DRIVE_ITEMS_COUNT"))
							.put("DRIVE_ITEMS_SIZE", user.get("DRIVE_ITEMS_SIZE"))
							.put("PRIMARY_EMAIL",user.get("PRIMARY_EMAIL")));
					if(!((int)user.get("UPDATED_FLAG")==63)) {//only users with flag 63 can be explored
						usersJSON.getJSONObject(usersJSON.length()-1).put("CHILDREN", false);
						usersJSON.getJSONObject(usersJSON.length()-1).put("ERROR_MESSAGE", ResourceBundleUtil.parseI18NKey("rmp.gsuite.backup.cannot_be_explored"));
					}
					else { 
						// A service child is added only when the user has items in it and the
						// service is configured. Mail, contacts and calendar are left expandable
						// with CHILDREN true, so they load lazily.
						if((long)user.get("MAIL_ITEMS_COUNT")>0 && servicesConfigured.contains(0)) {
							usersJSON.getJSONObject(usersJSON.length()-1)
							.getJSONArray("CHILDREN").put(new JSONObject()
									.put("ID", 0)
									.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.mail"))
									.put("CHILDREN", true));
						}
						if((long)user.get("CONTACT_ITEMS_COUNT")>0 && servicesConfigured.contains(1)) {
							usersJSON.getJSONObject(usersJSON.length()-1)
							.getJSONArray("CHILDREN").put(new JSONObject()
									.put("ID", 1)
									.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.contacts"))
									.put("CHILDREN", true));
						}
						if((long)user.get("CALENDAR_ITEMS_COUNT")>0 && servicesConfigured.contains(2)) {
							usersJSON.getJSONObject(usersJSON.length()-1)
							.getJSONArray("CHILDREN").put(new JSONObject()
									.put("ID", 2)
									.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.calendar"))
									.put("CHILDREN", true));
						}
						// Drive children are fetched eagerly as root folder leaves through
						// getRootFolders in backup mode. A null result from getRootFolders throws
						// in this loop and fails the whole response.
						if((long)user.get("DRIVE_ITEMS_COUNT")>0 && servicesConfigured.contains(3)) {
							JSONArray children = new JSONArray();
							for(Map<String, Object> rootFolder : getRootFolders(null, params.getLong("BACKUP_ID"), user.getLong("BACKUP_IDENTIFIER"), (long)user.get("USER_UNIQUE_ID"), new ArrayList<String>(Arrays.asList("id", "name")))) {
								children.put(new JSONObject()
										.put("NAME", ResourceBundleUtil.parseI18NKey(rootFolder.get("name").toString()))
										.put("ROOT_FOLDER_ID", rootFolder.get("id"))
										.put("ROOT_FOLDER_DOC_ID", rootFolder.get("docId"))
										.put("ITEM_TYPE", "file")
										.put("CHILDREN", false));
							}
							usersJSON.getJSONObject(usersJSON.length()-1)
							.getJSONArray("CHILDREN").put(new JSONObject()
									.put("ID", 3)
									.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.drive"))
									.put("CHILDREN", children)
									.put("DRIVE", true));
						}
						// A user left with no service children is marked as a leaf.
						if(usersJSON.getJSONObject(usersJSON.length()-1)
								.getJSONArray("CHILDREN").length()==0) {
							usersJSON.getJSONObject(usersJSON.length()-1).put("CHILDREN", false);
						}
					}

				}
				response.put("USERS", usersJSON);
			}
			response.success();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Returns an All mail entry with an empty ID, followed by the user's labels nested by their
	 * slash-separated names.
	 */
	public static JSONArray getMailLabelsForUI(JSONObject rheParams, long backupId, long backupIdentifier,
			long userUniqueId) throws Exception {
		ArrayList<SearchHit> searchHits = getMailLabelSearchHits(rheParams, backupId, backupIdentifier, userUniqueId, null, "id","name");
		JSONArray labels = new JSONArray().put(new JSONObject().put("ID", "")
				.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.backup.all_mail"))
				.put("CHILDREN", false)
				.put("ITEM_TYPE", "mail"));
		return labels.putAll(getMailLabelsForUIHelper(organizeMailLabelsHelper(searchHits)));
	}
	
	
	/**
	 * Turns flat label names into a tree keyed by path segment. With sorted names Work,
	 * Work/Projects and Work/Projects/A, the first lands at top level. The second walks into Work
	 * and is stored as Projects, and the third walks Work then Projects and is stored as A. If a
	 * parent is absent, as with X/Y and no X, the walk stops and the full remainder X/Y becomes
	 * the name at that level.
	 */
	private static TupleList<String, Map<String, Object>> organizeMailLabelsHelper(ArrayList<SearchHit> searchHits) {
		TupleList<String, Map<String,Object>> labelsOrganized = new TupleList<String,Map<String,Object>>();
		for(SearchHit searchHit : searchHits) {
			Map<String, Object> source = searchHit.getSourceAsMap();
			String name = (String)source.get("name");
			String[] nameArray = name.split("/");
			TupleList<String, Map<String, Object>> parentList = labelsOrganized;
			int index = 0;
			int parentIndex;
			// descend through already known parent labels; the rest of the path becomes this label's name
			while(index<nameArray.length-1 && !((parentIndex = parentList.indexOf(nameArray[index]))==-1)) {
				parentList = (TupleList<String, Map<String, Object>>) parentList.get(parentIndex).getSecond().get("CHILDREN");
				index++;
			}
			StringBuilder labelName = new StringBuilder(nameArray[index]);
			for(int i = index+1;i<nameArray.length;i++) {
				labelName.append("/").append(nameArray[i]);
			}
			source.put("CHILDREN", new TupleList<String, Map<String, Object>>());
			parentList.add(labelName.toString(), source);
		}
		return labelsOrganized;
	}

	/**
	 * Converts the label tree to JSON recursively. A label named CHAT, in any letter case and at
	 * any level, is dropped along with its nested labels. A node keeps CHILDREN false unless it
	 * has nested labels.
	 */
	private static JSONArray getMailLabelsForUIHelper(TupleList<String, Map<String, Object>> labelsList) throws Exception {
		JSONArray labelsArray = new JSONArray();
		for(int i = 0;i<labelsList.size();i++) {
			if(!labelsList.get(i).getFirst().equalsIgnoreCase("CHAT")) {
				JSONObject label = new JSONObject().put("ID", labelsList.get(i).getSecond().get("id")).put("NAME", labelsList.get(i).getFirst()).put("CHILDREN", false).put("ITEM_TYPE", "mail");
				JSONArray children = getMailLabelsForUIHelper((TupleList<String, Map<String, Object>>) labelsList.get(i).getSecond().get("CHILDREN"));
				if(children.length()>0) {
					label.put("CHILDREN", children);
				}
				labelsArray.put(label);
			}
		}
		return labelsArray;
	}

	/**
	 * The first entry is an All contacts node with an empty ID, followed by one leaf for each
	 * contact group hit.
	 */
	public static JSONArray getContactGroupsForUI(JSONObject rheParams,long backupId, long backupIdentifier,
			long userUniqueId) throws Exception {
		JSONArray contactGroups = new JSONArray();
		ArrayList<SearchHit> searchHits = getContactGroupSearchHits(rheParams, backupId, backupIdentifier, userUniqueId, null, "id", "name");
		contactGroups.put(0, new JSONObject().put("ID", "")
				.put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.backup.all_contacts"))
				.put("CHILDREN", false)
				.put("ITEM_TYPE", "contact"));
		for(SearchHit searchHit : searchHits) {
			Map<String, Object> source = searchHit.getSourceAsMap();
			JSONObject contactGroup = new JSONObject().put("ID", source.get("id")).put("NAME", source.get("name")).put("CHILDREN", false).put("ITEM_TYPE", "contact");
			contactGroups.put(contactGroup);
		}
		return contactGroups;
	}

	/**
	 * Unlike mail and contacts, no catch-all entry is added, so the array holds only one leaf for
	 * each calendar hit.
	 */
	public static JSONArray getCalendarsForUI(JSONObject rheParams,long backupId, long backupIdentifier,
			long userUniqueId) throws Exception {
		JSONArray calendars = new JSONArray();
		ArrayList<SearchHit> searchHits = getCalendarSearchHits(rheParams, backupId, backupIdentifier, userUniqueId, null, "id","name");
		for(SearchHit searchHit : searchHits) {
			Map<String, Object> source = searchHit.getSourceAsMap();
			JSONObject calendar = new JSONObject().put("ID", source.get("id")).put("NAME", source.get("name")).put("CHILDREN", false).put("ITEM_TYPE", "event");
			calendars.put(calendar);
		}
		return calendars;
	}

}
