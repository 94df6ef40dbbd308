/* Stand-in for the maker's persistence framework class com.adventnet.persistence.DataObject: the rows of one or more tables, read by table and filtered in memory with a Criteria; rows added, updated or deleted here are written by DataAccess / Persistence. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject implements Cloneable {
    LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    List<Row> deleted = new ArrayList<Row>();

    private static String key(String table) {
        return table.toLowerCase(Locale.ROOT);
    }

    private List<Row> rows(String table) {
        List<Row> rows = tables.get(key(table));
        return rows == null ? Collections.<Row>emptyList() : rows;
    }

    private List<Row> matching(String table, Criteria criteria) {
        List<Row> list = new ArrayList<Row>();
        for (Row r : rows(table)) {
            if (criteria == null || criteria.matches(r)) {
                list.add(r);
            }
        }
        return list;
    }

    public Iterator<Row> getRows(String table) {
        return new ArrayList<Row>(rows(table)).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) {
        return matching(table, criteria).iterator();
    }

    public Row getRow(String table) {
        List<Row> rows = rows(table);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String table, Criteria criteria) {
        List<Row> rows = matching(table, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String table) throws DataAccessException {
        Row row = getRow(table);
        if (row == null) {
            throw new DataAccessException("No row of " + table + " in the DataObject");
        }
        return row;
    }

    public Object getFirstValue(String table, String column) throws DataAccessException {
        return getFirstRow(table).get(column);
    }

    /** Number of rows of the table, -1 when the DataObject holds no such table. */
    public int size(String table) {
        List<Row> rows = tables.get(key(table));
        return rows == null ? -1 : rows.size();
    }

    public int size() {
        int n = 0;
        for (List<Row> rows : tables.values()) {
            n += rows.size();
        }
        return n;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsTable(String table) {
        List<Row> rows = tables.get(key(table));
        return rows != null && !rows.isEmpty();
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> rows = tables.get(key(row.getTableName()));
        if (rows == null) {
            rows = new ArrayList<Row>();
            tables.put(key(row.getTableName()), rows);
        }
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    /** Marks a row of this DataObject as changed; a row it does not hold yet is added. */
    public void updateRow(Row row) throws DataAccessException {
        addRow(row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        if (rows(row.getTableName()).remove(row) && row.stored != null) {
            row.deleted = true;
            deleted.add(row);
        }
    }

    public void deleteRows(String table, Criteria criteria) throws DataAccessException {
        for (Row r : matching(table, criteria)) {
            deleteRow(r);
        }
    }

    /** Sets the column in every row of the table. */
    public void set(String table, String column, Object value) throws DataAccessException {
        for (Row r : rows(table)) {
            r.set(column, value);
        }
    }

    /** The given row with the rows of the other tables that a foreign key relates to it (the same Row objects). */
    public DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException {
        DataObject result = new WritableDataObject();
        result.addRowUnchecked(row);
        for (String t : tableNames) {
            if (t.equalsIgnoreCase(row.getTableName())) {
                continue;
            }
            String[][] link = TableInfo.link(row.getOriginalTableName(), t);
            for (Row r : rows(t)) {
                boolean related = link != null;
                for (int i = 0; related && i < link[0].length; i++) {
                    related = row.get(link[0][i]) != null && row.get(link[0][i]).equals(r.get(link[1][i]));
                }
                if (related) {
                    result.addRowUnchecked(r);
                }
            }
        }
        return result;
    }

    public void sortRows(String table, SortColumn[] sortColumns) throws DataAccessException {
        List<Row> rows = tables.get(key(table));
        if (rows == null) {
            return;
        }
        rows.sort((a, b) -> {
            for (SortColumn s : sortColumns) {
                int c = compare(a.get(s.getColumn().getColumnName()), b.get(s.getColumn().getColumnName()));
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** Adds a row read from the database, without looking for it among the table's rows. */
    void addRowUnchecked(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<Row>()).add(row);
    }

    /** Every row, in table order. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<Row>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append(' ').append(e.getValue());
        }
        return sb.toString();
    }
}
