/* Stand-in for the maker's query framework interface com.adventnet.ds.query.SelectQuery: the parts of one SELECT statement. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query, Cloneable {
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    GroupByClause getGroupByClause();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    Object clone();
}
