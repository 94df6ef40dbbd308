/* Stand-in for the maker's query framework interface com.adventnet.ds.query.DeleteQuery: DELETE of the rows of one table a criteria selects. */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    String getTableName();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
