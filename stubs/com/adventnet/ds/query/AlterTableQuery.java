/* Stand-in for the maker's query framework interface com.adventnet.ds.query.AlterTableQuery: changes to one table's definition. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

public interface AlterTableQuery {
    String getTableName();

    void renameTable(String newTableName);

    void addColumn(ColumnDefinition column);

    /** The ALTER TABLE statements, in order. */
    List<String> toSQL();
}
