/* Stand-in for the maker's query framework class com.adventnet.ds.query.AlterTableQueryImpl. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<String> statements = new ArrayList<String>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void renameTable(String newTableName) {
        statements.add("ALTER TABLE " + tableName + " RENAME TO " + newTableName);
    }

    public void addColumn(ColumnDefinition column) {
        statements.add("ALTER TABLE " + tableName + " ADD COLUMN " + column.toSQL());
    }

    public List<String> toSQL() {
        return statements;
    }
}
