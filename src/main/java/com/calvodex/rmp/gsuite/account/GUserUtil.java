/*
 * Reads user records from the RMPGSuiteUsers table through the persistence layer. A lookup by one
 * user's unique id goes through the private query helper and is copied into a plain map. The
 * account-level methods count or list the unique ids of users whose IS_DELETED flag is false, and
 * one of them can also leave out a given set of ids. Every public method logs any exception and
 * returns an empty map, an empty list or zero instead, so callers cannot tell a failure from an
 * empty result.
 */
package com.calvodex.rmp.gsuite.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GUserUtil {

	/**
	 * Returns USER_UNIQUE_ID, USER_ID, PRIMARY_EMAIL, DISPLAY_NAME, TYPE, IS_DELETED and
	 * ACCOUNT_ID, keyed by those column names. The map stays empty when no row matches or when the
	 * lookup throws, because a null DataObject fails inside the try and is logged.
	 */
	public static HashMap<String, Object> getUserDetails(long userUniqueId) {

		HashMap<String, Object> userDetails = new HashMap<String, Object>();

		try {
			DataObject dataObject = getDataObject(userUniqueId);

			if (!dataObject.isEmpty()) {
				// Only the first row is read; any further rows with the same id are ignored.
				Row row = dataObject.getFirstRow("RMPGSuiteUsers");

				userDetails.put("USER_UNIQUE_ID",
						row.get("USER_UNIQUE_ID"));

				userDetails.put("USER_ID",
						row.get("USER_ID"));

				userDetails.put("PRIMARY_EMAIL",
						row.get("PRIMARY_EMAIL"));

				userDetails.put("DISPLAY_NAME",
						row.get("DISPLAY_NAME"));

				userDetails.put("TYPE", row.get("TYPE"));

				userDetails.put("IS_DELETED",
						row.get("IS_DELETED"));

				userDetails.put("ACCOUNT_ID",
						row.get("ACCOUNT_ID"));
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return userDetails;
	}

	/**
	 * Selects all columns of the rows whose USER_UNIQUE_ID equals the argument, and returns null
	 * instead of throwing if the query fails, so callers must handle null.
	 */
	private static DataObject getDataObject(long userUniqueId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "*"));
			selectQuery.setCriteria(new Criteria(
					Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"),
					userUniqueId, QueryConstants.EQUAL));

			return CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Counts the account's users that are not marked deleted by loading their ids into a table
	 * model and taking its row count. It returns 0 both for an account with no such users and on
	 * any error.
	 */
	public static long getUsersCount(long accountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers",
					"USER_UNIQUE_ID"));

			selectQuery.setCriteria(
					new Criteria(Column.getColumn("RMPGSuiteUsers",
							"ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
									.and(Column.getColumn("RMPGSuiteUsers",
											"IS_DELETED"), false, QueryConstants.EQUAL));

			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteUsers",
					"USER_UNIQUE_ID"), true));
			return DBUtil.getCVTableModel(selectQuery).getRowCount();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return 0;
	}

	/**
	 * Returns the unique ids of the account's users that are not marked deleted, in the order the
	 * persistence layer gives them. The list is presized to the fetched row count.
	 */
	public static ArrayList<Long> getAllUsers(long accountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers",
					"USER_UNIQUE_ID"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, QueryConstants.EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			ArrayList<Long> returnValue = new ArrayList<Long>(DBUtil.getRowsCount(dataObject, "RMPGSuiteUsers"));

			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteUsers");
				while (rows.hasNext()) {
					Row row = rows.next();
					// The cast assumes the column comes back as a Long; any other type throws, and
					// the method then returns an empty list.
					returnValue.add((Long) row.get("USER_UNIQUE_ID"));
				}
			}
			return returnValue;
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return new ArrayList<Long>();
	}
	
	/**
	 * Returns the ids of users that are not marked deleted and whose id is not in users, narrowed
	 * by accountId and type only when those are non-null. For example, users [5, 7] with accountId
	 * 2 and a null type gives every non-deleted user of account 2 except 5 and 7. A null users
	 * list throws inside the try, which gives an empty list.
	 */
	public static ArrayList<Long> getUsersExcept(ArrayList<Long> users , Long accountId , Integer type) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers",
					"USER_UNIQUE_ID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"), users.toArray(new Long[0]), QueryConstants.NOT_IN);
			criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, QueryConstants.EQUAL);

			if(accountId != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			}
			
			if(type != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "TYPE"), type, QueryConstants.EQUAL);
			}
			
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			ArrayList<Long> returnValue = new ArrayList<Long>(DBUtil.getRowsCount(dataObject, "RMPGSuiteUsers"));

			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteUsers");
				while (rows.hasNext()) {
					Row row = rows.next();
					returnValue.add((Long) row.get("USER_UNIQUE_ID"));
				}
			}
			return returnValue;
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return new ArrayList<Long>();
	}
}
