/* Stand-in for the maker's query framework class com.adventnet.ds.query.Column: a table column, or a function, aggregate or operation over columns, as used in a query. */
package com.adventnet.ds.query;

import java.sql.Types;

public class Column implements Cloneable {
    private final String tableAlias;
    private String columnName;
    private String columnAlias;
    private int type = Types.OTHER;
    private String dataType;
    String function;          // SQL function name (createFunction) or aggregate (COUNT, MAX, MIN, SUM)
    Object[] arguments;       // arguments of createFunction / operands of createOperation
    Operation.operationType operation;
    boolean distinct;
    Column inner;             // the column an aggregate or distinct() wraps

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Column createFunction(String functionName, Object... arguments) {
        Column c = new Column(null, functionName);
        c.function = functionName;
        c.arguments = arguments;
        return c;
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        Column c = new Column(null, operation.name());
        c.operation = operation;
        c.arguments = new Object[] {left, right};
        return c;
    }

    private Column wrap(String aggregate) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = aggregate;
        c.inner = this;
        c.type = type;
        return c;
    }

    public Column distinct() {
        Column c = wrap(null);
        c.distinct = true;
        return c;
    }

    public Column count() {
        Column c = wrap("COUNT");
        c.type = Types.INTEGER;   // callers read counts as int
        return c;
    }

    public Column maximum() {
        return wrap("MAX");
    }

    public Column minimum() {
        return wrap("MIN");
    }

    public Column summation() {
        return wrap("SUM");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** True for a plain table column (no function, aggregate, operation or sub-query). */
    boolean isPlain() {
        return function == null && operation == null && inner == null && !(this instanceof DerivedColumn);
    }

    @Override
    public Column clone() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || !isPlain() || !((Column) o).isPlain()) {
            return this == o;
        }
        Column c = (Column) o;
        return columnName.equalsIgnoreCase(c.columnName)
                && (tableAlias == null ? c.tableAlias == null : tableAlias.equalsIgnoreCase(c.tableAlias));
    }

    @Override
    public int hashCode() {
        return columnName == null ? 0 : columnName.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return (tableAlias == null ? "" : tableAlias + ".") + columnName;
    }
}
