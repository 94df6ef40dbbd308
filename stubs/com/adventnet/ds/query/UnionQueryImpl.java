/* Stand-in for the maker's query framework class com.adventnet.ds.query.UnionQueryImpl: UNION (or UNION ALL when duplicates are kept) of two queries. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {
    private final Query left;
    private final Query right;
    private final boolean retainDuplicates;
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Range range;

    public UnionQueryImpl(Query left, Query right, boolean retainDuplicates) {
        this.left = left;
        this.right = right;
        this.retainDuplicates = retainDuplicates;
    }

    public Query getLeftQuery() {
        return left;
    }

    public Query getRightQuery() {
        return right;
    }

    public boolean isRetainDuplicateRows() {
        return retainDuplicates;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public String toString() {
        try {
            return SQLBuilder.query(this, new ArrayList<Object>(), null);
        } catch (RuntimeException e) {
            return "UnionQuery of " + left + " and " + right;
        }
    }
}
