/* Stand-in for the maker's persistence framework class com.adventnet.db.api.RelationalAPI: hands out JDBC connections to the program's PostgreSQL database (creating the database and applying sql/schema.sql on first use when it holds none of the program's tables), turns queries into SQL and runs them. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private volatile boolean ready;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        Properties db = PersistenceInitializer.getDefaultDBProps();
        String url = db.getProperty("url");
        if (!ready) {
            synchronized (this) {
                if (!ready) {
                    prepareDatabase(url, db);
                    ready = true;
                }
            }
        }
        return DriverManager.getConnection(url, jdbcProps(db));
    }

    private static Properties jdbcProps(Properties db) {
        Properties p = new Properties();
        p.setProperty("user", db.getProperty("username", "postgres"));
        p.setProperty("password", db.getProperty("password", ""));
        p.setProperty("stringtype", "unspecified");   // string parameters take the type of what they are compared with
        return p;
    }

    /** Creates the database when it does not exist, and applies sql/schema.sql when it has none of the program's tables. */
    private static void prepareDatabase(String url, Properties db) throws SQLException {
        int slash = url.lastIndexOf('/');
        int end = url.indexOf('?', slash);
        String name = end < 0 ? url.substring(slash + 1) : url.substring(slash + 1, end);
        Connection c;
        try {
            c = DriverManager.getConnection(url, jdbcProps(db));
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) {   // invalid_catalog_name: the database does not exist
                throw e;
            }
            String admin = url.substring(0, slash + 1) + "postgres" + (end < 0 ? "" : url.substring(end));
            try (Connection a = DriverManager.getConnection(admin, jdbcProps(db)); Statement s = a.createStatement()) {
                s.execute("CREATE DATABASE " + name);
            }
            LOGGER.info("Created database " + name);
            c = DriverManager.getConnection(url, jdbcProps(db));
        }
        try (Connection con = c) {
            try (Statement s = con.createStatement();
                 ResultSet rs = s.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()")) {
                rs.next();
                if (rs.getLong(1) > 0) {
                    return;
                }
            }
            try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream("sql/schema.sql")) {
                if (in == null) {
                    LOGGER.warning("sql/schema.sql is not on the classpath; the database stays empty");
                    return;
                }
                try (Statement s = con.createStatement()) {
                    s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                LOGGER.info("Applied sql/schema.sql to database " + name);
            } catch (java.io.IOException e) {
                throw new SQLException("Cannot read sql/schema.sql", e);
            }
        }
    }

    /** The SELECT statement of a query, with its values written in. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            return SQLBuilder.query(query, null, null);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for the query", e);
        }
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        try {
            return SQLBuilder.update(query, null);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for the update", e);
        }
    }

    public String getUpdateSQL(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        UpdateQuery query = new UpdateQueryImpl(tableName);
        for (Object e : values.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            Object key = entry.getKey();
            query.setUpdateColumn(key instanceof Column ? ((Column) key).getColumnName() : key.toString(), entry.getValue());
        }
        query.setCriteria(criteria);
        return getUpdateSQL(query);
    }

    /** Runs a query and returns a DataSet over its rows; closing the DataSet closes the statement, not the connection. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<Object>();
        List<Column> outputs = new ArrayList<Column>();
        String sql;
        try {
            sql = SQLBuilder.query(query, params, outputs);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for the query", e);
        }
        PreparedStatement ps = prepare(connection, sql, params);
        return new DataSet(ps, ps.executeQuery(), outputs);
    }

    /** Runs a SELECT statement given as SQL text, as it is. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement s = connection.createStatement();
        return new DataSet(s, s.executeQuery(sql), new ArrayList<Column>());
    }

    public PostgresDBAdapter getDBAdapter() {
        return new PostgresDBAdapter();
    }

    /** Runs one SQL statement as given; returns true when it produced a result set. */
    public boolean execute(Connection connection, String sql) throws SQLException {
        try (Statement s = connection.createStatement()) {
            return s.execute(sql);
        }
    }

    /** Prepares a statement and binds its parameters in order. */
    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        LOGGER.fine(sql);
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
