/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.util.MetaDataUtil: table definitions read from PostgreSQL's catalog, and value conversion to a column's type. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class MetaDataUtil {
    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        TableInfo.forget(tableName);
        TableInfo info = TableInfo.get(tableName);
        if (info == null) {
            return null;
        }
        TableDefinition def = new TableDefinition();
        def.setTableName(tableName);
        for (String col : info.columns) {
            ColumnDefinition c = new ColumnDefinition();
            c.setColumnName(col);
            c.setDataType(frameworkType(info.types.get(col)));
            Integer max = info.maxLength.get(col);
            c.setMaxLength(max == null ? -1 : max);
            c.setNullable(info.nullable.get(col));
            String dflt = info.defaults.get(col);
            if (dflt != null && dflt.startsWith("nextval(")) {
                UniqueValueGeneration u = new UniqueValueGeneration();
                u.setGeneratorName(dflt.substring(dflt.indexOf('\'') + 1, dflt.lastIndexOf('\'')));
                u.setNameColumn(col);
                c.setUniqueValueGeneration(u);
            } else if (dflt != null) {
                c.setDefaultValue(dflt.startsWith("'") ? dflt.substring(1, dflt.lastIndexOf('\'')) : dflt);
            }
            def.addColumnDefinition(c);
        }
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setName(info.name + "_pkey");
        pk.setTableName(tableName);
        for (String col : info.primaryKey) {
            pk.addColumnName(col);
        }
        def.setPrimaryKey(pk);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            readIndexes(c, info.name, def);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
        for (String[][] key : info.foreignKeys) {
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(key[0][1]);
            fk.setMasterTableName(key[0][0]);
            fk.setSlaveTableName(info.name);
            for (int i = 0; i < key[1].length; i++) {
                fk.addColumns(key[1][i], key[2][i]);
            }
            def.addForeignKey(fk);
        }
        return def;
    }

    private static void readIndexes(Connection c, String table, TableDefinition def) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT i.relname, a.attname FROM pg_index x"
                + " JOIN pg_class t ON t.oid = x.indrelid JOIN pg_class i ON i.oid = x.indexrelid"
                + " JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(x.indkey)"
                + " WHERE t.relname = ? AND t.relnamespace = current_schema()::regnamespace AND NOT x.indisprimary"
                + " ORDER BY i.relname, array_position(x.indkey::int2[], a.attnum)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                IndexDefinition index = null;
                while (rs.next()) {
                    if (index == null || !index.getName().equals(rs.getString(1))) {
                        index = new IndexDefinition();
                        index.setName(rs.getString(1));
                        def.addIndex(index);
                    }
                    index.addColumn(rs.getString(2).toUpperCase(Locale.ROOT));
                }
            }
        }
    }

    private static String frameworkType(String pgType) {
        switch (pgType) {
            case "bigint": return "BIGINT";
            case "integer": case "smallint": return "INTEGER";
            case "boolean": return "BOOLEAN";
            case "double precision": case "real": return "DOUBLE";
            case "numeric": return "DECIMAL";
            case "timestamp without time zone": case "timestamp with time zone": return "TIMESTAMP";
            case "bytea": return "BLOB";
            default: return "CHAR";
        }
    }

    /** The value converted to what a column of the given type (as Row.getColumnType names it) holds. */
    public static Object convert(Object value, String type) {
        return SQLBuilder.coerce(value, type);
    }
}
