/*
 * Keeps one version counter for each pair of operation id and index type in the RMPESIndexVersions
 * table. getVersionId reads the counter and, when no row exists, calls updateIndexVersionId to
 * insert one at 0. Otherwise updateIndexVersionId raises the stored value by one and saves it.
 * deleteOperationId removes an operation's rows for every index type, so its next read starts
 * again at 0. Each method catches and logs its own exceptions instead of throwing.
 */
package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

public class ESIndexUtil {

    /**
     * Returns the new version after a read-modify-write of the matching row, so a stored 3 is
     * written back as 4 and 4 is returned. With no matching row it inserts one at 0 and returns 0
     * by falling through to the end. On any exception it logs and returns -1, which lets callers
     * tell a failure from a fresh counter.
     */
    public static int updateIndexVersionId(Long operationId, int indexType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESIndexVersions"));
            query.addSelectColumn(Column.getColumn("RMPESIndexVersions", "*"));
            Criteria crit = new Criteria(Column.getColumn("RMPESIndexVersions", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPESIndexVersions", "INDEX_TYPE"), indexType, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPESIndexVersions");
                int versionId = (int) row.get("VERSION_ID");
                versionId++;
                row.set("VERSION_ID", versionId);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
                return versionId;
            } else {
                dObj = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row("RMPESIndexVersions");
                row.set("OPERATION_ID", operationId);
                row.set("INDEX_TYPE", indexType);
                row.set("VERSION_ID", 0);
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in ESClusterUtil.updateIndexVersionId: " + LogWriter.getStackTrace(ex));
            return -1;
        }
        return 0;
    }

    /**
     * Reads without incrementing. A missing row is created at 0 and 0 is returned. An exception is
     * logged and also yields 0, the same value as a fresh counter.
     */
    public static int getVersionId(Long operationId, int indexType) {
        int versionId = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESIndexVersions"));
            query.addSelectColumn(Column.getColumn("RMPESIndexVersions", "*"));
            Criteria crit = new Criteria(Column.getColumn("RMPESIndexVersions", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPESIndexVersions", "INDEX_TYPE"), indexType, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPESIndexVersions");
                versionId = (int) row.get("VERSION_ID");
            } else {
                // no entry yet: create one starting at version 0
                updateIndexVersionId(operationId, indexType);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in ESClusterUtil.getLatestVersionId for operationId=" + operationId + " ex: " + LogWriter.getStackTrace(ex));
        }
        return versionId;
    }
    
    /**
     * Deletes by operation id alone, which clears the counters of every index type that operation
     * has.
     */
    public static void deleteOperationId(Long operationId) {
        try {
            DeleteQuery query = new DeleteQueryImpl("RMPESIndexVersions");
            query.setCriteria(new Criteria(Column.getColumn("RMPESIndexVersions", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
            DataAccess.delete(query);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in ESClusterUtil.deleteOperationId for operationId=" + operationId + " ex: " + LogWriter.getStackTrace(ex));
        }
    }

}
