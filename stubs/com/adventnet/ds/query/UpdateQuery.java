/* Stand-in for the maker's query framework interface com.adventnet.ds.query.UpdateQuery: UPDATE of one table's columns for the rows a criteria selects. */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
