/*
 * Stores restore-object records for one restore run in a table of their own, created from a
 * template table, and answers counted and paged queries over it. New rows go into an in-memory
 * batch through addRow and addRows, and flush writes the batch to the table. The check-and-add
 * methods flush first, then skip identifiers already stored under the same parent, and add the
 * rest. One lock guards the batch and its count. The update, count, id and delete methods act on
 * the table directly and see only flushed rows.
 */
package com.calvodex.rmp.gsuite.restore;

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
import com.calvodex.rmp.gsuite.util.GUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance is tied to one restore identifier, and through it to one table named after that
 * identifier; every query here targets that table.
 */
public class GRestoreTempTableDumper {

    /**
     * Supplies the restore identifier for the table name and is passed to the logger with every
     * caught exception.
     */
    private final GRestoreCollector restoreCollector;
    private final String tableName;
    /**
     * In-memory batch of rows not yet written. flush replaces it with an empty one, and only after
     * a successful write.
     */
    private DataObject dataObject;
    /**
     * Number of rows in the batch since the last successful flush. Both addRow's batch test and
     * flush's empty check read it.
     */
    private long count;
    /**
     * Guards dataObject and count. Java monitors are reentrant, so addRows and the check-and-add
     * methods can hold it while calling addRow and flush.
     */
    private final Object lock = new Object();
    /**
     * The batch is written once count goes past this value, so a full write holds 501 rows.
     */
    private static final int BATCH_SIZE = 500;
    public  static final String FOLDER = "folder";
    /**
     * Values stored in PARENT_RESTORE_STATUS. addRow always starts a row at PARENT_TO_BE_RESTORED,
     * and updateParentRestoreStatus changes it later.
     */
    public  static final int PARENT_TO_BE_RESTORED = 0;
    public  static final int PARENT_RESTORE_SUCCESSFUL = 1;
    public  static final int PARENT_RESTORE_FAILED = 3;

    public GRestoreTempTableDumper(GRestoreCollector restoreCollector) {
        this.restoreCollector = restoreCollector;
        // The suffix matches the one passed to createTableCopy below, so this name and the copied
        // table's name line up.
        this.tableName = "RMPGSuiteTempRestoreObj_" + restoreCollector.getRestoreIdentifier();
        this.dataObject = new WritableDataObject();
        this.count = 0;

        // Creates the table only when it is missing, so a second instance for the same restore
        // identifier reuses the rows already stored.
        if(!DBUtil.isTableExists(tableName)) {
            DBUtil.createTableCopy("RMPGSuiteTempRestoreObj", "_" + restoreCollector.getRestoreIdentifier());
        }
    }

    /**
     * Builds one row and adds it to the batch; it returns false only when building the row or the
     * triggered flush fails. A new row starts at LEVEL 0, with no NEW_PARENT_ID and status
     * PARENT_TO_BE_RESTORED; the update methods set these later.
     */
    public boolean addRow(long userUniqueId, int service, String type, String identifier, String parentId) {
        synchronized (lock) {
            try {
                Row row = new Row(tableName);
                // Fills generated values such as the row key before the other columns are set.
                DataAccess.generateValues(row);

                row.set("USER_UNIQUE_ID", userUniqueId);
                row.set("SERVICE", service);
                row.set("TYPE", type);
                row.set("OBJ_ID", identifier);
                row.set("LEVEL", 0);
                row.set("PARENT_ID", parentId);
                row.set("NEW_PARENT_ID", null);
                row.set("PARENT_RESTORE_STATUS", PARENT_TO_BE_RESTORED);

                dataObject.addRow(row);
                count++;

                // Rows 1 to 500 only sit in the batch. Row 501 makes count 501, which fails this
                // test, so flush writes all 501 rows.
                if (count <= BATCH_SIZE) {
                    return true;
                }

                // If flush fails, the batch and count are kept, so every later addRow tries the
                // write again.
                return flush();
            } catch (Exception e) {
                GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
                return false;
            }
        }
    }

    /**
     * Adds one row per map entry, using the key as OBJ_ID and the value as PARENT_ID. A null value
     * stores a row with no parent.
     */
    public boolean addRows(long userUniqueId, int service, String type, HashMap<String,String> identifiers) {
        boolean result = true;

        synchronized (lock) {
            for(String identifier : identifiers.keySet()) {
                // Because of the short-circuit and, once one addRow fails, the remaining
                // identifiers are not added at all, and the method returns false.
                result = result && this.addRow(userUniqueId, service, type, identifier, identifiers.get(identifier));
            }
        }

        // Empties the caller's map whether or not the adds succeeded, so callers must not rely on
        // its contents afterwards.
        identifiers.clear();

        return result;
    }

