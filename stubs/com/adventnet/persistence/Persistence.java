/* Stand-in for the maker's persistence framework interface com.adventnet.persistence.Persistence (the bean CommonUtil.getPersistence() hands out): the same reads and writes as DataAccess, on an instance. */
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public class Persistence {
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return DataAccess.get(table, criteria);
    }

    public DataObject get(List tables, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tables, criteria);
    }

    public DataObject get(List tables, List optionalTables, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tables, optionalTables, criteria);
    }

    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public void alterTable(AlterTableQuery query) throws DataAccessException {
        DataAccess.alterTable(query);
    }

    public void dropTable(String table) throws DataAccessException {
        DataAccess.dropTable(table);
    }
}
