/* Stand-in for the maker's table model class com.adventnet.model.table.CVTableModel: one page of a custom view's rows (column indexes follow the query's select columns; a column the query did not select reads as null) and the count of all rows the view matches. */
package com.adventnet.model.table;

import javax.swing.table.AbstractTableModel;
import java.util.List;

public class CVTableModel extends AbstractTableModel {
    private final List<String> columnNames;
    private final List<Object[]> rows;
    private final long totalRecordsCount;

    public CVTableModel(List<String> columnNames, List<Object[]> rows, long totalRecordsCount) {
        this.columnNames = columnNames;
        this.rows = rows;
        this.totalRecordsCount = totalRecordsCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        Object[] values = rows.get(row);
        return column < values.length ? values[column] : null;
    }

    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