    /**
     * Adds only those identifiers that are not already stored for the same user, service, type and
     * parent, then empties the map through addRows.
     */
    public boolean checkAndAddRows(long userUniqueId, int service, String type, HashMap<String,String> identifiers) {
        synchronized (lock) {
            try {
                // Writing the batch first lets the select below see rows added earlier in the same
                // run, not only rows from earlier flushes.
                if(!flush()) {
                    return false;
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_ID"));

                Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
                        .and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL)
                        .and(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL);

                // Narrows the select to the OBJ_IDs in the map, so only candidate duplicates come
                // back.
                criteria = criteria.and(Column.getColumn(tableName, "OBJ_ID"), identifiers.keySet().toArray(new String[0]), QueryConstants.IN);
                selectQuery.setCriteria(criteria);

                // This local dataObject hides the batch field; the rows read here are never added
                // to the batch.
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

                if(!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows(tableName);

                    while (rows.hasNext()) {
                        Row row = rows.next();

                        // A map entry is dropped only when its parent equals the stored PARENT_ID.
                        // For example, map {"a" -> "p1"} against a stored row ("a", "p1") drops
                        // "a". A stored row ("a", "p2") leaves it, so "a" is added again under
                        // "p1".
                        boolean toRemove = identifiers.containsKey(row.get("OBJ_ID").toString());

                        if (toRemove) {
                            // A null parent in the map matches only a stored row whose PARENT_ID
                            // is also null.
                            if(identifiers.get(row.get("OBJ_ID").toString()) == null) {
                                toRemove = row.get("PARENT_ID") == null;
                            } else {
                                // A stored row with a null PARENT_ID while the map has a parent
                                // does not match.
                                toRemove = row.get("PARENT_ID") != null && identifiers.get(row.get("OBJ_ID").toString()).equals(row.get("PARENT_ID").toString());
                            }

                            if(toRemove) {
                                identifiers.remove(row.get("OBJ_ID").toString());
                            }
                        }
                    }
                }

                return addRows(userUniqueId, service, type, identifiers);
            } catch (Exception e) {
                GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
                return false;
            }
        }
    }

