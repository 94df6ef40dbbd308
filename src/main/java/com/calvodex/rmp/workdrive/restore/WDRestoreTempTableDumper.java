/*
 * Stages restore object records in a per-restore database table whose name ends with the
 * collector's restore identifier, creating it as a copy of a template table when it is absent. New
 * rows are buffered in memory under a lock and written in batches by flush. Later calls set each
 * row's level and new parent id, page through ids by type and level or by parent, count matching
 * rows, and delete rows or drop the table. Every query goes through one criteria builder that is
 * always scoped to a user unique id. Failures are logged against the collector and show up as
 * false, an empty result or zero, or are only logged, rather than thrown.
 */
package com.calvodex.rmp.workdrive.restore;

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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WDRestoreTempTableDumper {

	private final WDRestoreCollector restoreCollector;
	private final String tableName;
	/**
	 * Rows added but not yet persisted. It is replaced by a fresh object only after a successful
	 * flush; count tracks how many rows it holds.
	 */
	private DataObject dataObject;
	private long count;

	/**
	 * Guards dataObject and count in addRow, addRows and flush; the update, select, count and
	 * delete methods do not take it.
	 */
	private final Object lock=new Object();

	public static final String FOLDER = "folder";
	private static final int BATCH_SIZE=500;

	/**
	 * Values for PARENT_RESTORE_STATUS. New rows always start at PARENT_TO_BE_RESTORED; this class
	 * never writes the other two values.
	 */
	public static final int PARENT_TO_BE_RESTORED = 0;
	public static final int PARENT_RESTORE_SUCCESSFUL = 1;
	public static final int PARENT_RESTORE_FAILED = 3;
	
	public WDRestoreTempTableDumper(WDRestoreCollector restoreCollector){
		this.restoreCollector=restoreCollector;
		this.tableName="RMPWDTempRestoreObj_"+restoreCollector.getRestoreIdentifier();
		this.dataObject=new WritableDataObject();
		this.count=0;
		// The template table is copied with the same "_" plus identifier suffix used to build
		// tableName, so a second dumper for the same restore reuses the existing table.
		if(!DBUtil.isTableExists(tableName)){
			DBUtil.createTableCopy("RMPWDTempRestoreObj"
					, "_"+restoreCollector.getRestoreIdentifier());
		}
	}

	public boolean addRow(long userUniqueId,String type,String identifier, String parentId){
		synchronized(this.lock){
			try{
				Row row= new Row(tableName);
				// Lets the persistence layer fill the row's generated column values before the row
				// is queued in the buffer.
				DataAccess.generateValues(row);
				row.set("USER_UNIQUE_ID",userUniqueId);
				row.set("TYPE", type);
				row.set("OBJ_ID",identifier);
				// LEVEL starts at 0 and NEW_PARENT_ID at null; updateLevel and updateNewParentId
				// set them once the rows are in the table.
				row.set("LEVEL", 0);
				row.set("PARENT_ID", parentId);
				row.set("NEW_PARENT_ID", null);
				row.set("PARENT_RESTORE_STATUS", PARENT_TO_BE_RESTORED);
				dataObject.addRow(row);
				this.count++;
				// A flush runs only once count exceeds BATCH_SIZE, so the 501st add writes all 501
				// buffered rows at once. Rows below that threshold stay in memory and are
				// invisible to the queries until flush is called. If the flush fails, the rows and
				// count are kept, so the next add tries again with all of them.
				if(this.count<=BATCH_SIZE){
					return true;
				}
				return this.flush();
			}catch(Exception e){
				WDUtil
					.getLogger().logExceptionStackTrace(restoreCollector,e);
				return false;
			}
		}
	}

	/**
	 * Each map key is an object id and its value is that object's parent id. Holding the lock
	 * across the loop keeps other threads' rows out of this run; addRow re-enters the same
	 * monitor. Because of &&, once one add returns false, no further keys are added.
	 */
	public boolean addRows(long userUniqueId,String type,HashMap<String,String> identifiers){
		boolean result = true;
		synchronized(this.lock){
			for(String identifier:identifiers.keySet()){
				result = result && this.addRow(userUniqueId,type,identifier, identifiers.get(identifier));
			}
		}
		// The caller's map is emptied even when some identifiers were not added.
		identifiers.clear();
		return result;
	}

	public boolean flush(){
		synchronized(this.lock){
			try{
				// An empty buffer needs no database call and counts as success.
				if(count==0){
					return true;
				}
				CommonUtil.getPersistence()
						.add(dataObject);
				// The buffer is reset only after add succeeds; on an exception the same rows stay
				// queued.
				this.dataObject=new WritableDataObject();
				this.count=0;
				return true;
			}catch(Exception e){
				WDUtil
					.getLogger().logExceptionStackTrace(restoreCollector,e);
			}
			return false;
		}
	}
	
	/**
	 * Sets NEW_PARENT_ID on every row of this user, of any type, whose PARENT_ID matches
	 * oldParentId. oldParentId may be a String, a list or a set, as handled in getCriteria.
	 */
	public void updateNewParentId(long userUniqueId, Object oldParentId, String newParentId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			updateQuery.setCriteria(getCriteria(userUniqueId, null, null, oldParentId));
			updateQuery.setUpdateColumn("NEW_PARENT_ID", newParentId);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			WDUtil
				.getLogger().logExceptionStackTrace(restoreCollector,e);
		}
	}

	/**
	 * A null parent leaves PARENT_ID unfiltered, so every row of this user and type gets the
	 * level; a null type also drops the TYPE filter.
	 */
	public void updateLevel(long userUniqueId,String type,Object parent,int level){
		try{
			UpdateQuery updateQuery=new UpdateQueryImpl(tableName);
			updateQuery.setCriteria(getCriteria(userUniqueId, type, null, parent));
			updateQuery.setUpdateColumn("LEVEL", level);
			CommonUtil.getPersistence().update(updateQuery);
		}catch(Exception e){
			WDUtil
				.getLogger()
				.logExceptionStackTrace(restoreCollector,e);
		}
	}

	/**
	 * Rows are sorted by UNIQUE_ID ascending so that successive startingIndex pages stay in a
	 * fixed order. A rowCount of -1 returns all matches. No match or an error gives an empty
	 * array.
	 */
	public String[] getIds(long userUniqueId,String type,int level,int startingIndex,int rowCount){
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			selectQuery.setCriteria(getCriteria(userUniqueId, type, level, null));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));
			
			if(rowCount!=-1){
				selectQuery.setRange(new Range(startingIndex,rowCount));
			}
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				int index=0;
				// The array is sized from the rows actually returned, which may be fewer than
				// rowCount on the last page.
				String[] ids=new String[DBUtil.getRowsCount(dataObject, tableName)];
				Iterator<Row> itr=dataObject.getRows(tableName);
				while(itr.hasNext()){
					ids[index++]=itr.next().get("OBJ_ID").toString();
				}
				return ids;
			}
		}catch(Exception e){
			WDUtil
				.getLogger()
				.logExceptionStackTrace(restoreCollector,e);
		}
		return new String[]{};
	}
	
	/**
	 * Returns OBJ_ID mapped to its NEW_PARENT_ID and PARENT_RESTORE_STATUS. The result is a
	 * HashMap, so the UNIQUE_ID order used for paging is not kept, and a repeated OBJ_ID keeps
	 * only its last row.
	 */
	public HashMap<String, HashMap<String, Object>> getIdsExtended(long userUniqueId,String type,int level,int startingIndex,int rowCount){
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "NEW_PARENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_RESTORE_STATUS"));
			selectQuery.setCriteria(getCriteria(userUniqueId, type, level, null));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));
			
			if(rowCount!=-1){
				selectQuery.setRange(new Range(startingIndex,rowCount));
			}
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				HashMap<String, HashMap<String, Object>> ids=new HashMap<>();
				Iterator<Row> itr=dataObject.getRows(tableName);
				while(itr.hasNext()){
					Row row = itr.next();
					ids.put(row.get("OBJ_ID").toString(), new HashMap<>());
					ids.get(row.get("OBJ_ID").toString()).put("NEW_PARENT_ID", row.get("NEW_PARENT_ID"));
					ids.get(row.get("OBJ_ID").toString()).put("PARENT_RESTORE_STATUS", row.get("PARENT_RESTORE_STATUS"));
				}
				return ids;
			}
		}catch(Exception e){
			WDUtil
				.getLogger()
				.logExceptionStackTrace(restoreCollector,e);
		}
		return new HashMap<>();
	}

	/**
	 * Filters by parent instead of level. An int argument picks the level overload, while a
	 * String, list or set picks this one.
	 */
	public HashMap<String, HashMap<String, Object>> getIdsExtended(long userUniqueId,String type,Object parent,int startingIndex,int rowCount){
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "NEW_PARENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_RESTORE_STATUS"));
			selectQuery.setCriteria(getCriteria(userUniqueId, type, null, parent));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));
			
			if(rowCount!=-1){
				selectQuery.setRange(new Range(startingIndex,rowCount));
			}
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				HashMap<String, HashMap<String, Object>> ids=new HashMap<>();
				Iterator<Row> itr=dataObject.getRows(tableName);
				while(itr.hasNext()){
					Row row = itr.next();
					ids.put(row.get("OBJ_ID").toString(), new HashMap<>());
					ids.get(row.get("OBJ_ID").toString()).put("NEW_PARENT_ID", row.get("NEW_PARENT_ID"));
					ids.get(row.get("OBJ_ID").toString()).put("PARENT_RESTORE_STATUS", row.get("PARENT_RESTORE_STATUS"));
				}
				return ids;
			}
		}catch(Exception e){
			WDUtil
				.getLogger()
				.logExceptionStackTrace(restoreCollector,e);
		}
		return new HashMap<>();
	}	

	/**
	 * Counts UNIQUE_ID over a direct connection. The loop keeps the last row's value, the long is
	 * narrowed to int, and an error yields 0. The finally block always releases the data set and
	 * the connection.
	 */
	public int getCount(Criteria criteria){
		Connection con=null;
		DataSet dataSet=null;
		int totalCount=0;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID").count());
			selectQuery.setCriteria(criteria);
			
			RelationalAPI relAPI=RelationalAPI.getInstance();
			con=relAPI.getConnection();
			dataSet=relAPI.executeQuery(selectQuery, con);
			while(dataSet.next()){
				totalCount=dataSet.getAsLong(1).intValue();
			}
		}catch(Exception e){
			WDUtil
					.getLogger()
					.logExceptionStackTrace(restoreCollector,e);
		}finally{
			DBUtil.closeDataSet(dataSet);
			DBUtil.closeConnection(con);
		}
		return totalCount;
	}

	/**
	 * Same count as getIds and the level-based getIdsExtended would page through, which is useful
	 * for computing page ranges.
	 */
	public int getCount(long userUniqueId,String type,int level){
		Connection con=null;
		DataSet dataSet=null;
		int totalCount=0;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID").count());
			selectQuery.setCriteria(getCriteria(userUniqueId, type, level, null));
			
			RelationalAPI relAPI=RelationalAPI.getInstance();
			con=relAPI.getConnection();
			dataSet=relAPI.executeQuery(selectQuery, con);
			while(dataSet.next()){
				totalCount=dataSet.getAsLong(1).intValue();
			}
		}catch(Exception e){
			WDUtil
					.getLogger()
					.logExceptionStackTrace(restoreCollector,e);
		}finally{
			DBUtil.closeDataSet(dataSet);
			DBUtil.closeConnection(con);
		}
		return totalCount;
	}

	/**
	 * Same count, filtered by parent instead of level.
	 */
	public int getCount(long userUniqueId,String type,Object parent){
		Connection con=null;
		DataSet dataSet=null;
		int totalCount=0;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID").count());
			selectQuery.setCriteria(getCriteria(userUniqueId, type, null, parent));
			
			RelationalAPI relAPI=RelationalAPI.getInstance();
			con=relAPI.getConnection();
			dataSet=relAPI.executeQuery(selectQuery, con);
			while(dataSet.next()){
				totalCount=dataSet.getAsLong(1).intValue();
			}
		}catch(Exception e){
			WDUtil
					.getLogger()
					.logExceptionStackTrace(restoreCollector,e);
		}finally{
			DBUtil.closeDataSet(dataSet);
			DBUtil.closeConnection(con);
		}
		return totalCount;
	}

	/**
	 * Always restricts to the user; type, level and parent are added only when non-null. A String
	 * parent uses EQUAL. An ArrayList or Set is copied into a String[] for IN, so for example a
	 * Set of "a" and "b" gives USER_UNIQUE_ID = u AND PARENT_ID IN ("a","b"). Any other object is
	 * passed to IN unchanged.
	 */
	private Criteria getCriteria(long userUniqueId,String type,Integer level,Object parent){
		Criteria criteria=new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"),userUniqueId,QueryConstants.EQUAL);
		if(type!=null){
			criteria=criteria.and(Column.getColumn(tableName, "TYPE"),type,QueryConstants.EQUAL);
		}
		if(level!=null){
			criteria=criteria.and(Column.getColumn(tableName, "LEVEL"),level,QueryConstants.EQUAL);
		}
		if(parent!=null){
			if(parent instanceof String){
				criteria=criteria.and(Column.getColumn(tableName, "PARENT_ID"),parent,QueryConstants.EQUAL);				
			}else if(parent instanceof ArrayList){
				// toArray(new String[]{}) throws ArrayStoreException if an element is not a
				// String; each caller catches it and logs it.
				criteria=criteria.and(Column.getColumn(tableName, "PARENT_ID"),((ArrayList<?>) parent).toArray(new String[]{}),QueryConstants.IN);				
			}else if(parent instanceof Set<?>){
				criteria=criteria.and(Column.getColumn(tableName, "PARENT_ID"),((Set<?>) parent).toArray(new String[]{}),QueryConstants.IN);				
			}else{
				criteria=criteria.and(Column.getColumn(tableName, "PARENT_ID"),parent,QueryConstants.IN);
			}
		}
		return criteria;
	}

	/**
	 * With a null type or parent, that filter is dropped, so the delete covers more of the user's
	 * rows.
	 */
	public void delete(long userUniqueId,String type,Object parent){
		try{
			DeleteQuery selectQuery=new DeleteQueryImpl(tableName);
			selectQuery.setCriteria(getCriteria(userUniqueId, type, null, parent));
			CommonUtil.getPersistence().delete(selectQuery);
		}catch(Exception e){
			WDUtil
			.getLogger()
			.logExceptionStackTrace(restoreCollector,e);
		}
	}
	
	public String getTableName(){
		return tableName;
	}

	/**
	 * Dropping only when the table exists lets this method be called more than once.
	 */
	public void deleteTable(){
		if(DBUtil.isTableExists(tableName)){
			DBUtil.dropTable(tableName);
		}
	}

	/**
	 * Builds the same name as the constructor, so the table can be dropped without a dumper
	 * instance.
	 */
	public static void deleteTable(long restoreIdentifier){
		String tableName="RMPWDTempRestoreObj_"+restoreIdentifier;
		if(DBUtil.isTableExists(tableName)){
			DBUtil.dropTable(tableName);
		}
	}

}
