/* Stand-in for the maker's persistence framework class com.adventnet.persistence.Row: the column values of one row of a table, by column name (case-insensitive), with what was last read from or written to the database, and the rows of the other tables of a join read with it. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableInfo;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row implements Cloneable {
    private final String tableName;   // the name (or query alias) the program reads the row under
    String dbTable;                   // the table in the database, when the row came from or goes to one
    LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    Map<String, Object> stored;       // values as last read or written; null for a row not yet in the database
    boolean deleted;
    Map<String, List<Row>> joined;    // rows of the other tables of a join read in the same result rows, by lower-case table name

    public static final int NONE = 0;
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    public Row(String tableName) {
        this.tableName = tableName;
        this.dbTable = tableName;
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    /** The rows of the given table (or alias) that a join read together with this row; empty when there are none. */
    public List<Row> getJoinedRows(String table) {
        List<Row> rows = joined == null ? null : joined.get(table.toLowerCase(Locale.ROOT));
        return rows == null ? new ArrayList<Row>() : rows;
    }

    void join(Row other) {
        if (joined == null) {
            joined = new HashMap<String, List<Row>>();
        }
        List<Row> rows = joined.computeIfAbsent(other.getTableName().toLowerCase(Locale.ROOT), k -> new ArrayList<Row>());
        for (Row row : rows) {
            if (row == other) {
                return;
            }
        }
        rows.add(other);
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return dbTable;
    }

    public Object get(String column) {
        return values.get(key(column));
    }

    public void set(String column, Object value) {
        values.put(key(column), value);
    }

    /** The table's columns when the database knows the table, then any other column this row holds (a raw List: callers read it as List of String or of Object). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List getColumns() {
        TableInfo info = dbTable == null ? null : TableInfo.get(dbTable);
        List<String> columns = info == null ? new ArrayList<String>() : new ArrayList<String>(info.columns);
        for (String c : values.keySet()) {
            if (!columns.contains(c)) {
                columns.add(c);
            }
        }
        return columns;
    }

    /** The values of getColumns(), in the same order (null for a column the row does not hold). */
    public List<Object> getValues() {
        List<Object> list = new ArrayList<Object>();
        for (Object c : getColumns()) {
            list.add(values.get(c));
        }
        return list;
    }

    /** The row's non-null values by column name in lower case (the form its callers read, e.g. "operation_details"). */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) {
                json.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        return json;
    }

    /** What writing the row will do: INSERT for a new row, UPDATE for a changed one, DELETE for a deleted one, else NONE. */
    public int getOperationIndex() {
        return deleted ? DELETE : stored == null ? INSERT : isChanged() ? UPDATE : NONE;
    }

    /** The column's PostgreSQL data type (information_schema name), or null when unknown. */
    public String getColumnType(String column) {
        TableInfo info = dbTable == null ? null : TableInfo.get(dbTable);
        return info == null ? null : info.typeOf(column);
    }

    boolean isChanged() {
        return stored != null && !stored.equals(values);
    }

    void markStored() {
        stored = new LinkedHashMap<String, Object>(values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Row clone() {
        try {
            Row r = (Row) super.clone();
            r.values = (LinkedHashMap<String, Object>) values.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
