/* Stand-in for the maker's persistence framework class com.adventnet.persistence.DataAccess: reads queries into DataObjects and writes rows, DataObjects, UpdateQuery and DeleteQuery to PostgreSQL through JDBC (inside the thread's transaction when one was begun). */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;

import javax.transaction.TransactionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DataAccess {
    static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<Connection>();
    private static final TransactionManager TRANSACTION_MANAGER = new JdbcTransactionManager();

    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs work on the thread's transaction connection, or on a connection of its own. */
    static <T> T withConnection(Work<T> work) throws DataAccessException {
        try {
            Connection tx = TRANSACTION.get();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                return work.run(c);
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Like withConnection, but outside a begun transaction the work commits or rolls back as a whole. */
    static <T> T atomically(Work<T> work) throws DataAccessException {
        if (TRANSACTION.get() != null) {
            return withConnection(work);
        }
        return withConnection(c -> {
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        });
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return withConnection(c -> read(c, query));
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public static DataObject get(List tables, Criteria criteria) throws DataAccessException {
        return get(tables, new ArrayList<Object>(), criteria);
    }

    /** Rows of the tables joined along their foreign keys (each table to the first one before it that it relates to); optional tables are LEFT joined. */
    public static DataObject get(List tables, List optionalTables, Criteria criteria) throws DataAccessException {
        String base = tables.get(0).toString();
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        query.addSelectColumn(Column.getColumn(base, "*"));
        for (int i = 1; i < tables.size(); i++) {
            String t = tables.get(i).toString();
            String[][] link = null;
            String from = null;
            for (int j = 0; j < i && link == null; j++) {
                from = tables.get(j).toString();
                link = TableInfo.link(from, t);
            }
            if (link == null) {
                throw new DataAccessException("No foreign key relates " + t + " to the tables before it");
            }
            boolean optional = false;
            for (Object o : optionalTables) {
                optional |= o.toString().equalsIgnoreCase(t);
            }
            query.addJoin(new Join(from, t, link[0], link[1], optional ? Join.LEFT_JOIN : Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(t, "*"));
        }
        query.setCriteria(criteria);
        return get(query);
    }

    /** Reads a query's rows: one Row per table (or query alias) per result row; rows repeated by a join are kept once. */
    static DataObject read(Connection c, Query query) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        List<Column> outputs = new ArrayList<Column>();
        String sql = SQLBuilder.query(query, params, outputs);
        Query first = query;
        while (first instanceof UnionQuery) {
            first = ((UnionQuery) first).getLeftQuery();
        }
        SelectQuery select = (SelectQuery) first;
        Map<String, String> dbTables = new HashMap<String, String>();
        for (Table t : select.getTableList()) {
            dbTables.put(t.getTableAlias().toLowerCase(Locale.ROOT), t instanceof DerivedTable ? null : t.getTableName());
        }
        String base = select.getTableList().get(0).getTableAlias();
        boolean joined = !select.getJoins().isEmpty();
        DataObject dobj = new WritableDataObject();
        Map<String, Row> kept = new HashMap<String, Row>();
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Row> line = new LinkedHashMap<String, Row>();
                for (int i = 0; i < outputs.size(); i++) {
                    Column out = outputs.get(i);
                    String alias = out.getTableAlias();
                    Row row = line.get(alias.toLowerCase(Locale.ROOT));
                    if (row == null) {
                        row = new Row(alias);
                        row.dbTable = dbTables.get(alias.toLowerCase(Locale.ROOT));
                        line.put(alias.toLowerCase(Locale.ROOT), row);
                    }
                    row.set(out.getColumnName(), SQLBuilder.convert(rs.getObject(i + 1), out.getType()));
                }
                List<Row> together = new ArrayList<Row>();
                for (Row row : line.values()) {
                    boolean empty = !row.getTableName().equalsIgnoreCase(base) && row.values.values().stream().allMatch(Objects::isNull);
                    if (empty) {
                        continue;
                    }
                    String key = row.getTableName().toLowerCase(Locale.ROOT) + row.values;
                    Row same = joined ? kept.get(key) : null;
                    if (same == null) {
                        row.markStored();
                        dobj.addRowUnchecked(row);
                        if (joined) {
                            kept.put(key, row);
                        }
                        same = row;
                    }
                    together.add(same);
                }
                for (Row row : together) {
                    for (Row other : together) {
                        if (other != row) {
                            row.join(other);
                        }
                    }
                }
            }
        }
        return dobj;
    }

    /** Inserts every row of the DataObject that is not in the database yet. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        return atomically(c -> {
            for (Row r : dobj.allRows()) {
                if (r.stored == null) {
                    insert(c, r);
                }
            }
            return dobj;
        });
    }

    /** Writes the DataObject: deletes the rows deleted from it, inserts new rows and updates changed ones. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        return atomically(c -> {
            for (Row r : dobj.deleted) {
                deleteRow(c, r);
            }
            dobj.deleted.clear();
            for (Row r : dobj.allRows()) {
                if (r.stored == null) {
                    insert(c, r);
                } else if (r.isChanged()) {
                    updateRow(c, r);
                }
            }
            return dobj;
        });
    }

    /** Deletes a row read from the database. */
    public static void delete(Row row) throws DataAccessException {
        withConnection(c -> {
            deleteRow(c, row);
            return null;
        });
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return withConnection(c -> {
            List<Object> params = new ArrayList<Object>();
            String sql = SQLBuilder.update(query, params);
            try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return withConnection(c -> {
            List<Object> params = new ArrayList<Object>();
            String sql = SQLBuilder.delete(query, params);
            try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int delete(String table, Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(table);
        query.setCriteria(criteria);
        return delete(query);
    }

    /** Deletes the rows of the criteria's table (the table of its first column) that the criteria selects. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumn().getTableAlias(), criteria);
    }

    /** Fills the row's sequence-generated columns (bigserial ids) that are not set yet with the sequences' next values. */
    public static void generateValues(Row row) throws DataAccessException {
        withConnection(c -> {
            generate(c, row);
            return null;
        });
    }

    public static void fillGeneratedValues(DataObject dobj) throws DataAccessException {
        withConnection(c -> {
            for (Row r : dobj.allRows()) {
                if (r.stored == null) {
                    generate(c, r);
                }
            }
            return null;
        });
    }

    private static void generate(Connection c, Row row) throws SQLException {
        TableInfo info = TableInfo.get(row.dbTable);
        if (info == null) {
            throw new SQLException("Unknown table " + row.dbTable);
        }
        for (String col : info.generatedColumns()) {
            if (row.get(col) == null) {
                try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + info.defaults.get(col))) {
                    rs.next();
                    row.set(col, rs.getObject(1));
                }
            }
        }
    }

    static void insert(Connection c, Row r) throws SQLException {
        TableInfo info = TableInfo.get(r.dbTable);
        List<String> cols = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            if (e.getValue() != null) {
                cols.add(e.getKey());
                params.add(SQLBuilder.coerce(e.getValue(), info == null ? null : info.typeOf(e.getKey())));
            }
        }
        String sql = cols.isEmpty() ? "INSERT INTO " + r.dbTable + " DEFAULT VALUES RETURNING *"
                : "INSERT INTO " + r.dbTable + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ") RETURNING *";
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                r.set(md.getColumnLabel(i), SQLBuilder.convert(rs.getObject(i), md.getColumnType(i)));
            }
        }
        r.markStored();
    }

    private static void updateRow(Connection c, Row r) throws SQLException {
        TableInfo info = TableInfo.get(r.dbTable);
        List<String> sets = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            if (!r.stored.containsKey(e.getKey()) || !Objects.equals(r.stored.get(e.getKey()), e.getValue())) {
                sets.add(e.getKey() + " = ?");
                params.add(SQLBuilder.coerce(e.getValue(), info == null ? null : info.typeOf(e.getKey())));
            }
        }
        String sql = "UPDATE " + r.dbTable + " SET " + String.join(", ", sets) + " WHERE " + where(r, info, params);
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            ps.executeUpdate();
        }
        r.markStored();
    }

    private static void deleteRow(Connection c, Row r) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM " + r.dbTable + " WHERE " + where(r, TableInfo.get(r.dbTable), params);
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    /** Identifies a stored row by its primary key, or by all its stored values when the key was not read. */
    private static String where(Row r, TableInfo info, List<Object> params) {
        List<String> keys = info == null ? new ArrayList<String>() : new ArrayList<String>(info.primaryKey);
        for (String k : keys) {
            if (r.stored.get(k) == null) {
                keys = new ArrayList<String>(r.stored.keySet());
                break;
            }
        }
        if (keys.isEmpty()) {
            keys = new ArrayList<String>(r.stored.keySet());
        }
        List<String> terms = new ArrayList<String>();
        for (String k : keys) {
            Object v = r.stored.get(k);
            if (v == null) {
                terms.add(k + " IS NULL");
            } else {
                terms.add(k + " = ?");
                params.add(SQLBuilder.coerce(v, info == null ? null : info.typeOf(k)));
            }
        }
        return String.join(" AND ", terms);
    }

    /** Creates the table and records its name, as the program spells it, in TableDetails (where the program looks tables up). */
    public static void createTable(String moduleName, TableDefinition tableDef, String createTableOptions) throws DataAccessException {
        atomically(c -> {
            try (Statement s = c.createStatement()) {
                s.execute(tableDef.toCreateSQL());
            }
            tableDetails(c, "INSERT INTO TableDetails (TABLE_NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM TableDetails WHERE TABLE_NAME = ?)", tableDef.getTableName(), tableDef.getTableName());
            TableInfo.forget(tableDef.getTableName());
            return null;
        });
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        withConnection(c -> {
            try (Statement s = c.createStatement()) {
                for (String sql : query.toSQL()) {
                    s.execute(sql);
                }
            }
            TableInfo.forget(query.getTableName());
            return null;
        });
    }

    public static void dropTable(String table) throws DataAccessException {
        withConnection(c -> {
            try (Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
            tableDetails(c, "DELETE FROM TableDetails WHERE TABLE_NAME = ?", table);
            TableInfo.forget(table);
            return null;
        });
    }

    private static void tableDetails(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, java.util.Arrays.asList(params))) {
            ps.executeUpdate();
        }
    }
}