    /**
     * Works like checkAndAddRows, except that matches are counted under both type and type +
     * "_dep". Every matched row ends up typed type + "_dep", and every new row is added with that
     * type, so for type "file" all of them end as "file_dep".
     */
    public boolean checkAndAddDepRows(long userUniqueId, int service, String type, HashMap<String,String> identifiers) {
        synchronized (lock) {
            try {
                if(!flush()) {
                    return false;
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "TYPE"));

                Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
                        .and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL)
                        .and(Column.getColumn(tableName, "TYPE"), new String[] {type, type + "_dep"}, QueryConstants.IN);

                criteria = criteria.and(Column.getColumn(tableName, "OBJ_ID"), identifiers.keySet().toArray(new String[0]), QueryConstants.IN);
                selectQuery.setCriteria(criteria);

                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

                if(!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows(tableName);

                    while (rows.hasNext()) {
                        Row row = rows.next();

                        // Converts a stored row of the plain type to the _dep type, whatever the
                        // parent comparison below decides.
                        if(!row.get("TYPE").toString().endsWith("_dep")) {
                            row.set("TYPE", type + "_dep");
                            dataObject.updateRow(row);
                        }

                        boolean toRemove = identifiers.containsKey(row.get("OBJ_ID").toString());

                        if (toRemove) {
                            if(identifiers.get(row.get("OBJ_ID").toString()) == null) {
                                toRemove = row.get("PARENT_ID") == null;
                            } else {
                                toRemove = row.get("PARENT_ID") != null && identifiers.get(row.get("OBJ_ID").toString()).equals(row.get("PARENT_ID").toString());
                            }

                            if(toRemove) {
                                identifiers.remove(row.get("OBJ_ID").toString());
                            }
                        }
                    }

                    // Saves the retyped rows. It runs only when the select returned rows, and
                    // before the remaining identifiers are added.
                    CommonUtil.getPersistence().update(dataObject);
                }

                // The remaining identifiers go in as the _dep type, never the plain type.
                return addRows(userUniqueId, service, type + "_dep", identifiers);
            } catch (Exception e) {
                GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
                return false;
            }
        }
    }

    /**
     * Builds the shared filter: user and service always, plus type, level and parent only when
     * they are non-null. So null means no filter on that column, not a match on null values.
     */
    private Criteria getCriteria(long userUniqueId, int service, String type, Integer level, Object parent) {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL)
                .and(Column.getColumn(tableName, "SERVICE"), service, QueryConstants.EQUAL);

        if(type != null) {
            criteria = criteria.and(Column.getColumn(tableName, "TYPE"), type, QueryConstants.EQUAL);
        }

        if (level != null) {
            criteria = criteria.and(Column.getColumn(tableName, "LEVEL"), level, QueryConstants.EQUAL);
        }

        if (parent != null) {
            // A String parent is compared for equality; an ArrayList or a Set becomes an IN over
            // its elements.
            if (parent instanceof  String) {
                criteria = criteria.and(Column.getColumn(tableName, "PARENT_ID"), parent, QueryConstants.EQUAL);
            } else if (parent instanceof  ArrayList) {
                criteria = criteria.and(Column.getColumn(tableName, "PARENT_ID"), ((ArrayList<String>) parent).toArray(new String[0]), QueryConstants.IN);
            } else if (parent instanceof Set) {
                criteria = criteria.and(Column.getColumn(tableName, "PARENT_ID"), ((Set<String>) parent).toArray(new String[0]), QueryConstants.IN);
            } else {
                // Any other object, including a List that is not an ArrayList, is passed to IN
                // unchanged.
                criteria = criteria.and(Column.getColumn(tableName, "PARENT_ID"), parent, QueryConstants.IN);
            }
        }

        return criteria;
    }

    /**
     * Sets LEVEL on every stored row that matches the user, service, type and parent. Rows still
     * in the batch are not touched, because this runs outside the lock without flushing.
     */
    public void updateLevel (long userUniqueId, int service, String type, Object parent, int level) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));
            updateQuery.setUpdateColumn("LEVEL", level);

            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }
    }

    /**
     * Sets the status on stored rows under the given parent or parents, filtered by type. It only
     * affects flushed rows.
     */
    public void updateParentRestoreStatus(long userUniqueId, int service, String type, Object parent, int parentRestoreStatus) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));
            updateQuery.setUpdateColumn("PARENT_RESTORE_STATUS", parentRestoreStatus);

            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }
    }

    /**
     * Records the new parent id on every row whose PARENT_ID matches oldParentId, across all
     * types, because no type is passed to getCriteria.
     */
    public void updateNewParentId (long userUniqueId, int service, Object oldParentId, String newParentId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(getCriteria(userUniqueId, service, null, null, oldParentId));
            updateQuery.setUpdateColumn("NEW_PARENT_ID", newParentId);

            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }
    }

    /**
     * Writes the batch in one persistence add. The new empty batch and zero count are set only
     * after the write succeeds; on an exception both stay, and it returns false.
     */
    public boolean flush() {
        synchronized (lock) {
            try {
                // An empty batch counts as success, so callers can flush without checking first.
                if (count == 0) {
                    return true;
                }
                CommonUtil.getPersistence().add(dataObject);

                this.dataObject = new WritableDataObject();
                this.count = 0;
                return true;
            } catch (Exception e) {
                GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
                return false;
            }
        }
    }

    /**
     * Counts the rows matching a criteria given by the caller, built on this table's columns. It
     * returns 0 both when nothing matches and when the query throws.
     */
    public int getCount(Criteria criteria) {
        Connection connection = null;
        DataSet dataSet = null;
        int totalCount = 0;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
            selectQuery.setCriteria(criteria);

            // Runs through a raw connection and data set, both closed in the finally block on
            // success and on failure.
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            // A count query yields one row, so the loop keeps that single value. A long count is
            // narrowed to int by intValue.
            while(dataSet.next()) {
                totalCount = dataSet.getAsLong(1).intValue();
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        } finally {
            DBUtil.closeDataSet(dataSet);
            DBUtil.closeConnection(connection);
        }

        return totalCount;
    }

    /**
     * Counts stored rows at one LEVEL for the user, service and type, with no parent filter. Rows
     * still in the batch are not counted.
     */
    public int getCount(long userUniqueId, int service, String type, int level) {
        Connection connection = null;
        DataSet dataSet = null;
        int totalCount = 0;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, level, null));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while(dataSet.next()) {
                totalCount = dataSet.getAsLong(1).intValue();
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        } finally {
            DBUtil.closeDataSet(dataSet);
            DBUtil.closeConnection(connection);
        }

        return totalCount;
    }

    /**
     * Counts stored rows under the given parent or parents; the parent can take any form
     * getCriteria accepts.
     */
    public int getCount(long userUniqueId, int service, String type, Object parent) {
        Connection connection = null;
        DataSet dataSet = null;
        int totalCount = 0;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID").count());
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while(dataSet.next()) {
                totalCount = dataSet.getAsLong(1).intValue();
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        } finally {
            DBUtil.closeDataSet(dataSet);
            DBUtil.closeConnection(connection);
        }

        return totalCount;
    }

    /**
     * Returns the OBJ_IDs at one level, one page at a time. It returns an empty array when nothing
     * matches or the query fails.
     */
    public String[] getIds(long userUniqueId, int service, String type, int level, int startIndex, int size) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, level, null));
            // Sorting by the row key gives the same order on every call, so pages taken with
            // successive start indexes follow one fixed order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));

            // A size of -1 drops the range and returns every matching row; startIndex is then
            // ignored.
            if(size != -1) {
                selectQuery.setRange(new Range(startIndex, size));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                int index = 0;
                // The array is sized from the rows actually returned, which may be fewer than size
                // on the last page.
                String[] ids = new String[DBUtil.getRowsCount(dataObject, tableName)];
                Iterator<Row> rows = dataObject.getRows(tableName);

                while (rows.hasNext()) {
                    ids[index++] = rows.next().get("OBJ_ID").toString();
                }

                return ids;
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }

        return new String[0];
    }

    /**
     * Same paging as the level version, but it filters by parent instead of level.
     */
    public String[] getIds(long userUniqueId, int service, String type, Object parent, int startIndex, int size) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));

            if(size != -1) {
                selectQuery.setRange(new Range(startIndex, size));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                int index = 0;
                String[] ids = new String[DBUtil.getRowsCount(dataObject, tableName)];
                Iterator<Row> rows = dataObject.getRows(tableName);

                while (rows.hasNext()) {
                    ids[index++] = rows.next().get("OBJ_ID").toString();
                }

                return ids;
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }

        return new String[0];
    }

    /**
     * Returns one page at a level as a map from OBJ_ID to its NEW_PARENT_ID and
     * PARENT_RESTORE_STATUS. The map is empty when nothing matches or the query fails.
     */
    public HashMap<String, HashMap<String, Object>> getIdsExtended(long userUniqueId, int service, String type, int level, int startIndex, int size) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "NEW_PARENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_RESTORE_STATUS"));
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, level, null));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));

            if(size != -1) {
                selectQuery.setRange(new Range(startIndex, size));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                // A HashMap keeps no order, so the sort affects only which rows fall in the page,
                // not the order of the entries.
                HashMap<String, HashMap<String, Object>> ids = new HashMap<>();
                Iterator<Row> rows = dataObject.getRows(tableName);

                while (rows.hasNext()) {
                    Row row = rows.next();
                    // If two rows in the page share an OBJ_ID, the later row replaces the earlier
                    // entry.
                    ids.put(row.get("OBJ_ID").toString(), new HashMap<>());

                    ids.get(row.get("OBJ_ID").toString()).put("NEW_PARENT_ID", row.get("NEW_PARENT_ID"));
                    ids.get(row.get("OBJ_ID").toString()).put("PARENT_RESTORE_STATUS", row.get("PARENT_RESTORE_STATUS"));
                }

                return ids;
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }

        return new HashMap<>();
    }

    /**
     * Parent-filtered form of the level version, with the same map shape and the same empty result
     * on failure.
     */
    public HashMap<String, HashMap<String, Object>> getIdsExtended(long userUniqueId, int service, String type, Object parent, int startIndex, int size) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "NEW_PARENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "PARENT_RESTORE_STATUS"));
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "UNIQUE_ID"), true));

            if(size != -1) {
                selectQuery.setRange(new Range(startIndex, size));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                HashMap<String, HashMap<String, Object>> ids = new HashMap<>();
                Iterator<Row> rows = dataObject.getRows(tableName);

                while (rows.hasNext()) {
                    Row row = rows.next();
                    ids.put(row.get("OBJ_ID").toString(), new HashMap<>());

                    ids.get(row.get("OBJ_ID").toString()).put("NEW_PARENT_ID", row.get("NEW_PARENT_ID"));
                    ids.get(row.get("OBJ_ID").toString()).put("PARENT_RESTORE_STATUS", row.get("PARENT_RESTORE_STATUS"));
                }

                return ids;
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }

        return new HashMap<>();
    }

    /**
     * Deletes stored rows matching the user, service, type and parent. A null type or parent
     * removes that filter, so the delete covers every type or parent.
     */
    public void delete(long userUniqueId, int service, String type, Object parent) {
        try {
            DeleteQuery selectQuery = new DeleteQueryImpl(tableName);
            selectQuery.setCriteria(getCriteria(userUniqueId, service, type, null, parent));

            CommonUtil.getPersistence().delete(selectQuery);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Drops this instance's table if it exists. Any rows still in the batch are not written first.
     */
    public void deleteTable() {
        if(DBUtil.isTableExists(tableName)) {
            DBUtil.dropTable(tableName);
        }
    }

    /**
     * Rebuilds the table name from the restore identifier, the same way the constructor does, so
     * the table can be dropped without an instance.
     */
    public static void deleteTable(long restoreIdentifier) {
        String tableName = "RMPGSuiteTempRestoreObj_" + restoreIdentifier;

        if(DBUtil.isTableExists(tableName)) {
            DBUtil.dropTable(tableName);
        }
    }
}
