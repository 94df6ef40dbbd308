/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.PrimaryKeyDefinition. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private String name;
    private String tableName;
    private final List<String> columns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnList() {
        return columns;
    }

    public void addColumnName(String column) {
        columns.add(column);
    }
}
