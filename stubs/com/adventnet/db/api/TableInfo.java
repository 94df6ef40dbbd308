/* Part of the stand-in for the maker's persistence framework: what PostgreSQL's information_schema says of one table (columns in order, their data types, serial defaults, primary key), cached per table. */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    private static final Map<String, TableInfo> CACHE = new ConcurrentHashMap<String, TableInfo>();

    public final String name;
    public final List<String> columns = new ArrayList<String>();               // upper case, in table order
    public final Map<String, String> types = new HashMap<String, String>();     // column -> information_schema data_type
    public final Map<String, String> defaults = new HashMap<String, String>();  // column -> column_default
    public final Map<String, Boolean> nullable = new HashMap<String, Boolean>();
    public final Map<String, Integer> maxLength = new HashMap<String, Integer>();
    public final List<String> primaryKey = new ArrayList<String>();
    public final List<String[][]> foreignKeys = new ArrayList<String[][]>();  // {{master table, constraint name}, slave columns, master columns}

    private TableInfo(String name) {
        this.name = name;
    }

    /** The table's description, or null when the database has no such table (or cannot be reached). */
    public static TableInfo get(String table) {
        String key = table.toLowerCase(Locale.ROOT);
        TableInfo info = CACHE.get(key);
        if (info == null) {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                info = read(c, key);
            } catch (SQLException e) {
                return null;
            }
            if (info != null) {
                CACHE.put(key, info);
            }
        }
        return info;
    }

    /** Drops what is cached of a table after its definition changed. */
    public static void forget(String table) {
        CACHE.remove(table.toLowerCase(Locale.ROOT));
    }

    public String typeOf(String column) {
        return column == null ? null : types.get(column.toUpperCase(Locale.ROOT));
    }

    /** Columns whose default draws from a sequence (bigserial and the like). */
    public List<String> generatedColumns() {
        List<String> list = new ArrayList<String>();
        for (String c : columns) {
            String d = defaults.get(c);
            if (d != null && d.startsWith("nextval(")) {
                list.add(c);
            }
        }
        return list;
    }

    /** Column pairs {columns of a, columns of b} of a foreign key between tables a and b (either way), or null. */
    public static String[][] link(String a, String b) {
        TableInfo ia = get(a);
        TableInfo ib = get(b);
        if (ia == null || ib == null) {
            return null;
        }
        for (String[][] fk : ia.foreignKeys) {
            if (fk[0][0].equals(ib.name)) {
                return new String[][] {fk[1], fk[2]};
            }
        }
        for (String[][] fk : ib.foreignKeys) {
            if (fk[0][0].equals(ia.name)) {
                return new String[][] {fk[2], fk[1]};
            }
        }
        return null;
    }

    private static TableInfo read(Connection c, String table) throws SQLException {
        TableInfo info = new TableInfo(table);
        try (PreparedStatement ps = c.prepareStatement("SELECT column_name, data_type, column_default, is_nullable, character_maximum_length"
                + " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String col = rs.getString(1).toUpperCase(Locale.ROOT);
                    info.columns.add(col);
                    info.types.put(col, rs.getString(2));
                    info.defaults.put(col, rs.getString(3));
                    info.nullable.put(col, "YES".equals(rs.getString(4)));
                    info.maxLength.put(col, (Integer) rs.getObject(5));
                }
            }
        }
        if (info.columns.isEmpty()) {
            return null;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT k.column_name FROM information_schema.table_constraints t"
                + " JOIN information_schema.key_column_usage k ON k.constraint_name = t.constraint_name AND k.table_schema = t.table_schema"
                + " WHERE t.table_schema = current_schema() AND t.table_name = ? AND t.constraint_type = 'PRIMARY KEY' ORDER BY k.ordinal_position")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    info.primaryKey.add(rs.getString(1).toUpperCase(Locale.ROOT));
                }
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT k.conname, m.relname, sa.attname, ma.attname"
                + " FROM pg_constraint k JOIN pg_class s ON s.oid = k.conrelid JOIN pg_class m ON m.oid = k.confrelid"
                + " JOIN unnest(k.conkey, k.confkey) WITH ORDINALITY AS p(sk, mk, n) ON true"
                + " JOIN pg_attribute sa ON sa.attrelid = s.oid AND sa.attnum = p.sk"
                + " JOIN pg_attribute ma ON ma.attrelid = m.oid AND ma.attnum = p.mk"
                + " WHERE k.contype = 'f' AND s.relname = ? AND s.relnamespace = current_schema()::regnamespace ORDER BY k.conname, p.n")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                String name = null;
                List<String> slave = null;
                List<String> master = null;
                while (rs.next()) {
                    if (!rs.getString(1).equals(name)) {
                        name = rs.getString(1);
                        slave = new ArrayList<String>();
                        master = new ArrayList<String>();
                        info.foreignKeys.add(new String[][] {{rs.getString(2), name}, null, null});
                    }
                    slave.add(rs.getString(3).toUpperCase(Locale.ROOT));
                    master.add(rs.getString(4).toUpperCase(Locale.ROOT));
                    String[][] fk = info.foreignKeys.get(info.foreignKeys.size() - 1);
                    fk[1] = slave.toArray(new String[0]);
                    fk[2] = master.toArray(new String[0]);
                }
            }
        }
        return info;
    }
}
