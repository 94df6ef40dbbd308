/*
 * Serves one page of deleted directory objects for a domain as JSON. processRequest reads the
 * URL-encoded "req" parameter and turns its "filter" into a SearchFilter. It pages through the
 * per-domain table "RMPObjCurrentInfo_<domain>" with the query from getQuery. It loads the
 * domain's backup operations once, so each object can be stamped with the start time of the backup
 * it came from. When asked, it adds a total from getCount. getObjectLocation is a separate lookup
 * of one object's DN by its CURRENTINFO_ID.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDeletedObjectList extends HttpServlet {

   
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            DateTimeUtil.setLoginId(GeneralUtil.getLoginIdFromSession(request.getSession()));
            response.setContentType("application/json;charset=utf-8");
            // The "req" value is URL-encoded JSON. It is decoded as UTF-8 before parsing and must
            // hold a "filter" object, or the outer catch logs the failure and nothing is written.
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject filter = reqParams.getJSONObject("filter");
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(filter);
            SelectQuery query = getQuery(searchFilter, true);
            RelationalAPI.getInstance().getSelectSQL(query);
            DataObject obj = CommonUtil.getPersistence().get(query);
            // The query selects only this per-domain table, so its rows are read back under the
            // same table name.
            Iterator rows1 = obj.getRows("RMPObjCurrentInfo_" + searchFilter.domain);
            // All Backup operations of the domain are fetched in one query, so the loop below
            // matches each object in memory instead of querying once per object.
            SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria operationsDomainID = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), searchFilter.domain, QueryConstants.EQUAL);
            Criteria OperationTypeCrit = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL);
            operationsQuery.setCriteria(operationsDomainID.and(OperationTypeCrit));
            operationsQuery.addSelectColumn(Column.getColumn((String) null, "*"));
            DataObject operationsInfo = CommonUtil.getPersistence().get(operationsQuery);
            JSONArray deletedObjectsList = new JSONArray();
            JSONObject deletedObjectsData = new JSONObject();
            // Fallback operation id for objects whose BACKUP_ID matches no loaded backup
            // operation.
            long initbackupId = BackupUtil.getInitBackupId(searchFilter.domain);
            try {
                while (rows1.hasNext()) {
                    Row row1 = (Row) rows1.next();
                    long objTyp = (long) row1.get("OBJECT_TYPE");
                    // Rows with OBJECT_TYPE 0 are left out of the output.
                    if (objTyp == 0) {
                        continue;
                    }
                    // Positional row consumed by the client, in order: name, canonical location,
                    // object type, CURRENTINFO_ID, UTC backup start time.
                    JSONArray jsonObj = new JSONArray();
                    String objDn = row1.get("OBJECT_DN").toString();
                    String objName = row1.get("OBJECT_NAME").toString();
                    String objLocation = LdapUtil.getCanonicalName(objDn, true);
                    jsonObj.put(objName);
                    jsonObj.put(objLocation);
                    jsonObj.put(row1.get("OBJECT_TYPE"));
                    jsonObj.put(row1.get("CURRENTINFO_ID"));
                    // An object's BACKUP_ID is looked up as an OPERATION_ID. If it is not found,
                    // the initial backup is used. If that is also absent, operationInfo is null
                    // and the next get throws into the inner catch.
                    Row operationInfo = operationsInfo.getRow("RMPOperationInfo", new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), row1.get("BACKUP_ID"), QueryConstants.EQUAL));
                    if (operationInfo == null) {
                        operationInfo = operationsInfo.getRow("RMPOperationInfo", new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), (Object) initbackupId, QueryConstants.EQUAL));
                    }
                    // START_TIME is read as a Timestamp and written as the UTC date string from
                    // DateUtil.
                    jsonObj.put(DateUtil.getUtcDate((Timestamp) operationInfo.get("START_TIME")));
                    deletedObjectsList.put(jsonObj);
                }
                deletedObjectsData.put("data", deletedObjectsList);
                // The count comes from a separate query with no range, so the client gets the
                // total across all pages, not the size of this page.
                if (searchFilter.isCountNeeded) {
                    deletedObjectsData.put("count", getCount(searchFilter, true));
                }
            } catch (Exception e) {
                Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, e);
            }
            response.getWriter().print(deletedObjectsData);
        } catch (Exception ex) {
            Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
    }

    /**
     * Deleted rows are those with SYNC_STATUS AND the IsDeleted mask > 0. Types are chosen by
     * OBJECT_TYPE AND objectMask > 0: with mask 5, type 4 gives 4 and is kept, while type 2 gives
     * 0 and is dropped. The two function columns are typed 4 and -5, the java.sql.Types codes for
     * INTEGER and BIGINT. The SearchFilter helpers then add the rest of the conditions. Rows are
     * sorted by OBJECT_NAME and limited to pageSize rows from startingRowNumber.
     */
    public static SelectQuery getQuery(SearchFilter searchFilter, Boolean isDeletedSearch) {
        String current = "RMPObjCurrentInfo_" + searchFilter.domain;
        Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue});
        isDeleted.setType(4);
        Criteria criteria = new Criteria(isDeleted, 0, QueryConstants.GREATER_THAN);
        Column objType = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask});
        objType.setType(-5);
        criteria = criteria.and(new Criteria(objType, 0, QueryConstants.GREATER_THAN));
        criteria = SearchFilter.getCurrentRestoreFilterQuery(searchFilter, criteria);
        criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, isDeletedSearch);
        SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));
        Range range = new Range(searchFilter.startingRowNumber, searchFilter.pageSize);
        objIdQuery.setRange(range);
        objIdQuery.addSortColumn(new SortColumn(Column.getColumn(current, "OBJECT_NAME"), true));
        objIdQuery.setCriteria(criteria);
        objIdQuery.addSelectColumn(Column.getColumn(current, "*"));
        return objIdQuery;
    }

    /**
     * Returns the OBJECT_DN of the row whose CURRENTINFO_ID equals objGuid, or null when no row
     * matches or the query fails.
     */
    public static String getObjectLocation(int objGuid, Long domainId) {
        try {
            String current = "RMPObjCurrentInfo_" + domainId;
            SelectQuery query = new SelectQueryImpl(Table.getTable(current));
            Criteria criteria = new Criteria(Column.getColumn(current, "CURRENTINFO_ID"), objGuid, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(current, "*"));
            DataObject dataObject = DataAccess.get(query);
            if (dataObject.isEmpty()) {
                return null;
            }

            Row objLocation = dataObject.getFirstRow(current);
            return (String) objLocation.get("OBJECT_DN");
        } catch (Exception e) {
            LogWriter.gpo.severe(String.format("GpoUtil.getGpoDetails() Ex: %s", new Object[]{e + LogWriter.getStackTrace(e)}));
        }
        return null;
    }
    
    /**
     * Builds the same deleted and type-mask conditions as getQuery. It then applies
     * SearchFilter.applyAttributeFilter and the restore search filter with true, without range or
     * sort. It returns the number of distinct OBJECT_GUID values, which is 0 if the query fails.
     */
    private Long getCount(SearchFilter searchFilter, Boolean isDeletedSearch) {
        Long count = 0l;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            String current = "RMPObjCurrentInfo_" + searchFilter.domain;
            Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue});
            isDeleted.setType(4);
            Criteria criteria = new Criteria(isDeleted, 0, QueryConstants.GREATER_THAN);
            Column objType = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask});
            objType.setType(-5);
            criteria = criteria.and(new Criteria(objType, 0, QueryConstants.GREATER_THAN));
            criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);
            criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, true);
            SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));
            objIdQuery.setCriteria(criteria);
            objIdQuery.addSelectColumn(Column.getColumn(current, "OBJECT_GUID").distinct().count());
            dataSet = RelationalAPI.getInstance().executeQuery(objIdQuery, connection);
            RelationalAPI.getInstance().getSelectSQL(objIdQuery).toString();
            // The aggregate yields one row, so the loop leaves that single count in count.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("RecycleBin.Search.doSearch " + e);
        } finally {
            // Runs on success and failure, so the connection taken from RelationalAPI is always
            // given back.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * GET and POST share one handler, so both accept the same "req" parameter.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
