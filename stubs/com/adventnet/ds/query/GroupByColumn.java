/* Stand-in for the maker's query framework class com.adventnet.ds.query.GroupByColumn: one GROUP BY term, optionally
 * case-insensitive. SQLBuilder groups by the plain column whatever the flag: PostgreSQL refuses a column that is
 * selected as it is but grouped by LOWER(), and the program asks for case-insensitive groups of number columns
 * only (DataMigration, DashboardUtil), where case has no meaning. */
package com.adventnet.ds.query;

public class GroupByColumn {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
