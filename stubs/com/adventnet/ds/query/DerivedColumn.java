/* Stand-in for the maker's query framework class com.adventnet.ds.query.DerivedColumn: a one-column sub-query, compared with IN / NOT IN or selected as a value. */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
