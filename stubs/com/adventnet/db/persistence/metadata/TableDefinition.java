/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.TableDefinition: columns, primary key, indexes and foreign keys of a table, read from the database by MetaDataUtil or built to create a table. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private String tableName;
    private String moduleName;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private final List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    /** 0-based position of the column, -1 when the table has no such column. */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnName().equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        int i = getColumnIndex(columnName);
        return i < 0 ? null : columns.get(i);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
    }

    /** CREATE TABLE (and CREATE INDEX) statements for this definition. */
    public String toCreateSQL() {
        List<String> parts = new ArrayList<String>();
        for (ColumnDefinition c : columns) {
            parts.add(c.toSQL());
        }
        if (primaryKey != null && !primaryKey.getColumnList().isEmpty()) {
            parts.add((primaryKey.getName() == null ? "" : "CONSTRAINT " + primaryKey.getName() + " ")
                    + "PRIMARY KEY (" + String.join(", ", primaryKey.getColumnList()) + ")");
        }
        for (ForeignKeyDefinition f : foreignKeys) {
            parts.add(f.toSQL());
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append(" (").append(String.join(", ", parts)).append(")");
        for (IndexDefinition i : indexes) {
            sb.append("; CREATE INDEX ").append(i.getName()).append(" ON ").append(tableName)
                    .append(" (").append(String.join(", ", i.getColumns())).append(")");
        }
        return sb.toString();
    }
}
