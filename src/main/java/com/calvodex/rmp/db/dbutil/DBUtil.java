/*
 * Static helpers over a persistence framework: quiet closing of JDBC and DataSet resources,
 * copying a table's definition under a suffixed name, pushing columns from a temp table into a
 * target table by a join on primary key columns, and small read helpers. Table creation, dropping
 * and existence checks each synchronize on one shared lock. updateDB derives the join condition
 * from the target's primary key, asks the query generator for SQL, and runs it through
 * executeQuery on a fresh connection that is closed in finally. Most helpers log and swallow
 * failures; updateDB and executeQuery rethrow.
 */
package com.calvodex.rmp.db.dbutil;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.QueryGenerator;
import com.calvodex.rmp.common.querygenerator.QueryGeneratorFactory;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this for simple data fetch and modification operations.
 */
public class DBUtil {
	/**
	 * A Range starting at index 1 with size -1; START_INDEX and FULL_RANGE_SIZE hold the same two
	 * values separately.
	 */
	public static final Range FULL_RANGE = new Range(1, -1);
	public static final int FULL_RANGE_SIZE = -1;
	public static final int START_INDEX = 1;

	// Lock shared by table creation, dropping and existence checks
	private static Object obj = new Object();

	/**
	 * Each close sits in its own try, so a failure closing the statement still lets the connection
	 * close. Errors are printed, never thrown, and an already closed connection is left alone.
	 */
	public static void closeStmtAndConnection(Statement stmt, Connection connection) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}

		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
	}

	/**
	 * Same pattern as closeStmtAndConnection: each resource is null-checked and closed only if
	 * still open, and errors are printed rather than thrown.
	 */
	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
		try {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes in the order result set, connection, statement, each in its own try so one failure
	 * does not stop the rest.
	 */
	public static void closeResultsetAndConnection(ResultSet resultSet, Connection connection, Statement stmt) {
		try {
			if (resultSet != null && !resultSet.isClosed()) {
				resultSet.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
	}

	/**
	 * Passes null for the connection, which the null check in closeDataSetAndConnection skips.
	 */
	public static void closeDataSet(DataSet dataSet) {
		DBUtil.closeDataSetAndConnection(dataSet, null);
	}

	public static void closeConnection(Connection connection) {
		DBUtil.closeDataSetAndConnection(null, connection);
	}

	public static void createTableCopy(String tableName, String suffix) {
		createTable(tableName, suffix, null, true, true);
	}

	/**
	 * Does nothing if tableName + suffix already exists. A null columns list means every column of
	 * the source table. Any exception is only logged, so callers cannot tell whether the table was
	 * made. The existence check and the create each take the lock separately.
	 */
	public static void createTable(String tableName, String suffix, List<String> columns, boolean copyIndex, boolean copyFK) {
		try {
			String tempTableName = tableName + suffix;
			if (!isTableExists(tempTableName)) {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				if (columns == null) {
					columns = tableDef.getColumnNames();
				}
				TableDefinition tempTableDef = new TableDefinition();
				tempTableDef.setTableName(tempTableName);
				PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
				List<String> primaryColumns = primaryKeyDef.getColumnList();
				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				// Every derived name gets the suffix appended: a primary key named "Foo_PK" with
				// suffix "_temp" becomes "Foo_PK_temp". Unique value generators, indexes and
				// foreign keys are renamed the same way.
				pkDef.setName(primaryKeyDef.getName() + suffix);
				for (int i = 0; i < columns.size(); i++) {
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
					ColumnDefinition tempColDef = new ColumnDefinition();
					tempColDef.setColumnName(colDef.getColumnName());
					tempColDef.setDescription(colDef.getDescription());
					tempColDef.setDataType(colDef.getDataType());
					tempColDef.setMaxLength(colDef.getMaxLength());
					tempColDef.setNullable(colDef.isNullable());
					tempColDef.setDefaultValue(colDef.getDefaultValue());
					if (colDef.getUniqueValueGeneration() != null) {
						UniqueValueGeneration uvg = new UniqueValueGeneration();
						uvg.setGeneratorName(colDef.getUniqueValueGeneration().getGeneratorName() + suffix);
						uvg.setNameColumn(colDef.getColumnName());
						tempColDef.setUniqueValueGeneration(uvg);
					}
					tempTableDef.addColumnDefinition(tempColDef);
					String columnName = colDef.getColumnName();
					// Only primary key columns that are among the chosen columns join the new key.
					// With key (ID, NAME) and columns [ID, VALUE], the copy is keyed on ID alone.
					if (primaryColumns.contains(columnName)) {
						pkDef.addColumnName(columnName);
					}
				}
				pkDef.setTableName(tempTableName);
				tempTableDef.setPrimaryKey(pkDef);
				if (copyIndex && tableDef.getIndexes() != null) {
					for (IndexDefinition idxdef : tableDef.getIndexes()) {
						IndexDefinition newidxdef = new IndexDefinition();
						newidxdef.setName(idxdef.getName() + suffix);
						for (String colName : idxdef.getColumns()) {
							newidxdef.addColumn(colName);
						}
						tempTableDef.addIndex(newidxdef);
					}
				}
				if (copyFK) {
					List<ForeignKeyDefinition> fklist = tableDef.getForeignKeyList();
					for (ForeignKeyDefinition fkdef : fklist) {
						ForeignKeyDefinition newfkdef = (ForeignKeyDefinition) fkdef.clone();
						newfkdef.setName(fkdef.getName() + suffix);
						// A master or slave table is pointed at its suffixed copy only when
						// DomainTablesUtil reports it as split; otherwise the foreign key keeps
						// the original table name.
						if (DomainTablesUtil.isTableSplit(fkdef.getMasterTableName())) {
							newfkdef.setMasterTableName(fkdef.getMasterTableName() + suffix);
						} else {
							newfkdef.setMasterTableName(fkdef.getMasterTableName());
						}
						if (DomainTablesUtil.isTableSplit(fkdef.getSlaveTableName())) {
							newfkdef.setSlaveTableName(fkdef.getSlaveTableName() + suffix);
						} else {
							newfkdef.setSlaveTableName(fkdef.getSlaveTableName());
						}
						tempTableDef.addForeignKey(newfkdef);
					}
				}
				// The copy is always placed in module "rmpdb" and created with the option string
				// "TYPE=MyISAM".
				tempTableDef.setModuleName("rmpdb");
				createTable("rmpdb", tempTableDef, "TYPE=MyISAM");
			}
		} catch (Exception e) {
			LogWriter.general.severe("createTempTable : " + e + LogWriter.getStackTrace(e));
		}
	}

	public static String getTempTableName(String tableName) {
		// "Orders" gives "Orders_temp".
		String name = tableName + "_temp";
		return name;
	}

	public static void dropTempTable(String tableName) {
		dropTable(tableName);
	}

	/**
	 * Every exception is logged and rethrown, and a null query from the generator is only
	 * logged.
	 */
	public static void updateDB(String targetTableName, String tempTableName, List<String> columns) throws Exception {
		try {
			// The condition comes from the target table's primary key, so the temp table must
			// carry the same key column names.
			String primaryCol = getPrimaryColCondition(targetTableName, tempTableName);
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String sql = queryGen.getUpdateQuery(targetTableName, tempTableName, columns, primaryCol, null);
			// A null query is logged to the backup log at info level and nothing is executed.
			if (sql != null) {
				executeQuery(sql, tempTableName);
			} else {
				LogWriter.backup.info("The update query from Query Generator is null");
			}
		} catch (Exception e) {
			LogWriter.general.severe("" + e + LogWriter.getStackTrace(e));
			throw e;
		}
	}

	/**
	 * Opens its own connection for one update statement. Runs taking over 2000 ms are logged with
	 * the table name. A failure logs the query and elapsed time, then is rethrown wrapped in
	 * RuntimeException; the finally block closes both resources either way.
	 */
	private static void executeQuery(String query, String tableName) {
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		long time2;
		long time1 = System.currentTimeMillis();
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate(query);
			time2 = System.currentTimeMillis() - time1;
			if (time2 > 2000) {
				LogWriter.backup.info("Time taken for tableName " + tableName + " is : " + time2);
			}
		} catch (Exception exp) {
			LogWriter.backup.info("Exception in executing query, " + query + " is : " + (System.currentTimeMillis() - time1));
			exp.printStackTrace();
			throw new RuntimeException(exp);
		} finally {
			DBUtil.closeStmtAndConnection(stmt, con);
		}
	}

	/**
	 * Builds an SQL equality per primary key column. For target T, temp T_temp and key (A, B) the
	 * result is "T.A=T_temp.A AND T.B=T_temp.B". An empty key list yields an empty string.
	 */
	private static String getPrimaryColCondition(String targetTableName, String tempTableName) throws Exception {
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(targetTableName);
		PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
		List<String> primaryColumns = primaryKeyDef.getColumnList();

		StringBuilder primaryColCondition = new StringBuilder();
		for (int i = 0; i < primaryColumns.size(); i++) {
			String colName = primaryColumns.get(i);
			// The separator goes only between pairs, so there is no leading or trailing AND.
			if (primaryColCondition.length() > 0) {
				primaryColCondition.append(" AND ");
			}
			primaryColCondition.append(targetTableName + ".");
			primaryColCondition.append(colName + "=");
			primaryColCondition.append(tempTableName + ".");
			primaryColCondition.append(colName);
		}
		return primaryColCondition.toString();
	}

	public static void createTable(String moduleName, TableDefinition tableDef, String createTableOptions) throws Exception {
		// Uses the same lock as dropTable and isTableExists, so these three operations never run
		// at the same time.
		synchronized (obj) {
			DataAccess.createTable(moduleName, tableDef, createTableOptions);
		}
	}

	public static void dropTable(String tableName) {
		synchronized (obj) {
			try {
				CommonUtil.getPersistence().dropTable(tableName);
			} catch (DataAccessException e) {
				LogWriter.general.info("DBUtil.dropTable, table " + tableName + " is not present. " + e + LogWriter.getStackTrace(e));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isTableExists(String tableName) {
		// Starts as true, and only a null definition turns it false. On a MetaDataException the
		// trace is printed and the method still reports that the table exists.
		Boolean isExists = true;
		synchronized (obj) {
			try {
				TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
				if (tableDefinition == null) {
					isExists = false;
				}
			} catch (MetaDataException e) {
				e.printStackTrace();
			}
		}
		return isExists;
	}

	/**
	 * Builds an empty Row for the table and has DataAccess generate its values, then returns the
	 * generated value of the named column. Any exception is logged and null is returned.
	 */
	public static Object getUVH(String tableName, String columnName) {
		try {
			Row row = new Row(tableName);
			DataAccess.generateValues(row);
			return row.get(columnName);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.getAutoGeneratedValue:%s", e));
			return null;
		}
	}

	/**
	 * Sets one column to one value on every row matching the criteria. The SQL is built from a
	 * single-entry column-to-value map. Errors are logged and not rethrown, and the connection is
	 * closed in finally.
	 */
	public static void executeUpdate(String tableName, String columnName, Object columnValue, Criteria criteria) {
		Connection connection = null;
		try {
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			Column column = Column.getColumn(tableName, columnName);
			HashMap<Object, Object> hashmap = new HashMap<Object, Object>();
			hashmap.put(column, columnValue);
			String query = relApi.getUpdateSQL(tableName, hashmap, criteria);
			relApi.execute(connection, query);
		} catch (Exception e) {
			LogWriter.general.severe("DBUtil.executeUpdate" + e + LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeConnection(connection);
		}
	}

	/**
	 * Runs the query as a custom view request through the bean looked up as "TableViewManager" and
	 * casts the resulting model to CVTableModel.
	 */
	public static CVTableModel getCVTableModel(SelectQuery query) throws Exception {
		CustomViewRequest cvRequest = new CustomViewRequest(query);
		CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		ViewData viewData = cvManager.getData(cvRequest);
		return (CVTableModel) viewData.getModel();
	}

	/**
	 * Collects the column's value from each row of the table in the DataObject's iteration order,
	 * with an unchecked cast to T. An empty DataObject or any exception gives
	 * Collections.emptyList(), which is immutable, so callers must not add to the result.
	 */
	public static <T> List<T> getColumnValuesAsArray(String table, String column, DataObject dataObject) {
		if (!dataObject.isEmpty()) {
			try {
				Iterator iterator = dataObject.getRows(table);
				ArrayList<T> result = new ArrayList<T>();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					result.add((T) row.get(column));
				}
				return result;
			} catch (Exception e) {
				LogWriter.general.severe("DBUtil.getColumnValuesAsArray" + e + LogWriter.getStackTrace(e));
			}
		}
		return Collections.emptyList();
	}

	public static <T> List<T> getColumnValuesAsArray(String table, String column, Criteria criteria) {
		try {
			// Fetches the matching rows through persistence and delegates to the DataObject
			// overload. A fetch failure is logged and an empty list returned.
			return DBUtil.getColumnValuesAsArray(table, column, CommonUtil.getPersistence().get(table, criteria));
		} catch (DataAccessException e) {
			LogWriter.general.severe("DBUtil.getColumnValuesAsArray" + e + LogWriter.getStackTrace(e));
		}
		return Collections.emptyList();
	}

	/**
	 * Keys are upper-cased column names and null values are skipped. A row with ID=5 and NAME=null
	 * yields {"ID":5}. When every value is null the method returns null, not an empty object.
	 */
	public static JSONObject getAsJSON(Row row) {
		JSONObject json = new JSONObject();
		List<Object> values = row.getValues();
		List<String> columns = row.getColumns();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				try {
					json.put(columns.get(i).toUpperCase(), values.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return json.length() == 0 ? null : json;
	}

	public static int getRowsCount(DataObject dataObject, String tableName) {
		int size = dataObject.size(tableName);
		// A size of -1 from the DataObject is mapped to 0, so callers always get a count of zero
		// or more.
		if (size == -1) {
			size = 0;
		}
		return size;
	}
}
