/* Stand-in for the maker's query framework class com.adventnet.ds.query.Join: an INNER or LEFT join of a table to one already in the query, on column pairs or a criteria. */
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }
}
