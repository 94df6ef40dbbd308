/* Stand-in for the maker's query framework interface com.adventnet.ds.query.UnionQuery: two queries joined by UNION [ALL]. */
package com.adventnet.ds.query;

import java.util.List;

public interface UnionQuery extends Query {
    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
