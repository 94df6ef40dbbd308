/* Stand-in for the maker's query framework class com.adventnet.ds.query.GroupByClause: GROUP BY columns (Column or GroupByColumn) and an optional HAVING criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Object> columns;
    private final Criteria having;

    public GroupByClause(List columns) {
        this(columns, null);
    }

    public GroupByClause(List columns, Criteria having) {
        this.columns = new ArrayList<Object>(columns);
        this.having = having;
    }

    public List getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return having;
    }
}
