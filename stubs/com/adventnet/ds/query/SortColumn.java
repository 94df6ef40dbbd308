/* Stand-in for the maker's query framework class com.adventnet.ds.query.SortColumn: one ORDER BY term. */
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
