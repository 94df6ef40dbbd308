/* Stand-in for the maker's query framework class com.adventnet.ds.query.SelectQueryImpl: holds the parts of a SELECT; SQLBuilder turns it into SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private ArrayList<Table> tables = new ArrayList<Table>();
    private ArrayList<Column> selectColumns = new ArrayList<Column>();
    private ArrayList<Join> joins = new ArrayList<Join>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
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

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public void addGroupByColumn(Column column) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(new ArrayList<Object>());
        }
        groupByClause.getGroupByColumns().add(column);
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = (ArrayList<Table>) tables.clone();
            q.selectColumns = (ArrayList<Column>) selectColumns.clone();
            q.joins = (ArrayList<Join>) joins.clone();
            q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return SQLBuilder.select(this, new ArrayList<Object>(), null);
        } catch (RuntimeException e) {
            return "SelectQuery on " + tables;
        }
    }
}
