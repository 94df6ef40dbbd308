/* Stand-in for the maker's persistence framework class com.adventnet.db.migration.util.DBMigrationUtil: copies every table of the program's database to another database reached through JDBC (its driver must be on the classpath). */
package com.adventnet.db.migration.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DBMigrationUtil {
    private static Properties destination;

    /** A connection to the database the last migrateTables wrote to. */
    public static Connection getDestConnection() throws SQLException {
        if (destination == null) {
            throw new SQLException("No destination database was given to migrateTables");
        }
        return DriverManager.getConnection(destination.getProperty("url"), destination.getProperty("username"), destination.getProperty("password"));
    }

    /** Creates each table of the program's database at the destination (when missing) and copies its rows. */
    public static void migrateTables(String dbType, Properties destDBParams) throws Exception {
        destination = destDBParams;
        try (Connection src = RelationalAPI.getInstance().getConnection(); Connection dest = getDestConnection()) {
            List<String> tables = new ArrayList<String>();
            try (Statement s = src.createStatement(); ResultSet rs = s.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() AND table_type = 'BASE TABLE'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            DatabaseMetaData destMeta = dest.getMetaData();
            for (String table : tables) {
                boolean exists;
                try (ResultSet rs = destMeta.getTables(null, null, table, null)) {
                    exists = rs.next();
                }
                if (!exists) {
                    try (Statement s = dest.createStatement()) {
                        s.execute(MetaDataUtil.getTableDefinitionByName(table).toCreateSQL());
                    }
                }
                try (Statement s = src.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + table)) {
                    int n = rs.getMetaData().getColumnCount();
                    List<String> cols = new ArrayList<String>();
                    for (int i = 1; i <= n; i++) {
                        cols.add(rs.getMetaData().getColumnName(i));
                    }
                    String insert = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", Collections.nCopies(n, "?")) + ")";
                    try (PreparedStatement ps = dest.prepareStatement(insert)) {
                        while (rs.next()) {
                            for (int i = 1; i <= n; i++) {
                                ps.setObject(i, rs.getObject(i));
                            }
                            ps.executeUpdate();
                        }
                    }
                }
            }
        }
    }
}
