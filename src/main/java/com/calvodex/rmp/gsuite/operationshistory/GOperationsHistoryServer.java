/*
 * Reads restore operations of one account from RMPGSuiteRestoreOperation and returns them as
 * GResponse JSON. getRestoreHistory builds a filtered, optionally counted and paged list that
 * joins the backup and schedule each restore came from. getOperationsHistoryForFooter counts the
 * account's restores and reloads the latest ten only when the client's cached state may be stale.
 * OperationsList turns those rows into JSON and reorders them. When a query step throws, the
 * exception is logged and the partly filled response is returned without success() having been
 * called.
 */
package com.calvodex.rmp.gsuite.operationshistory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOperationsHistoryServer
{
	/**
	 * ACCOUNT_ID is required, since getLong throws when it is absent; FROM, SIZE, NEED_TOTAL and
	 * SEARCH_CRITERIA are optional and default to 0, 0, false and "".
	 */
	public static GResponse getRestoreHistory(JSONObject inputJson)
	{
		GResponse output=new GResponse();
		try
		{
			boolean needTotal;
			
			long accountId=inputJson.getLong("ACCOUNT_ID");
			int from=inputJson.optInt("FROM");
			int size=inputJson.optInt("SIZE");
			needTotal=inputJson.optBoolean("NEED_TOTAL");
			String searchCritera=inputJson.optString("SEARCH_CRITERIA");
			
			if(needTotal)
			{
				output.put("TOTAL", 0);//No I18N
			}
			// The empty array must exist before the row loop, which appends through
			// getJSONArray("RESTORES").
			output.put("RESTORES", new JSONArray()); //no I18n
			// The false default keeps the key present if hasRunningRestores throws on the next
			// line.
			output.put("HAS_RUNNING_RESTORES", false);//no I18n
			output.put("HAS_RUNNING_RESTORES",GRestoreUtil.hasRunningRestores(accountId));
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation")); //no I18n
			// Left joins keep a restore row in the result even when no backup operation or
			// schedule row matches it.
			Join join=new Join("RMPGSuiteRestoreOperation","RMPGSuiteBackupOperation",new String[] {"BACKUP_IDENTIFIER"},new String[] {"BACKUP_IDENTIFIER"},Join.LEFT_JOIN); //no I18n
			selectQuery.addJoin(join);
			Join join1 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join1);
			// The order of these columns fixes the indexes 0 to 11 that the row loop reads with
			// getValueAt.
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_TIME"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_DURATION"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "STATUS"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SUCCESS_COUNT"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "FAILURE_COUNT"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SKIPPED_COUNT"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "INITIATOR"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_TIME"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"));//no I18n
			// The false flag asks for descending order, so the highest restore identifiers come
			// first.
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteRestoreOperation","RESTORE_IDENTIFIER",false));//no I18n
			Criteria criteria=new Criteria(Column.getColumn("RMPGSuiteRestoreOperation", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);//no I18n
			// optString returns "" for a missing key, so an absent search leaves only the account
			// filter.
			if(searchCritera != null && !searchCritera.isEmpty())
			{
				criteria = criteria.and(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"), QueryUtil.mickeyCriteriaEscape(searchCritera), QueryConstants.CONTAINS,false); //No I18N
			}
			selectQuery.setCriteria(criteria);
			if(needTotal)
			{
				// Counts every matching row before the page range is set, so TOTAL does not depend
				// on FROM or SIZE.
				selectQuery.setRange(DBUtil.FULL_RANGE);
				output.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());//no I18n
			}
			// A SIZE of 0, the default, skips the row query and returns only the flags and the
			// optional TOTAL.
			if(size!=0)
			{
				// The footer code uses Range(1, 10) for its first ten rows, so FROM=11 with
				// SIZE=10 asks for the second page of ten.
				selectQuery.setRange(new Range(from,size));
				CVTableModel model=DBUtil.getCVTableModel(selectQuery);
				int rowCount=model.getRowCount();
				for(int i=0;i<rowCount;i++)
				{	
					// The duration is divided by 1000 before formatting, so a stored 90000 is
					// passed as 90; both time columns are cast to long and formatted by
					// DateTimeUtil.
					output.getJSONArray("RESTORES").put(new JSONObject().put("RESTORE_IDENTIFIER", model.getValueAt(i, 0)).put("RESTORE_JOB_NAME", model.getValueAt(i, 1)).put("RESTORE_TIME", DateTimeUtil.formatDate((long)model.getValueAt(i, 2))).put("RESTORE_DURATION", GeneralUtil.formatTimeUnit((long)model.getValueAt(i, 3)/1000)).put("STATUS", model.getValueAt(i, 4)).put("SUCCESS_COUNT", model.getValueAt(i, 5)).put("FAILURE_COUNT", model.getValueAt(i, 6)).put("SKIPPED_COUNT", model.getValueAt(i, 7)).put("INITIATOR", model.getValueAt(i, 8)).put("BACKUP_IDENTIFIER", model.getValueAt(i, 9)).put("BACKUP_TIME", DateTimeUtil.formatDate((long)model.getValueAt(i, 10))).put("BACKUP_SCHEDULE_NAME", model.getValueAt(i, 11)));//No I18n
				}
			}
			// Reached only when nothing above threw.
			output.success();
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return output;
	}
	
	/**
	 * TOTAL and HAS_RUNNING_OPERATIONS are the values the client got from its previous call, and
	 * both are required in inputJson.
	 */
	public static GResponse getOperationsHistoryForFooter(JSONObject inputJson)
	{
		GResponse result = new GResponse();
		try
		{
			long accountId = inputJson.getLong("ACCOUNT_ID");
			int range = 10;
			
			OperationsList operations = new OperationsList();
			
			result.put("HAS_RUNNING_OPERATIONS", GRestoreUtil.hasRunningRestores(accountId));
			
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation")); //no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_TIME"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_DURATION"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "STATUS"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SUCCESS_COUNT"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "FAILURE_COUNT"));//no I18n
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SKIPPED_COUNT"));//no I18n
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteRestoreOperation","RESTORE_IDENTIFIER",false));//no I18n
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteRestoreOperation", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);//no I18n
			selectQuery.setCriteria(criteria);
			
			// Counts all of the account's restores, with no range limit.
			selectQuery.setRange(DBUtil.FULL_RANGE);
			result.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());//no I18n
			
			// Reloads when the count changed, when a restore is running now, or when one was
			// running at the client's last call, so a restore that has just ended is sent once
			// more. With a client TOTAL of 5, a server count of 5 and no running restore,
			// OPERATIONS is left out and only TOTAL and the flag are returned.
			if(result.getInt("TOTAL") != inputJson.getInt("TOTAL") || result.getBoolean("HAS_RUNNING_OPERATIONS") || inputJson.getBoolean("HAS_RUNNING_OPERATIONS"))
			{
				// Fetches at most the first ten rows in descending identifier order.
				selectQuery.setRange(new Range(1, range));
				DataObject dobj=CommonUtil.getPersistence().get(selectQuery);
				if(!dobj.isEmpty())
				{
					operations.addAll(dobj.getRows("RMPGSuiteRestoreOperation"));
				}
				
				// Reorders the fetched rows with OperationsList's comparator.
				operations.sort();
				// Caps range at the list size, so with 3 rows subList(0, 3) is used and does not
				// go out of bounds.
				if(range > operations.size())
				{
					range = operations.size();
				}
				result.put("OPERATIONS", new JSONArray(operations.subList(0, range)));
			}
			result.success();

		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return result;
	}
	
	/**
	 * Holds restore rows converted to JSON so they can be reordered before the footer response
	 * takes a sublist.
	 */
	private static class OperationsList extends ArrayList<JSONObject>
	{
		/**
		 * Overloads addAll for a row Iterator; each row is converted by DBUtil.getAsJSON and its
		 * RESTORE_TIME is replaced with DateTimeUtil's formatted date.
		 */
		void addAll(Iterator<Row> operations)	throws JSONException
		{
			while(operations.hasNext())
			{
				JSONObject operation = DBUtil.getAsJSON(operations.next());
				// getLong throws JSONException when RESTORE_TIME is missing; the exception goes to
				// the caller's catch block.
				operation.put("RESTORE_TIME", DateTimeUtil.formatDate(operation.getLong("RESTORE_TIME")));
				add(operation);
			}
		}
		
		void sort()
		{
			// Wraps the comparator in Collections.reverseOrder so larger RESTORE_TIME values come
			// first; optLong gives 0 for any value it cannot read as a long.
			sort(Collections.reverseOrder(Comparator.comparingLong((JSONObject operation) -> operation.optLong("RESTORE_TIME"))));
		}
	}
	
	/**
	 * Returns success with the stopping-restore message key whenever
	 * GOperationsManager.stopRestore returns; an exception from it reaches the client action's
	 * catch block.
	 */
	public static GResponse stopRestore(long restoreId)
	{
		
		GOperationsManager.stopRestore(restoreId,false);
		return new GResponse().success("rmp.common.stopping_restore");//No i18n
	}
}
