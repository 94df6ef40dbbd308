/* Stand-in for the maker's query framework class com.adventnet.ds.query.DataSet: a cursor over the rows of an executed query, read by column index (1-based) or name. */
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;
    private final List<Column> outputs;

    public DataSet(Statement statement, ResultSet resultSet, List<Column> outputs) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.outputs = outputs;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public Object getValue(int index) throws SQLException {
        Object v = resultSet.getObject(index);
        return index <= outputs.size() ? SQLBuilder.convert(v, outputs.get(index - 1).getType()) : v;
    }

    public Object getValue(String name) throws SQLException {
        return getValue(resultSet.findColumn(name));
    }

    public Long getAsLong(int index) throws SQLException {
        return toLong(getValue(index));
    }

    public Long getAsLong(String name) throws SQLException {
        return toLong(getValue(name));
    }

    public Long getLong(int index) throws SQLException {
        return getAsLong(index);
    }

    /** A binary column's bytes as a stream. */
    public Object getAsBlob(int index) throws SQLException {
        return resultSet.getBinaryStream(index);
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException {
        return getAsString(resultSet.findColumn(name));
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString());
    }

    public Boolean getAsBoolean(String name) throws SQLException {
        return getAsBoolean(resultSet.findColumn(name));
    }

    public Timestamp getAsTimestamp(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Timestamp ? (Timestamp) v : v instanceof Number ? new Timestamp(((Number) v).longValue()) : resultSet.getTimestamp(index);
    }

    public Timestamp getAsTimestamp(String name) throws SQLException {
        return getAsTimestamp(resultSet.findColumn(name));
    }

    public BigDecimal getAsDecimal(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public BigDecimal getAsDecimal(String name) throws SQLException {
        return getAsDecimal(resultSet.findColumn(name));
    }

    public boolean isClosed() throws SQLException {
        return resultSet.isClosed();
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

}
