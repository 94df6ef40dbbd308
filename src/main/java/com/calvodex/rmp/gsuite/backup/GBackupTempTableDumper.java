/*
 * Stages per-user object records for a G Suite backup run in a table of their own per backup,
 * RMPGSuiteTempBackupObj_<backupId>. If the table is missing, it is created as a copy of the base
 * table. Each row is tagged with the run's backupIdentifier, and counts, reads and most deletes
 * filter on it so that runs sharing the table stay apart. addRow buffers rows in memory and writes
 * them in batches of 500. Producers must call flush when they finish, because getCount and getRows
 * only see rows that have been written.
 */
package com.calvodex.rmp.gsuite.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GBackupTempTableDumper {
	
	/**
	 * Values stored in the TYPE column to tell record kinds apart within a service; getCount,
	 * getRows and deleteEntries can filter on them.
	 */
	public static final int MESSAGES_ADDED = 0;
	public static final int MESSAGES_TO_BE_SYNCED = 1;
	public static final int MESSAGES_MODIFIED = 2;
	public static final int IN_MESSAGES_ADDED = 3;
	public static final int IN_MESSAGES_DELETED = 4;
	public static final int IN_LABELS_ADDED = 5;
	public static final int IN_LABELS_REMOVED = 6;
	public static final int EVENTS_MODIFIED = 7;
	public static final int EVENTS_DELETED_OR_MODIFIED = 8;
	public static final int CONTACTS_MODIFIED = 9;
	public static final int FILES_TO_BE_DOWNLOADED = 10;
	public static final int REVISIONS_TO_BE_DOWNLOADED = 11;
	
	private final long backupIdentifier;
	private final String tableName;
	/**
	 * Holds the rows not yet written and is replaced after each flush. It and count are only
	 * touched under lock, so producers on several threads can share one instance.
	 */
	private DataObject dataObject;
	private long count;
	private final Object lock = new Object();
	
	public GBackupTempTableDumper(final long backupId, final long backupIdentifier)  {
		this.backupIdentifier = backupIdentifier;
		this.tableName = "RMPGSuiteTempBackupObj" + "_" + backupId;
		this.dataObject = new WritableDataObject();
		this.count = 0;
		// The table name depends only on backupId, so all runs of one backup share it, and later
		// calls can assume it exists.
		if(!DBUtil.isTableExists(tableName)) {
			DBUtil.createTableCopy("RMPGSuiteTempBackupObj" , "_" + backupId);
		}
	}
	
	public boolean addRow(long userUniqueId, String identifier, int service, int type) {
		return addRow(userUniqueId, identifier, service, type, null, null);
	}
	
	public boolean addRow(long userUniqueId, String identifier, int service, int type, BigInteger historyId) {
		return addRow(userUniqueId, identifier, service, type, historyId, null);
	}
	
	public boolean addRow(long userUniqueId, String identifier, int service, int type, String metaData) {
		return addRow(userUniqueId, identifier, service, type, null, metaData);
	}

	/**
	 * Every shorter overload ends here, passing null for the missing history id or metadata. The
	 * history id is stored as text, so the full BigInteger value is kept.
	 */
	public boolean addRow(long userUniqueId, String identifier, int service, int type, BigInteger historyId, String metaData)  {
		synchronized(lock) {
			try {
				Row row = new Row(tableName);
				DataAccess.generateValues(row);
				row.set("BACKUP_IDENTIFIER", backupIdentifier);
				row.set("USER_UNIQUE_ID", userUniqueId);
				row.set("OBJ_ID", identifier);
				row.set("SERVICE", service);
				row.set("TYPE", type);
				row.set("HISTORY_ID", historyId == null ? null : historyId.toString());
				row.set("META_DATA", metaData);
				dataObject.addRow(row);
				count++;
				// Rows 1 to 499 are only buffered, and the 500th triggers flush, which resets
				// count to 0. If that flush fails, the buffer is kept and count stays at 500 or
				// more, so every later addRow tries to flush again and returns that result.
				if (count < 500) {
					return true;
				}
				return flush();
			} catch (Exception e) {
				GUtil.getLogger().logExceptionStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * Writes all buffered rows in one add and returns true at once when nothing is buffered. On
	 * failure the buffer is left intact so a later call can retry.
	 */
	public boolean flush() {
		synchronized(lock) {
			try {
				if (count == 0) {
					return true;
				}
				CommonUtil.getPersistence().add(dataObject);
				dataObject = new WritableDataObject();
				count = 0;
				return true;
			} catch (Exception e) {
				GUtil.getLogger().logExceptionStackTrace(e);
				return false;
			}
		}
	}
	
	/**
	 * Counts written rows for one user and service in this run, optionally limited to one type,
	 * with a COUNT on UNIQUE_ID over a direct connection that finally closes. An error returns 0,
	 * which looks the same as an empty result.
	 */
	public int getCount(long userUniqueId, int service, Integer type) {
		Connection connection = null;
		DataSet dataSet = null;
		int count = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
			Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			if (type != null) {
				criteria = criteria.and(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL);
			}
			selectQuery.setCriteria(criteria);
			
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()) 
			{
				count = dataSet.getAsLong(1).intValue();
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			DBUtil.closeDataSet(dataSet);
			DBUtil.closeConnection(connection);
		}
		return count;
	}
	
	/**
	 * Returns null on a query error but an empty iterator when nothing matches, so callers must
	 * handle both. A size of -1 fetches every match; any other size pages through Range(start,
	 * size), and without a sortColumn the pages are ordered by UNIQUE_ID.
	 */
	public Iterator<Row> getRows(long userUniqueId, int service, Integer type, int start, int size, Criteria additionalCriteria, SortColumn sortColumn) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			if (type != null) {
				criteria = criteria.and(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL);
			}
			if (additionalCriteria != null) {
				criteria = criteria.and(additionalCriteria);
			}
			selectQuery.setCriteria(criteria);
			if (sortColumn != null) {
				selectQuery.addSortColumn(sortColumn);
			}
			else {
				selectQuery.addSortColumn(new SortColumn(tableName, "UNIQUE_ID", true));
			}
			if (size != -1) {
				selectQuery.setRange(new Range(start, size));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				return dataObject.getRows(tableName);
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
		return Collections.emptyIterator();
	}
	
	public String getTableName() { return tableName;}

	public void deleteEntries(long userUniqueId, int service) {
		deleteEntries(userUniqueId, service, null);
	}
	
	/**
	 * Removes one user's rows for a service in this run; a null type removes every type.
	 */
	public void deleteEntries(long userUniqueId, int service, Integer type) {
		try {
			DeleteQuery query = new DeleteQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
					.and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL);
			if (type != null) {
				criteria = criteria.and(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL);
			}
			query.setCriteria(criteria);
			DataAccess.delete(query);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Deletes by UNIQUE_ID alone, whatever the run or user.
	 */
	public void deleteEntries(ArrayList<Long> ids) {
		try {
			DeleteQuery query = new DeleteQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
			query.setCriteria(criteria);
			DataAccess.delete(query);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Clears this run's rows and leaves other runs' rows in the table.
	 */
	public void deleteEntries() {
		try {
			DeleteQuery query = new DeleteQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataAccess.delete(query);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Does the same delete as the instance method without building an instance, which would create
	 * the table if it were absent.
	 */
	public static void deleteEntries(long backupId, long backupIdentifier) {
		try {
			String tableName = "RMPGSuiteTempBackupObj" + "_" + backupId;
			DeleteQuery query = new DeleteQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataAccess.delete(query);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Drops the whole table, so the rows of every run of the backup go with it; a missing table is
	 * skipped.
	 */
	public static void deleteTempTable(long backupId) {
		try {
			String tableName = "RMPGSuiteTempBackupObj" + "_" + backupId;
			if (DBUtil.isTableExists(tableName)) {
				DBUtil.dropTable(tableName);
			}
		} catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
}
