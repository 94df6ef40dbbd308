/* Stand-in for the maker's custom view framework class com.adventnet.customview.CustomViewRequest: asks a CustomViewManager for the rows of a query (its range is the page). */
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {
    private final SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
