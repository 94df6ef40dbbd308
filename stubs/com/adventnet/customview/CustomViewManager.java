/* Stand-in for the maker's custom view framework class com.adventnet.customview.CustomViewManager (the "TableViewManager" bean): runs a request's query for one page of rows and counts all the rows it matches. */
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the query's columns and rows into lists; the total is their count, unless the query has a
 * range, when a range-less clone is counted through a derived table.
 */
public class CustomViewManager {
    public ViewData getData(CustomViewRequest request) throws Exception {
        SelectQuery query = request.getSelectQuery();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            List<String> names = new ArrayList<String>();
            List<Object[]> rows = new ArrayList<Object[]>();
            try (DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
                int n = ds.getColumnCount();
                for (int i = 1; i <= n; i++) {
                    names.add(ds.getColumnName(i));
                }
                while (ds.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = ds.getValue(i + 1);
                    }
                    rows.add(row);
                }
            }
            long total = rows.size();
            if (query.getRange() != null) {
                SelectQuery all = (SelectQuery) query.clone();
                all.setRange(null);
                SelectQuery count = new SelectQueryImpl(new DerivedTable("cv_all", all));
                count.addSelectColumn(Column.getColumn("cv_all", "*").count());
                try (DataSet ds = RelationalAPI.getInstance().executeQuery(count, c)) {
                    ds.next();
                    total = ds.getAsLong(1);
                }
            }
            return new ViewData(new CVTableModel(names, rows, total));
        }
    }
}
