/*
 * Reads Azure backup, restore, recycle-bin and rollback records from the database and turns them
 * into JSON for callers. Most methods build a SelectQuery over the AzureOperations table or over
 * the per-tenant tables named by AZURE_OBJ_CURRENT_DATA and AZURE_RELATIONS_CURRENT_DATA. They run
 * it through the persistence layer, the relational API or the custom view manager, then copy
 * selected columns into JSONObject or JSONArray values. The class keeps no state and every method
 * is static. Relation lookups are bounded below by a full-backup id, which getFullBackupId and
 * getLatestFullBackupId find as the highest completed full backup. Several methods log and swallow
 * exceptions and return whatever was built so far, while others declare throws Exception and pass
 * failures to the caller.
 */
package com.calvodex.rmp.azure.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_CURRENT_DATA;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureRestoreUtil {
    /**
     * Looks up the single AzureOperations row matching both the tenant and the operation id and
     * returns its START_TIME formatted by DateTimeUtil. If no row matches, or the query or cast
     * fails, the exception is logged and null is returned, so callers must handle a null date.
     */
    public static String getBackupDate(Long domainId, Long backupId)
    {
        String backupDate=null;
        try {
            SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("AzureOperations"));
            objIdSelectionQuery.addSelectColumn(Column.getColumn("AzureOperations", "*"));
            Criteria criteria=new Criteria(Column.getColumn("AzureOperations","TENANT_ID"),domainId,QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),backupId,QueryConstants.EQUAL));
            objIdSelectionQuery.setCriteria(criteria);
            DataObject dataObject= CommonUtil.getPersistence().get(objIdSelectionQuery);
            // The tenant and operation id together are expected to select at most one row, so only
            // the first row is read.
            Row row=dataObject.getFirstRow("AzureOperations");
            backupDate=DateTimeUtil.formatDate((Timestamp) row.get("START_TIME"));
        }
        catch (Exception ex)
        {
            LogWriter.azure.severe("AzureRestoreUtil.getBackupDate() "+LogWriter.getStackTrace(ex));
        }
        return backupDate;
    }
    /**
     * Lists the backup operations of one account, newest OPERATION_ID first, for display. params
     * must carry ACCOUNT_ID. It may carry LABEL together with START_TIME and END_TIME to narrow
     * the list to a time window. Any failure, including a missing key or an unparsable time, is
     * logged, and the result then lacks BACKUP_OPERATIONS. Each entry copies the operation columns
     * and formats START_TIME and DURATION.
     */
    public static JSONObject getBackupList(JSONObject params){
        JSONObject result=new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
            SortColumn sortclmn = new SortColumn("AzureOperations", "OPERATION_ID", false);
            query.addSortColumn(sortclmn);

            // Only full, incremental and initial backups qualify. The three type checks are OR-ed
            // here and then AND-ed as one group with the later filters.
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL);
            criteria=criteria.or(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(),QueryConstants.EQUAL));
            criteria=criteria.or(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),QueryConstants.EQUAL));


            // Backups deleted by retention, still running or failed are excluded, so only finished
            // usable backups can be listed.
            Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL);
            criteria1=criteria1.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(),QueryConstants.NOT_EQUAL));
            criteria1=criteria1.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.FAILED.ordinal(),QueryConstants.NOT_EQUAL));

            criteria=criteria.and(criteria1);

            // Operations that captured no objects are dropped, because there would be nothing to
            // restore from them.
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OBJECT_COUNT"),0,QueryConstants.GREATER_THAN));

            Criteria accIdCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
            criteria = criteria.and(accIdCriteria);

            // The inner join keeps only operations that have a matching AzureFullbackupInfo row,
            // so a backup with no such row never appears.
            Join join = new Join("AzureOperations", "AzureFullbackupInfo",
                    new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            query.addJoin(join);


            // Excludes backups whose full-backup status is archived, read-only or both, so only
            // live backups are offered.
            Criteria isLiveCriteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived.getId(), QueryConstants.NOT_EQUAL);
            isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.ReadOnly.getId(), QueryConstants.NOT_EQUAL));
            isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL));


            criteria = criteria.and(isLiveCriteria);



            // Time filtering applies only when LABEL is present. Without LABEL, START_TIME and
            // END_TIME are ignored even if they are supplied.
            if (params.has("LABEL")) {
                // A named label other than "Custom Range" or empty is turned into a concrete range
                // by DateUtil. The result overwrites START_TIME and END_TIME in the caller's
                // params object, so the caller sees the changed values afterwards.
                if (!params.getString("LABEL").equals("Custom Range") && !params.getString("LABEL").equals("")) {
                    String filterLabel = params.getString("LABEL");
                    JSONObject actualDate = DateUtil.getDateWithLabel(filterLabel);
                    LogWriter.azure.info("parent start:"+filterLabel+" "+actualDate.getString("START_TIME"));
                    LogWriter.azure.info("parent end:"+filterLabel+" "+actualDate.getString("END_TIME"));
                    params.put("START_TIME", actualDate.getString("START_TIME"));
                    params.put("END_TIME", actualDate.getString("END_TIME"));
                }
                // Both bounds must be non-empty to filter. If either key is missing, getString
                // throws and the whole list fails to the outer catch.
                if ((!params.getString("START_TIME").equals("")) && (!params.getString("END_TIME").equals(""))) {

                    // Both bounds are parsed in the "yyyy-MM-dd HH:mm" pattern in the JVM default
                    // time zone. Seconds are not accepted, and a different format raises a
                    // ParseException that ends the method.
                    Timestamp startTime = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("START_TIME")).getTime());

                    Timestamp endTime = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("END_TIME")).getTime());


                    // an end time at midnight covers the whole day
                    if (endTime.getHours() == 0) {
                        endTime.setTime(endTime.getTime() + TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1));
                    }
                    // Both bounds compare against the operation START_TIME and are inclusive.
                    Criteria childStartTimeCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), startTime, QueryConstants.GREATER_EQUAL);
                    Criteria childEndTimeCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), endTime, QueryConstants.LESS_EQUAL);



                        criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);

                }
            }

            query.setCriteria(criteria);

            DataObject obj =CommonUtil.getPersistence().get(query);
            Iterator itr=obj.getRows("AzureOperations");
            Row customAttrRow;
            JSONArray jsonArray=new JSONArray();

            // Each row's TENANT_ID, OPERATION_ID, OBJECT_COUNT, OPERATION_TYPE and STATUS are cast
            // directly to Long or Integer. A column holding another type would raise
            // ClassCastException and abort the whole list.
            while(itr.hasNext()){
                customAttrRow=(Row)itr.next();
                JSONObject accountInfo=new JSONObject();
                Long tenantId=((Long)customAttrRow.get("TENANT_ID")).longValue();
                accountInfo.put("TENANT_ID",tenantId);

                accountInfo.put("OPERATION_ID",((Long)customAttrRow.get("OPERATION_ID")).longValue());
                accountInfo.put("OPERATION_TYPE",((Integer)customAttrRow.get("OPERATION_TYPE")).intValue());

                accountInfo.put("OBJECT_COUNT",((Long)customAttrRow.get("OBJECT_COUNT")).longValue());
                accountInfo.put("START_TIME", DateTimeUtil.formatDate((Timestamp) customAttrRow.get("START_TIME")));
                // A zero DURATION is shown as 1 before formatting, so a backup that took no
                // measurable time still shows a non-zero duration.
                accountInfo.put("DURATION",GeneralUtil.formatTimeUnit((Long)customAttrRow.get("DURATION")==0?1:(Long)customAttrRow.get("DURATION")));
                accountInfo.put("STATUS",((Integer)customAttrRow.get("STATUS")).intValue());
                accountInfo.put("STATUS_MSG",customAttrRow.get("STATUS_MSG"));
                accountInfo.put("INITIATOR", customAttrRow.get("INITIATOR"));
                jsonArray.put(accountInfo);
            }
            result.put("BACKUP_OPERATIONS",jsonArray);
        }
        catch (Exception ex){
            LogWriter.azure.severe("AzureRestoreUtil.getBackupList() "+LogWriter.getStackTrace(ex));
        }
        return result;
    }
    /**
     * Finds one backup operation relative to a given one, or a starting one, for a tenant. params
     * must hold initial, backupOperationId and TENANT_ID, and operation when initial is false. The
     * result has NO_VALUE true when nothing matches. Otherwise it has NO_VALUE false plus the id,
     * formatted start time and object count of the single operation found.
     */
    public static JSONObject getLatestBackupOperation(JSONObject params) {
        JSONObject retVal = new JSONObject();

        try {
            boolean sort = false;
            SelectQuery  query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "START_TIME"));
            // The column order matters: the DataSet is read by position, so index 1 is
            // OPERATION_ID, 2 is START_TIME and 3 is OBJECT_COUNT.
            query.addSelectColumn(Column.getColumn("AzureOperations", "OBJECT_COUNT"));


            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL);
            criteria=criteria.or(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(),QueryConstants.EQUAL));
            criteria=criteria.or(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),QueryConstants.EQUAL));

            // Unlike getBackupList, failed backups are not excluded here. Only retention-deleted
            // and running ones are.
            Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL);
            criteria1=criteria1.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(),QueryConstants.NOT_EQUAL));
            criteria=criteria.and(criteria1);
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OBJECT_COUNT"),0,QueryConstants.GREATER_THAN));


            // On the initial call a backupOperationId of -1 means no id filter. With sort left
            // false the first row is then the highest matching OPERATION_ID. Any other id pins the
            // result to exactly that operation.
            if (params.getBoolean("initial")) {
                if (params.getLong("backupOperationId") != -1) {
                    criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), params.getLong("backupOperationId"), QueryConstants.EQUAL));
                }
            } else {
                // operation 0 looks for ids below the given one and any other value for ids above
                // it. The sort direction follows the same choice, so the first row read is the
                // neighbour closest to backupOperationId. For example, with ids 5, 8 and 12 and a
                // current id of 8, operation 0 yields 5 and operation 1 yields 12.
                sort = params.getInt("operation") != 0 ? true : false;
                criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), params.getLong("backupOperationId"), params.getInt("operation") == 0 ? QueryConstants.LESS_THAN : QueryConstants.GREATER_THAN));

            }
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), params.getLong("TENANT_ID"), QueryConstants.EQUAL));
            query.setCriteria(criteria);

            SortColumn sortclmn = new SortColumn("AzureOperations", "OPERATION_ID", sort);
            query.addSortColumn(sortclmn);

            // A raw connection is used so that only the first result row is fetched. The finally
            // block always closes the DataSet and connection, even when executeQuery fails.
            Connection connection = null;
            DataSet dataSet = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
                if (dataSet.next()) {
                    retVal.put("NO_VALUE", false);
                    retVal.put("BACKUP_OPERATION_ID", dataSet.getAsLong(1));
                    retVal.put("BACKUP_TIME", DateTimeUtil.formatDate(dataSet.getAsTimestamp(2)));
                    retVal.put("BACKUP_OBJECT_COUNT", dataSet.getAsLong(3));

                } else {
                    retVal.put("NO_VALUE", true);
                }
            }
            catch (Exception ex)
            {
                LogWriter.azure.severe("AzureRestoreUtil.getLatestBackupOperation "+LogWriter.getStackTrace(ex));
            }
            finally
            {
                DBUtil.closeDataSetAndConnection(dataSet,connection);
            }
        }
        catch (JSONException ex)
        {
            LogWriter.azure.severe("AzureRestoreUtil.getLatestBackupOperation "+LogWriter.getStackTrace(ex));
        }
        return retVal;
    }
    /**
     * Returns the current related objects of one object for a given relation attribute. It looks
     * only at relation rows from the latest full backup onward. Each related object appears once,
     * under the name and type from its newest row. Failures are logged and leave the result
     * without CURRENT_DATA.
     */
    public static JSONObject getCurrentRelationData(Long tenantId,Long objectId,AzureAttribute azureAttribute){
        JSONObject retVal=new JSONObject();
        try {


            String tableName=AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId);

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            String filterColumn, nameColumn,idColumn;
            // Rows older than the latest completed full backup are excluded, so the list reflects
            // the current backup chain. If no full backup is found, the helper returns 0 and every
            // row qualifies.
            Long fullBackupId= getLatestFullBackupId(tenantId);
            // For a forward attribute, the given object sits in the FORWARD columns and the
            // answers come from the BACKWARD columns. A backward attribute swaps the two.
            if (azureAttribute.isForwardRelational())
            {
                filterColumn="FORWARD_OBJECT_ID";
                nameColumn="BACKWARD_OBJECT_NAME";
                idColumn="BACKWARD_OBJECT_ID";

            }
            else
            {
                filterColumn="BACKWARD_OBJECT_ID";
                nameColumn="FORWARD_OBJECT_NAME";
                idColumn="FORWARD_OBJECT_ID";
            }
            Criteria criteria = new Criteria(Column.getColumn(tableName,"BACKUP_ID"),fullBackupId,QueryConstants.GREATER_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName,filterColumn),objectId,QueryConstants.EQUAL));
            // The relation type id is taken from the forward relation for this attribute in both
            // directions, so one row type serves the forward and backward views.
            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RELATION_TYPE"), AzureConstants.ForwardRelation.parse(azureAttribute).getId(),QueryConstants.EQUAL));
            query.setCriteria(criteria);
            // Rows are sorted by BACKUP_ID descending, so the set below keeps the newest row for
            // each related id and later duplicates are skipped.
            query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",false));
            query.setRange(new Range(1,-1));

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows(tableName);
            JSONArray jsonArray=new JSONArray();
            Set<Long> set=new HashSet<>();
            while (iterator.hasNext())
            {
                Row row=(Row) iterator.next();

                // Calling toString on the name assumes the column is never null. A null name would
                // throw and abort the whole lookup.
                String nameVal=row.get(nameColumn).toString();
                Long idVal=Long.valueOf(row.get((idColumn)).toString());

                if(!set.contains(idVal))
                {
                    set.add(idVal);
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("OBJECT_NAME",nameVal);
                    int relationType=Integer.parseInt(row.get("RELATION_TYPE").toString());
                    int objectType;
                    // In the forward view the reported type is the object type on the backward
                    // side of the relation. If that relation has no backward counterpart,
                    // SUBSCRIBED_SKU is used. The backward view uses the forward relation's own
                    // object type.
                    if(azureAttribute.isForwardRelational())
                    {
                        AzureConstants.BackwardRelation backwardRelation=AzureConstants.ForwardRelation.parse(relationType).getBackwardRelation();
                        objectType = backwardRelation!=null?backwardRelation.getAzureObjectType().ordinal():AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal();
                    }
                    else
                    {
                        objectType=AzureConstants.ForwardRelation.parse(relationType).getAzureObjectType().ordinal();
                    }
                    jsonObject.put("OBJECT_TYPE",objectType);
                    jsonArray.put(jsonObject);
                }
            }
            retVal.put("CURRENT_DATA",jsonArray);

        }
        catch (Exception ex)
        {
            LogWriter.azure.severe("AzureRestoreUtil.getCurrentRelationData() "+LogWriter.getStackTrace(ex));
        }
        return retVal;
    }
    /**
     * Returns one page of 100 deleted objects for a tenant, newest BACKUP_ID first, with the start
     * time of the backup that recorded each deletion and a count of days left. If the tenant's
     * table does not exist, OBJECTS is an empty array. TOTAL_ITEMS_COUNT is added only when
     * IS_COUNT_NEEDED is true. Errors are thrown to the caller.
     */
    public static JSONObject getDeletedObjectsData(JSONObject parms) throws Exception{

        JSONObject result=new JSONObject();
        Long tenantId = parms.getLong("TENANT");
        JSONArray jsonArray=new JSONArray();

        String tableName=AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        if(DBUtil.isTableExists(tableName))
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // The join matches each deletion row to the AzureOperations row of its backup, so that
            // backup's START_TIME can be shown as BACKUP_VERSION.
            Criteria cri=new Criteria(Column.getColumn(tableName,"BACKUP_ID"),Column.getColumn("AzureOperations","OPERATION_ID"),QueryConstants.EQUAL);
            Join join=new Join(tableName,"AzureOperations",cri,Join.INNER_JOIN);
            query.addJoin(join);
            // The order of these select columns defines the model column indexes 0 to 7 read in
            // the loop below. Adding or reordering a column here means updating every getValueAt
            // index.
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_NAME"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName,"BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations","START_TIME"));
            query.addSelectColumn(Column.getColumn(tableName,"CHANGE_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName,"DELETED_TIME"));

            Criteria deletedCriteria=new Criteria(Column.getColumn(tableName,"CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(),QueryConstants.EQUAL);
            // SUBSCRIBED_SKU objects are left out of the recycle-bin view.
            deletedCriteria=deletedCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_TYPE"), new int[]{AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()}, QueryConstants.NOT_IN));

            query.setCriteria(deletedCriteria);
            query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",false));
            // PAGE is zero-based and each page holds 100 rows starting at row PAGE*100+1. For
            // example, PAGE 2 covers rows 201 to 300.
            query.setRange(new Range(parms.getInt("PAGE")*100+1,100));

            CustomViewRequest cvRequest = new CustomViewRequest(query);

            // The query runs through the TableViewManager custom view, which returns a table model
            // rather than a DataObject, so cells are read by row and column index.
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");

            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("OBJECT_ID", model.getValueAt(i, 0));
                jsonObject.put("OBJECT_GUID", model.getValueAt(i, 1));
                jsonObject.put("OBJECT_NAME", model.getValueAt(i, 2));
                int objectType = (int) model.getValueAt(i, 3);
                // Hybrid and guest users are reported as plain USER so that the client treats
                // every user kind the same.
                if(AzureConstants.AzureObjectType.isHybridOrGuestUser(objectType)) {
                    objectType = AzureConstants.AzureObjectType.USER.ordinal();
                }
                jsonObject.put("OBJECT_TYPE", objectType);
                jsonObject.put("BACKUP_ID", model.getValueAt(i, 4));
                jsonObject.put("BACKUP_VERSION", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 5)));
                jsonObject.put("CHANGE_TYPE", model.getValueAt(i,6));
                // A cell of "-" means no deletion time was recorded, and DELETED_TIME is then
                // shown as "-".
                if(!model.getValueAt(i, 7).equals("-")) {
                    // The current UTC time and the stored deletion time are parsed in different
                    // patterns. The deletion time must be in the ISO-like form with a T and
                    // seconds, or the parse fails and the whole page is lost.
                    long currentTime = DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", DateTimeUtil.getCurrentTimeUTC()).getTime();
                    long deletedTime = DateTimeUtil.parseDate("yyyy-MM-dd'T'HH:mm:ss", model.getValueAt(i, 7).toString()).getTime();
                    // The gap is taken as an absolute value, then truncated to whole days and
                    // subtracted from 30. For example, a deletion 12 days and 5 hours ago gives 12
                    // days and shows "18 days". A deletion 31 days ago gives -1, which is shown as
                    // "-".
                    long res = deletedTime - currentTime;
                    if (res < 0) {
                        res *= -1;
                    }
                    // days remaining out of 30 since deletion
                    int daysLeft = (int) (res / (24 * 60 * 60 * 1000));
                    daysLeft = 30 - daysLeft;
                    if (daysLeft < 0) {
                        jsonObject.put("DELETED_TIME", "-");
                    } else {
                        jsonObject.put("DELETED_TIME", Integer.toString(daysLeft) + " days");
                    }
                }
                else
                {
                    jsonObject.put("DELETED_TIME", "-");
                }
                jsonArray.put(jsonObject);
            }
            if(parms.getBoolean("IS_COUNT_NEEDED")){
                // The total is counted with the same CHANGE_TYPE and OBJECT_TYPE filters but
                // without the join, over the whole table rather than one page.
                int totalItemsCount = getTotalDeletedObjectsCount(tableName);
                result.put("TOTAL_ITEMS_COUNT",totalItemsCount);
            }
        }
        result.put("OBJECTS",jsonArray);
        return result;
    }
    /**
     * Counts the deleted, non-SUBSCRIBED_SKU rows of the named table by loading them through
     * DataAccess and taking the row count. The sort column does not change the count.
     */
    public static int getTotalDeletedObjectsCount(String tableName) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));
        Criteria deletedCriteria=new Criteria(Column.getColumn(tableName,"CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(),QueryConstants.EQUAL);
        deletedCriteria=deletedCriteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_TYPE"), new int[]{AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()}, QueryConstants.NOT_IN));

        query.setCriteria(deletedCriteria);
        query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",false));
        query.setRange(new Range(1,-1));

        DataObject dObj = DataAccess.get(query);
        return dObj.size(tableName);
    }
    /**
     * Summarises per-type tracked counts for a tenant from AzureObjectWiseCounts and returns the
     * JSON as a string. USER_OBJECT_DETAILS holds user totals. OTHER_OBJECT_DETAILS lists the
     * other types plus one combined policy entry. Two totals and the licence flag are included. On
     * failure the string holds only the keys set before the error.
     */
    public static String getTotalObjectDetails(Long domainId){
        JSONObject result=new JSONObject();
        try {

            SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("AzureObjectWiseCounts"));
            objIdSelectionQuery.addSelectColumn(Column.getColumn("AzureObjectWiseCounts", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureObjectWiseCounts", "TENANT_ID"), domainId, QueryConstants.EQUAL);
            objIdSelectionQuery.setCriteria(criteria);
            objIdSelectionQuery.addSortColumn(new SortColumn("AzureObjectWiseCounts", "OBJECT_TYPE", true));
            DataObject dataObject = CommonUtil.getPersistence().get(objIdSelectionQuery);
            Iterator iterator = dataObject.getRows("AzureObjectWiseCounts");


            // User counts default to 0, so the keys exist even when no USER row is present.
            JSONObject userObject = new JSONObject();
            userObject.put("TOTAL_USERS", 0L);
            userObject.put("ACTIVE_USERS", 0L);


            JSONArray otherObjects = new JSONArray();

            JSONObject policyObject = new JSONObject();

            Long totalObjectsCount = 0L, policyObjectsCount = 0L;

            // When the tenant has count rows, they are classified one by one. When it has none, a
            // zero-filled list of the same shape is produced in the else branch below.
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // A USER row adds to the grand total and sets the user counts. Policy types
                    // are summed separately and are not added to totalObjectsCount.
                    // SUBSCRIBED_SKU, HYBRID_USER, GUEST_USER and OTHER are skipped. Every
                    // remaining type adds to the total and gets its own entry.
                    if (((int) row.get("OBJECT_TYPE")) == AzureConstants.AzureObjectType.USER.ordinal()) {
                        totalObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                        userObject.put("TOTAL_USERS", row.get("TRACKED_COUNT"));
                        userObject.put("ACTIVE_USERS", row.get("ENABLED_COUNT"));
                    } else if (AzureConstants.AzureObjectType.isPolicy((int) row.get("OBJECT_TYPE"))) {
                        policyObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                    } else if ((int) row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()
                            && (int) row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.HYBRID_USER.ordinal()
                            && (int) row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.GUEST_USER.ordinal()
                            && (int) row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.OTHER.ordinal()) {
                        totalObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                        JSONObject otherObject = new JSONObject();
                        otherObject.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
                        otherObject.put("OBJECT_NAME", AzureConstants.AzureObjectType.getName((int) row.get("OBJECT_TYPE")));
                        otherObject.put("TOTAL_OBJECTS", row.get("TRACKED_COUNT"));
                        otherObjects.put(otherObject);
                    }
                }
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                // All policy types are merged into one entry with OBJECT_TYPE 11, and its label
                // comes from the resource bundle.
                policyObject.put("OBJECT_TYPE", 11);
                policyObject.put("OBJECT_NAME", resBundle.getString("rmp.azure.backup_summary.policy"));
                policyObject.put("TOTAL_OBJECTS", policyObjectsCount);
                otherObjects.put(policyObject);

            } else {
                // Type names come from AzureObjectType.getName. The same types skipped in the loop
                // above are left out, so the zero-filled list matches the shape of a populated
                // one.
                for (AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues()) {
                    if (azureObjectType == AzureConstants.AzureObjectType.OTHER || AzureConstants.AzureObjectType.isPolicy(azureObjectType.ordinal()) || azureObjectType == AzureConstants.AzureObjectType.USER || azureObjectType == AzureConstants.AzureObjectType.HYBRID_USER || azureObjectType == AzureConstants.AzureObjectType.GUEST_USER || azureObjectType == AzureConstants.AzureObjectType.SUBSCRIBED_SKU)
                        continue;
                    JSONObject otherObject = new JSONObject();
                    otherObject.put("OBJECT_TYPE", azureObjectType.ordinal());
                    otherObject.put("OBJECT_NAME", AzureConstants.AzureObjectType.getName(azureObjectType.ordinal()));
                    otherObject.put("TOTAL_OBJECTS", 0);
                    otherObjects.put(otherObject);
                }
                policyObject.put("OBJECT_TYPE", 11);
                // In this branch the policy label is the fixed text "Policy" rather than the
                // resource bundle string used in the populated branch.
                policyObject.put("OBJECT_NAME", "Policy");
                policyObject.put("TOTAL_OBJECTS", 0);
                otherObjects.put(policyObject);
            }
            result.put("USER_OBJECT_DETAILS", userObject);
            result.put("OTHER_OBJECT_DETAILS", otherObjects);
            result.put("TOTAL_OBJECTS_COUNT", totalObjectsCount);
            // Users are taken out of the grand total and policies added back. For example, 50
            // users, 10 groups, 5 devices and 3 policies give a total of 65 and an other-objects
            // count of 65 - 50 + 3 = 18.
            result.put("TOTAL_OTHER_OBJECTS_COUNT", totalObjectsCount - Long.parseLong(userObject.get("TOTAL_USERS").toString()) + policyObjectsCount);
            result.put("IS_ENABLED",BackupSettingsUtil.isLicenseAvailable());
        }
        catch(Exception ex){
            LogWriter.azure.severe("AzureRestoreUtil.getTotalObjectDetails() "+LogWriter.getStackTrace(ex));
        }
        return result.toString();
    }
    /**
     * Returns one zero-based page of 100 deleted objects from the tenant's current-data table,
     * newest BACKUP_ID first. It gives the id, type, name and backup id of each, with no join, no
     * table-existence check and no SUBSCRIBED_SKU exclusion. Errors are thrown to the caller.
     */
    public static JSONObject getRecycleBinObjects(Long tenantId, int pageNo) throws Exception{

        JSONObject result=new JSONObject();
        String tableName=AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID"));
        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_NAME"));
        query.addSelectColumn(Column.getColumn(tableName,"BACKUP_ID"));
        // Deleted rows are matched here on the ChangeType ordinal, while getDeletedObjectsData
        // matches on getId(). Both must agree with the stored CHANGE_TYPE values.
        Criteria criteria=new Criteria(Column.getColumn(tableName,"CHANGE_TYPE"),AzureConstants.ChangeType.DELETED.ordinal(),QueryConstants.EQUAL);
        query.setCriteria(criteria);
        SortColumn sortColumn = new SortColumn(tableName,"BACKUP_ID",false);
        query.addSortColumn(sortColumn);
        query.setRange(new Range(pageNo * 100 + 1, 100));
        DataObject dataObject= CommonUtil.getPersistence().get(query);
        Iterator iterator=dataObject.getRows(tableName);
        Row row;
        JSONArray jsonArray=new JSONArray();
        while(iterator.hasNext()){
            row=(Row)iterator.next();
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("OBJECT_ID",row.get("OBJECT_ID"));
            // The OBJECT_TYPE value is cast straight to int. Hybrid and guest users are then
            // folded into USER, as in getDeletedObjectsData.
            int objectType=(int)row.get("OBJECT_TYPE");
            if(AzureConstants.AzureObjectType.isHybridOrGuestUser(objectType)) {
                objectType = AzureConstants.AzureObjectType.USER.ordinal();
            }
            jsonObject.put("OBJECT_TYPE",objectType);
            jsonObject.put("OBJECT_NAME",row.get("OBJECT_NAME"));
            jsonObject.put("BACKUP_ID",row.get("BACKUP_ID"));
            jsonArray.put(jsonObject);
        }
        result.put("OBJECTS",jsonArray);
        return result;
    }
    /**
     * Returns the stored attribute values of one object as captured in one specific backup, plus
     * its GUID, display name and change type ordinal. If no row matches the backup and object ids,
     * the result is an empty JSONObject. The two id lists filter which attributes are returned.
     */
    public static JSONObject getBackedUpObjectData(Long tenantId,Long objectId,Long backupId, List<Integer> includedAttributeIds , List<Integer> excludedAttributeIdsList) throws Exception {
        JSONObject result=new JSONObject();
        String tableName=AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));

        Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), backupId, QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_ID"),objectId,QueryConstants.EQUAL));
        query.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (!dataObject.isEmpty())
        {
            ObjCurrentInfoRecord infoRecord = new ObjCurrentInfoRecord(dataObject.getFirstRow(tableName));
            // The aggregated change data is a JSON object keyed by attribute strings. Only keys
            // without the letter "o" are kept, and each kept key loses its first character to
            // become the attribute id returned.
            JSONObject changeData = infoRecord.getAggregatedChangeData();
            Iterator iterator = changeData.keys();

            JSONObject attributeVsBackupValue = new JSONObject();
            while (iterator.hasNext()) {
                String attributeId = iterator.next().toString();
                if(attributeId.contains("o"))
                {
                    continue;
                }
                // For example, a key whose first character is followed by "12" becomes "12". That
                // string is both the BACKUP_DATA key and, when filtering, the value parsed with
                // Integer.valueOf, so a non-numeric remainder throws NumberFormatException.
                String processedAttrId=attributeId.substring(1);

                // Either filter list may be null. An empty include list means no include
                // restriction. The lists hold Integer values, so the id is compared as an Integer.
                if(includedAttributeIds!=null||excludedAttributeIdsList!=null) {
                    Integer attrIdValue=Integer.valueOf(processedAttrId);
                    // An attribute is skipped when a non-empty include list lacks it, or when the
                    // exclude list has it. When both apply, exclusion wins.
                    if ((includedAttributeIds!=null && includedAttributeIds.size() != 0 && !(includedAttributeIds.contains(attrIdValue))) || (excludedAttributeIdsList!=null && excludedAttributeIdsList.contains(attrIdValue)))
                    {
                        continue;
                    }
                }
                attributeVsBackupValue.put(processedAttrId, changeData.get(attributeId));
            }
            result.put("OBJECT_GUID", infoRecord.getObjectGuid());
            result.put("OBJECT_NAME", infoRecord.getObjectDisplayName());
            result.put("CHANGE_TYPE",infoRecord.getChangeType().ordinal());
            result.put("BACKUP_DATA", attributeVsBackupValue);
        }
        return result;
    }
    /**
     * Collects one page of relation changes for an object between a full backup and a chosen
     * backup, in ascending BACKUP_ID order. They are grouped by parent object id into lists of
     * added and removed child ids. The map is stored in the result as a raw Object under
     * PARENT_VS_CHILDREN_IDS. Errors are thrown to the caller.
     */
    public static JSONObject getRelationsCurrentDataForRestore(Long tenantId,Long backupId,Long fullBackupId,Long objectId,AzureAttribute azureAttribute,int pageNo) throws Exception {
        JSONObject retVal=new JSONObject();
        String tableName=AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        String filterColumn,childObjectIdColumn,parentObjectIdColumn;

        // Only the filter column depends on direction. In both cases the parent is read from
        // FORWARD_OBJECT_ID and the child from BACKWARD_OBJECT_ID, so grouping always follows the
        // forward side of the relation.
        if (azureAttribute.isForwardRelational())
        {
            filterColumn="FORWARD_OBJECT_ID";
            childObjectIdColumn="BACKWARD_OBJECT_ID";
            parentObjectIdColumn="FORWARD_OBJECT_ID";
        }
        else
        {
            filterColumn="BACKWARD_OBJECT_ID";
            childObjectIdColumn="BACKWARD_OBJECT_ID";
            parentObjectIdColumn="FORWARD_OBJECT_ID";
        }
        // Both BACKUP_ID bounds are inclusive. Only changes from fullBackupId up to backupId are
        // read, and in ascending order each change is replayed in the order it was recorded.
        Criteria criteria=new Criteria((Column.getColumn(tableName,"BACKUP_ID")), backupId, QueryConstants.LESS_EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"BACKUP_ID"),fullBackupId,QueryConstants.GREATER_EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,filterColumn),objectId,QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"RELATION_TYPE"),AzureConstants.ForwardRelation.parse(azureAttribute).getId(),QueryConstants.EQUAL));

        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",true));
        // Paging is zero-based at 100 rows per page. A parent whose rows span two pages is split
        // between the results of separate calls.
        query.setRange(new Range(pageNo*100+1,100));
        DataObject obj= CommonUtil.getPersistence().get(query);
        Iterator iterator=obj.getRows(tableName);

        Map<Long,JSONObject> parentVsChildrenIds=new HashMap<>();
        while(iterator.hasNext())
        {
            Row row=(Row)iterator.next();
            Long parentObjectId=Long.parseLong(row.get(parentObjectIdColumn).toString());
            List<Long> addedChildren,removedChildren;

            // The first row seen for a parent creates its two lists. Later rows reuse the same
            // list instances fetched back from the JSONObject, so the adds below update the stored
            // entry directly.
            if(!parentVsChildrenIds.containsKey(parentObjectId))
            {
                addedChildren=new ArrayList<>();
                removedChildren=new ArrayList<>();
                JSONObject childrenIds=new JSONObject();
                childrenIds.put("ADDED_CHILDREN", (Object) addedChildren);
                childrenIds.put("REMOVED_CHILDREN", (Object) removedChildren);
                parentVsChildrenIds.put(parentObjectId,childrenIds);
            }
            else
            {
                JSONObject childrenIds=parentVsChildrenIds.get(parentObjectId);
                addedChildren=(List<Long>)childrenIds.get("ADDED_CHILDREN");
                removedChildren = (List<Long>) childrenIds.get("REMOVED_CHILDREN");
            }

            long childObjectId=Long.parseLong(row.get(childObjectIdColumn).toString());

            // RELATION_CHANGE_TYPE equal to the ADDED ordinal puts the child in ADDED_CHILDREN,
            // and any other value puts it in REMOVED_CHILDREN. Each list skips duplicates, but the
            // same child may appear in both.
            if(Integer.parseInt(row.get("RELATION_CHANGE_TYPE").toString())==AzureConstants.RelationChangeType.ADDED.ordinal())
            {
                if(!addedChildren.contains(childObjectId))
                {
                    addedChildren.add(childObjectId);
                }
            }
            else
            {
                if (!removedChildren.contains(childObjectId))
                {
                    removedChildren.add(childObjectId);
                }
            }
        }
        retVal.put("PARENT_VS_CHILDREN_IDS",(Object) parentVsChildrenIds);
        return retVal;
    }
    /**
     * Counts every deleted row in the tenant's current-data table, using the same ordinal match as
     * getRecycleBinObjects, and without a SUBSCRIBED_SKU exclusion or table-existence check.
     */
    public static int getTotalObjectsCountRecycleBin(Long tenantId) throws Exception{
        String tableName=AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));
        Criteria criteria= new Criteria(Column.getColumn(tableName,"CHANGE_TYPE"),AzureConstants.ChangeType.DELETED.ordinal(),QueryConstants.EQUAL);
        query.setCriteria(criteria);

        query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",true));
        query.setRange(new Range(1,-1));

        DataObject dObj = DataAccess.get(query);
        return  dObj.size(tableName);
    }
    /**
     * Counts the distinct related objects in the same BACKUP_ID window and relation type that
     * getRelationsCurrentDataForRestore reads. It loads all matching rows and adds the id on the
     * opposite side of the filter column to a set, so an object changed in several backups is
     * counted once.
     */
    public static int getTotalRelationsCountForRestore(Long tenantId, Long backupId, Long fullBackupId, Long objectId, AzureAttribute azureAttribute) throws Exception{
        String tableName=AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));

        String filterColumn, resultColumn;
        if (azureAttribute.isForwardRelational()) {
            filterColumn = "FORWARD_OBJECT_ID";
            resultColumn = "BACKWARD_OBJECT_ID";
        } else {
            filterColumn = "BACKWARD_OBJECT_ID";
            resultColumn = "FORWARD_OBJECT_ID";
        }
        Criteria criteria=new Criteria((Column.getColumn(tableName,"BACKUP_ID")), backupId, QueryConstants.LESS_EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"BACKUP_ID"),fullBackupId,QueryConstants.GREATER_EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,filterColumn),objectId,QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"RELATION_TYPE"),AzureConstants.ForwardRelation.parse(azureAttribute).getId(),QueryConstants.EQUAL));

        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",true));
        query.setRange(new Range(1,-1));

        DataObject obj= CommonUtil.getPersistence().get(query);

        Set<Long> set=new HashSet<>();

        Iterator iterator=obj.getRows(tableName);
        while(iterator.hasNext())
        {
            Row row=(Row)iterator.next();
            set.add(Long.parseLong(row.get(resultColumn).toString()));
        }
        return set.size();

    }
    /**
     * Lists rollback operations of a tenant, newest OPERATION_ID first, optionally narrowed by
     * status group. Each entry gives the rollback point, start time, status, object count, id and
     * initiator. Any failure, including a bad OPERATION_DETAILS value, is logged and leaves the
     * result without OPERATIONS.
     */
    public static JSONObject getRollbackOperations(Long tenantId,int filterType) {
        JSONObject retVal=new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn((Column.getColumn("AzureOperations","*")));

            Criteria criteria=new Criteria(Column.getColumn("AzureOperations","TENANT_ID"),tenantId,QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.ROLLBACK.ordinal(),QueryConstants.EQUAL));
            // filterType 1 selects failed or interrupted rollbacks. Type 2 selects running ones,
            // type 3 those whose pre-rollback backup completed, and type 4 completed ones. Type 0,
            // and any value outside 1 to 4, adds no status filter and lists all rollbacks.
            if(filterType!=0)
            {
                if(filterType==1)
                {
                    Criteria criteria1=new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK.ordinal(),QueryConstants.EQUAL);
                    criteria1=criteria1.or(new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal(),QueryConstants.EQUAL));
                    criteria=criteria.and(criteria1);
                }
                else if(filterType==2)
                {
                    Criteria criteria1=new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(),QueryConstants.EQUAL);
                    criteria1=criteria1.or(new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(),QueryConstants.EQUAL));
                    criteria=criteria.and(criteria1);
                }
                else if(filterType==3)
                {
                    Criteria criteria1=new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(),QueryConstants.EQUAL);
                    criteria=criteria.and(criteria1);
                }
                else if(filterType==4)
                {
                    Criteria criteria1=new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(),QueryConstants.EQUAL);
                    criteria=criteria.and(criteria1);
                }
            }
            query.setCriteria(criteria);
            query.setRange(new Range(1,-1));
            query.addSortColumn(new SortColumn(Column.getColumn("AzureOperations","OPERATION_ID"),false));

            DataObject obj= CommonUtil.getPersistence().get(query);
            Iterator iterator=obj.getRows("AzureOperations");

            JSONArray jsonArray=new JSONArray();
            while(iterator.hasNext())
            {
                Row row=(Row)iterator.next();
                JSONObject jsonObject=new JSONObject();
                // OPERATION_DETAILS is parsed as a JSON string. It must contain
                // ROLLBACK_POINT_TIME, since get throws when the key is missing, while FILTER is
                // optional and copied only if present.
                JSONObject operationDetails=new JSONObject(row.get("OPERATION_DETAILS").toString());
                // TO is the rollback point as stored in the details, unformatted. FROM is the
                // operation START_TIME formatted by DateTimeUtil.
                jsonObject.put("TO",operationDetails.get("ROLLBACK_POINT_TIME"));
                jsonObject.put("FROM",DateTimeUtil.formatDate((Timestamp) row.get("START_TIME")));
                if(operationDetails.has("FILTER")) {
                    jsonObject.put("FILTER",operationDetails.get("FILTER"));
                }
                jsonObject.put("STATUS",row.get("STATUS"));
                jsonObject.put("OBJECTS_COUNT",row.get("OBJECT_COUNT"));
                jsonObject.put("OPERATION_ID",row.get("OPERATION_ID"));
                jsonObject.put("INITIATOR", row.get("INITIATOR"));
                jsonArray.put(jsonObject);
            }
            retVal.put("OPERATIONS",jsonArray);

        }
        catch (Exception ex)
        {
            LogWriter.azure.severe("AzureRestoreUtil.getRollbackOperations() "+LogWriter.getStackTrace(ex));
        }
        return retVal;
    }
    /**
     * Counts rollback operations of a tenant that are still in progress, either backing up the
     * current state or running. An operationId of -1 counts all of them, and any other id checks
     * only that operation, giving 0 or 1. On failure the result lacks the count key.
     */
    public static JSONObject getActiveRollbacksCount(Long tenantId,Long operationId){
        JSONObject retVal=new JSONObject();
        try
        {
            SelectQuery query=new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations","*"));

            Criteria criteria=new Criteria(Column.getColumn("AzureOperations","TENANT_ID"),tenantId,QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.ROLLBACK.ordinal(),QueryConstants.EQUAL));
            criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"), new int[]{ AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(), AzureConstants.AzureOperationStatus.RUNNING.ordinal() },QueryConstants.IN));
            if(operationId!=-1)
            {
                criteria=criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),operationId,QueryConstants.EQUAL));
            }

            query.setCriteria(criteria);

            DataObject obj=CommonUtil.getPersistence().get(query);
            int count=obj.size("AzureOperations");
            // A size of -1 from the DataObject is reported as 0, so callers always get a
            // non-negative count.
            retVal.put("count",count==-1?0:count);
        }
        catch (Exception ex)
        {
            LogWriter.azure.severe("AzureRestoreUtil.getActiveRollbacksCount() "+LogWriter.getStackTrace(ex));
        }
        return retVal;
    }
    /**
     * Returns the highest OPERATION_ID among completed full backups of the tenant, optionally
     * limited to ids at or below backupId. It returns 0 when no row is read or when the query
     * fails. The connection and DataSet are always closed in finally.
     */
    private static long getFulBackupIdInternal(Long tenantId,Long backupId) {
        Long fullBackupId = 0L;

        Connection connection = null;
        DataSet dataSet = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            // MAX of OPERATION_ID is used because operation ids increase with each new operation.
            // The greatest qualifying id is therefore the most recent completed full backup before
            // the bound.
            query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID").maximum());

            Criteria domainCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId, QueryConstants.EQUAL);
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL));

            // A null backupId removes the upper bound, which is how getLatestFullBackupId asks for
            // the newest full backup overall.
            if(backupId!=null)
            {
                domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), backupId, QueryConstants.LESS_EQUAL));
            }

            query.setCriteria(domainCriteria);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            if (dataSet.next()) {
                // Returning inside the try still runs the finally block, so the connection is
                // closed on this path too.
                return dataSet.getAsLong(1);
            }
        }
        catch(Exception e){
            LogWriter.azure.severe("Exception in AzureBackupUtil.getFulBackupIdInternal(): "+LogWriter.getStackTrace(e));
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return fullBackupId;
    }
    /**
     * Finds the completed full backup that a given backup builds on. It is the highest one with an
     * id at or below backupId, and the result is 0 if none exists. Since backupId is a primitive,
     * the upper bound is always applied.
     */
    public static long getFullBackupId(long tenantId,long backupId){
        return getFulBackupIdInternal(tenantId,backupId);
    }
     /**
      * Passes a null bound so that the newest completed full backup of the tenant is returned, or
      * 0 if there is none. getCurrentRelationData uses this as the lower BACKUP_ID limit.
      */
     public static Long getLatestFullBackupId(Long tenantId) {
         return getFulBackupIdInternal(tenantId,null);
    }
}
