/*
 * Reads and updates Office 365 mailbox records in RMPO365Mailboxes and the backup tables around
 * them, for listing, paging, counting and licensing. Listing methods build Criteria for the
 * persistence layer. They page with a Range or in memory, and return JSON objects keyed by
 * column-like names such as MAILBOX_ID, DISPLAY_NAME and UPN. Licensing queries join backup
 * objects, backup schedules and scheduled tasks and filter them through
 * getMailboxInactiveCriteria, and validateMailboxSelection checks the result against the
 * subscription count. Unmanaging goes through manageMailboxes, which deletes backup-object and
 * policy links at once and hands search-index and repository cleanup to a background thread.
 * Refresh state is kept in two places: a lock on each account object, and a JSON map stored in the
 * SystemParams row IS_MAILBOXES_REFRESH_SUCCESSFUL.
 */
package com.calvodex.rmp.office365;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A holder of static methods with no fields of its own. All state it reads or writes lives in
 * database rows, in the account objects' locks, or in the SystemParams entry.
 */
public class MailboxManagerServer
{
    /**
     * Returns one page of an account's mailboxes as JSON objects with MAILBOX_ID, DISPLAY_NAME,
     * UPN, IS_DELETED and RECIPIENT_TYPE. mailboxType -1 skips the type filter, and selectAll
     * skips paging. onlyLiveMbxs wins over onlyDeletedMbxs when both are true. Any failure is
     * rethrown as a plain Exception that carries only the message.
     */
    public static JSONArray getMailboxes(Long accountId, int pageNo, int tableLimit, String sortColumn, boolean isAscending, String displayName, String smtp, JSONArray selectedMailboxes, boolean onlyLiveMbxs, int mailboxType, boolean forTargetRestore, boolean onlyDeletedMbxs, boolean selectAll) throws Exception
    {
        JSONArray mailboxes = new JSONArray();
        
        try
        {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
            
            
            // The account filter also takes in the selected-id filter below, while
            // displayNameCriteria takes in the type filters. The final criterion is the AND of
            // both groups plus the SMTP filter.
            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // The display name and SMTP filters are escaped, then matched with CONTAINS,
            // case-insensitively (the false argument).
            Criteria displayNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), QueryConstants.CONTAINS, false);
            Criteria upnCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(smtp), QueryConstants.CONTAINS, false);
            
            // -1 means any mailbox type.
            if(mailboxType != -1) {
                Criteria mbxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), mailboxType, QueryConstants.EQUAL);
                displayNameCriteria = displayNameCriteria.and(mbxTypeCriteria);
            }
            
            // Hides the types in the unshowable set, using the separate target set when a restore
            // target is being picked. The next line ORs this with a MAILBOX_ID test against the
            // ids from getLicensedMailboxesIds, so a row passes this gate when either side holds.
            Criteria unshowableMbxsCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), forTargetRestore ? O365Constants.UNSHOWABLE_TARGET_MAILBOX_TYPES : O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN);
            // getLicensedMailboxesIds runs its own query, so every call to this method costs two
            // database reads.
            unshowableMbxsCrit = unshowableMbxsCrit.or(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(getLicensedMailboxesIds(accountId)), 8));
            displayNameCriteria = displayNameCriteria.and(unshowableMbxsCrit);
            
            // An empty selection means no id restriction, not an empty result.
            if(selectedMailboxes.length() > 0){
                Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectedMailboxes), QueryConstants.IN);
                accountNameCriteria = accountNameCriteria.and(selectedMbxsCriteria);
            }
            // When both flags are false, live and deleted mailboxes are returned together.
            if(onlyLiveMbxs){
                Criteria liveMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL);
                // The filters are nested ANDs, so their grouping does not change which rows match.
                mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria.and(liveMbxCriteria))));
            }else if(onlyDeletedMbxs){
                Criteria deletedMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true, QueryConstants.EQUAL);
                mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria.and(deletedMbxCriteria))));
            }else{
                mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria)));
            }            
            
            // Range starts at 1: page 0 with limit 25 returns rows 1 to 25, and page 2 starts at
            // row 51.
            if(!selectAll) {
                mailboxQuery.setRange(new Range((pageNo * tableLimit) + 1, tableLimit));
            }
            
            // sortColumn is used as passed, as a column name of RMPO365Mailboxes, so it must name
            // a real column there.
            SortColumn sortCol = new SortColumn("RMPO365Mailboxes", sortColumn, isAscending);
            mailboxQuery.addSortColumn(sortCol);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            Iterator iterator = dObj.getRows("RMPO365Mailboxes");
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                JSONObject mailboxInfo = new JSONObject();
                mailboxInfo.put("MAILBOX_ID", row.get("MAILBOX_ID"));
                mailboxInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                mailboxInfo.put("UPN", row.get("PRIMARY_SMTP_ADDRESS"));
                mailboxInfo.put("IS_DELETED", row.get("IS_DELETED"));
                // The cast needs MAILBOX_TYPE to be held as an Integer; a null value throws, and
                // the catch below rethrows it.
                mailboxInfo.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int) row.get("MAILBOX_TYPE")));
                mailboxes.put(mailboxInfo);
            }
            
            return mailboxes;
        }
        catch (Exception ex)
        {
            // Rewrapping keeps only the message, so the original exception's type and stack trace
            // do not reach callers.
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * Runs the condition filter that O365BackupUtil.getFilterCriteria builds from the schedule
     * parameters. It returns the matching ids and display names as two arrays aligned by index.
     */
    public static JSONObject getFilteredMailboxes(JSONObject scheduleParams) 
    {
        JSONObject filteredMailboxesDetails = new JSONObject();
        try{
            JSONArray filteredMailboxesId = new JSONArray();
            JSONArray filteredMailboxesTitle = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(new Column("RMPO365Mailboxes", "*"));
            // The false flag is passed through to getFilterCriteria as is.
            Criteria criteria = O365BackupUtil.getFilterCriteria(scheduleParams,false);
            query.setCriteria(criteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            Iterator iterator = dobj.getRows("RMPO365Mailboxes");
            
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // MAILBOX_ID must be a Long and DISPLAY_NAME non-null; otherwise the loop throws
                // and the method returns an object with neither array.
                filteredMailboxesId.put(((Long) row.get("MAILBOX_ID")).longValue());
                filteredMailboxesTitle.put(row.get("DISPLAY_NAME").toString());
            }
            // Both keys are added only after every row is read, so any exception leaves the
            // returned object empty.
            filteredMailboxesDetails.put("FILTERED_MAILBOXES_ID", filteredMailboxesId);
            filteredMailboxesDetails.put("FILTERED_MAILBOXES_TITLE", filteredMailboxesTitle);
        }
        catch(Exception e){
            LogWriter.office365.severe("Exception while filtering Mailboxes using ConditionFilter "+e);
        }
        return filteredMailboxesDetails;
    }

    
    /**
     * Lists the mailboxes linked to an exchange policy, sorted by display name and paged in
     * memory. It returns MAILBOXES for the requested page and COUNT for all matches.
     */
    public static JSONObject getAssociatedMailboxes(JSONObject params)
    {
        JSONObject associatedItemsDetails = new JSONObject();
        try { 
            
            JSONArray associatedItems = new JSONArray();
            long policyId = params.getLong("policyId");
            int pageNo = params.getInt("pageNo");
            int tableLimit = params.getInt("tableLimit");
            long moduleId = params.getLong("moduleId");
            
            // Only module 1 is served; any other module returns an empty object with neither key.
            if(moduleId != 1) return associatedItemsDetails;
                
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPExchangePolicyVsMailbox"));
            Criteria criteria = new Criteria(new Column("RMPExchangePolicyVsMailbox","POLICY_ID"), policyId,QueryConstants.EQUAL);
            query.addSelectColumn(new Column("RMPExchangePolicyVsMailbox","*"));
            query.setCriteria(criteria);
            DataObject exchangeVsMailboxDobj = CommonUtil.getPersistence().get(query);
            Iterator exchangeVsMailboxRows = exchangeVsMailboxDobj.getRows("RMPExchangePolicyVsMailbox");
            List<Long> associatedMailboxesId = new ArrayList<Long>();
            while(exchangeVsMailboxRows.hasNext())
            {
                Row row = (Row) exchangeVsMailboxRows.next();
                // Ids are collected first so that the second query can fetch all the mailbox rows
                // with a single IN filter.
                long mailboxId = (long) row.get("MAILBOX_ID");
                associatedMailboxesId.add(mailboxId);
            }
            Criteria associatedCriteria = new Criteria(new Column("RMPO365Mailboxes","MAILBOX_ID"), associatedMailboxesId.toArray(),QueryConstants.IN);
            // The url filter on PRIMARY_SMTP_ADDRESS sits inside the title check, so it is applied
            // only when a title is also given.
            if(params.has("title")){
                associatedCriteria = associatedCriteria.and(new Criteria(new Column("RMPO365Mailboxes","DISPLAY_NAME"), params.getString("title"),QueryConstants.CONTAINS,false));
                if(params.has("url"))
                    associatedCriteria = associatedCriteria.and(new Criteria(new Column("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"), params.getString("url"),QueryConstants.CONTAINS,false));
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            selectQuery.addSelectColumn(new Column("RMPO365Mailboxes", "*"));
            selectQuery.setCriteria(associatedCriteria);
            selectQuery.addSortColumn(new SortColumn("RMPO365Mailboxes","DISPLAY_NAME",true));
            DataObject sites = CommonUtil.getPersistence().get(selectQuery);
            Iterator sitesRow = sites.getRows("RMPO365Mailboxes");
            // Paging happens during the loop instead of through a Range, because the loop must
            // still walk every row to compute COUNT. With pageNo 2 and tableLimit 10, the rows at
            // zero-based positions 20 to 29 are kept.
            int pageStart = pageNo * tableLimit;
            int pageEnd = (pageNo+1) * tableLimit;
            int count = 0;
            while(sitesRow.hasNext())
            {
                Row row = (Row) sitesRow.next();               
                if((count >= pageStart) && (count < pageEnd)){
                    JSONObject siteObject = new JSONObject();    
                    siteObject.put("MAILBOX_ID", row.get("MAILBOX_ID"));
                    siteObject.put("DISPLAY_NAME",row.get("DISPLAY_NAME").toString());
                    siteObject.put("UPN", row.get("PRIMARY_SMTP_ADDRESS").toString());
                    siteObject.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int) row.get("MAILBOX_TYPE")));
                    associatedItems.put(siteObject);
                }
                count++;
                
            }
            associatedItemsDetails.put("MAILBOXES", associatedItems);
            // count ends as the number of all matching rows, not the size of the page.
            associatedItemsDetails.put("COUNT",count);
        }
        catch(Exception e){
            // If the query fails, the returned object may lack both keys.
            LogWriter.office365.severe("Exception Occurred While Getting Associated Mailboxes: "+e);
        }
        return associatedItemsDetails;
    }

    /**
     * Pages the members of a group mailbox by joining RMPO365Mailboxes to RMPO365GroupLinks and
     * keeping only link rows of type MEMBER. It returns MEMBERS for the page and COUNT for all
     * members.
     */
    public static JSONObject getGroupMembers(JSONObject params) {
        
        JSONObject groupMembersDetails = new JSONObject();
        
        // Defaults are set first, so a failure still returns an empty MEMBERS array and COUNT 0.
        groupMembersDetails.put("MEMBERS", new JSONArray());
        groupMembersDetails.put("COUNT", 0);
        
        try{
        
            JSONArray membersArray = new JSONArray();
        
            long mailboxId = params.getLong("mailboxId");
            // Missing paging keys default to page 0 with 25 rows per page.
            int pageNo = params.has("pageNo") ? params.getInt("pageNo") : 0;
            int limit = params.has("tableLimit") ? params.getInt("tableLimit") : 25;
        
            Criteria mailboxCriteria = new Criteria(new Column("RMPO365GroupLinks", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365GroupLinks", "LINK_TYPE"), O365Constants.GroupLinkType.MEMBER.getIdentifier(), QueryConstants.EQUAL));
                        
            // As in getAssociatedMailboxes, member_address is applied only when member_name is
            // present.
            if (params.has("member_name")) {
                mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes", "DISPLAY_NAME"), params.getString("member_name"), QueryConstants.CONTAINS, false));
                
                if(params.has("member_address"))
                    mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), params.getString("member_address"), QueryConstants.CONTAINS, false));
                
            }
                        
            // Mailboxes of unshowable types are left out of the member list.
            mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN));
            
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            
            selectQuery.addSelectColumn(new Column("RMPO365Mailboxes","*"));
            selectQuery.addSortColumn(new SortColumn("RMPO365Mailboxes","DISPLAY_NAME",true));
            selectQuery.setCriteria(mailboxCriteria);
            
            // Each mailbox's MAILBOX_ID is matched to a link's LINK_ID. The member is the link
            // target, and the group is the link row's own MAILBOX_ID, filtered above.
            Join join = new Join("RMPO365Mailboxes", "RMPO365GroupLinks", new String[]{"MAILBOX_ID"}, new String[]{"LINK_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            
            // The first pass uses the full range, so the row count of the table view model is the
            // total number of members.
            selectQuery.setRange(DBUtil.FULL_RANGE);
            
            CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
            CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
       
            // The cast expects the table view manager to return a CVTableModel.
            CVTableModel model = (CVTableModel) viewData.getModel();
            int count = model.getRowCount();
            
            // The same query object is then narrowed to one page: page 1 with limit 25 starts at
            // row 26.
            int pageStart = (pageNo*limit)+1;
            selectQuery.setRange(new Range(pageStart, limit));
            
            DataObject memberDetailsDobj = CommonUtil.getPersistence().get(selectQuery);
            
                       
            Iterator membersIterator = memberDetailsDobj.getRows("RMPO365Mailboxes");
        
            while(membersIterator.hasNext()){
                Row memberRow = (Row)membersIterator.next();
            
                JSONObject member = new JSONObject();
            
                member.put("DISPLAY_NAME", memberRow.get("DISPLAY_NAME").toString());
                member.put("UPN", memberRow.get("PRIMARY_SMTP_ADDRESS").toString());
                member.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int) memberRow.get("MAILBOX_TYPE")));
                
                membersArray.put(member);
            
            }
            
            groupMembersDetails.put("MEMBERS", membersArray);
            // COUNT is the total from the first pass, not the size of MEMBERS.
            groupMembersDetails.put("COUNT", count);
        
        }catch(Exception e){
            LogWriter.office365.severe("Exception Occurred While getting Group Members :" +e);
        }
        
        return groupMembersDetails;
    
    }
    
    //get the mailbox count
    public static int getMailboxCount(Long accountId, Criteria criteria, int mailboxType) throws Exception
    {
        // A null criteria counts all mailboxes of the account. Otherwise the caller's criterion is
        // ANDed with the account filter.
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if(criteria != null) {
            criteria = criteria.and(accountIdCriteria);   
        }
        else {
            criteria = accountIdCriteria;
        }
        
        // Same type-or-licensed gate as getMailboxes. Here MAILBOX_TYPE is tested against the
        // unshowable set with comparator code 9, ORed with MAILBOX_ID against the licensed ids
        // with code 8. This adds a query through getLicensedMailboxesIds.
        criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, 9).or(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(getLicensedMailboxesIds(accountId)), 8)));
        // -1 skips the type filter; getLicenseDetails passes the UserMailbox ordinal so that only
        // user mailboxes are counted.
        if(mailboxType != -1) {
            Criteria mbxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), mailboxType, QueryConstants.EQUAL);
            criteria = criteria.and(mbxTypeCriteria);
        }
        
        return getMailboxCount(criteria);
    }
    
    //get the mailbox count for the given criteria
    public static int getMailboxCount(Criteria criteria) throws Exception
    {
        // All matching rows are loaded and counted in memory, so the cost grows with the number of
        // matching mailboxes.
        int count = 0;
        try
        {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
            mailboxQuery.setCriteria(criteria);
            
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            count = dObj.size("RMPO365Mailboxes");
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        }
        // A size of -1 from the DataObject is reported as 0.
        return count == -1 ? 0 : count;
    }
    
    /**
     * Counts distinct mailbox ids that have backup objects, are of a licensing type, are not
     * deleted and pass the activity filter. extraCriteria and exchangeType can narrow the count,
     * and exchangeType -1 means any type. Errors are logged, and the count stays 0 unless a row
     * was already read.
     */
    public static int getLicensedMailboxCount(Criteria extraCriteria, int exchangeType)
    {
        Connection con = null;
        DataSet ds     = null;
        Integer count = 0;
        try
        {
            // A raw connection is used because the query runs through RelationalAPI as a DataSet;
            // the finally block closes both.
            con = RelationalAPI.getInstance().getConnection();
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
            Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
            query.addJoin(join);
            
            // Mailboxes are joined to their account configuration row so that EXCHANGE_TYPE can be
            // filtered.
            Criteria accountJoinCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),0);
            Join accountJoin = new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration", accountJoinCriteria, 2);
            query.addJoin(accountJoin);
            
            // The exchange type condition is ANDed onto extraCriteria, or becomes extraCriteria
            // when none was given.
            if(exchangeType != -1) {
                if(extraCriteria!=null) {
                    extraCriteria = extraCriteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, 0));
                }
                else {
                    extraCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, 0);
                }
            }
            
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
            
            // The schedule and scheduled-task joins bring in SCHEDULED_TASK, whose ADMIN_STATUS
            // column getMailboxInactiveCriteria reads.
            Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),0);
            join = new Join("RMPO365BackupObjects","RMPO365BackupSchedule" , cri, 2);
            query.addJoin(join);
            
            cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"),0);
            join = new Join("RMPO365BackupSchedule","SCHEDULED_TASK" , cri, 1);
            query.addJoin(join);
            
            
            //exclude mailboxes which are inactive in scheduled task with 31 days
            criteria = criteria.and(getMailboxInactiveCriteria());
            
            
            if(extraCriteria != null)
            {
                criteria = criteria.and(extraCriteria);
            }
            query.setCriteria(criteria);
            // Selects a count of distinct MAILBOX_ID, because one mailbox can appear in several
            // backup objects; the result set has a single row.
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct().count());
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            while (ds.next())
            {
                // The count arrives as a Long and is narrowed with intValue; if several rows came
                // back, the last one would win.
                count = ds.getAsLong(1).intValue();
            }
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in getting sites count for tenantId : " + LogWriter.getStackTrace(e));
        }
        finally
        {
            try
            {
                if (ds != null && !ds.isClosed())
                {
                    ds.close();
                }

                if (con != null && !con.isClosed())
                {
                    con.close();
                }
            }
            catch (SQLException ex)
            {
                LogWriter.office365.severe("Exception in closing Dataset and Connection : " + LogWriter.getStackTrace(ex));
            }
        }
        return count;
    }
    
     /**
      * Shorthand for an equality test on one RMPO365Mailboxes column; getLicenseDetails uses it to
      * filter by account.
      */
     private static Criteria getMailboxCriteria(String columnName, Object columnValue) {
        return new Criteria(Column.getColumn("RMPO365Mailboxes", columnName), columnValue, QueryConstants.EQUAL);
    }
    
    /**
     * Returns every non-null column of the mailbox row, keyed by column name. It returns an empty
     * object when the id is not found or the read fails.
     */
    public static JSONObject getMailboxInfoFromId(Long mailboxId)
    {
        JSONObject mailboxInfo = new JSONObject();
        try
        {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            mailboxQuery.setCriteria(mailboxIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            if(!dObj.isEmpty())
            {
                Row mbxRow = dObj.getFirstRow("RMPO365Mailboxes");
                List columnNames = mbxRow.getColumns();
                for(int i=0; i < columnNames.size(); i++) 
                {
                    String columnName = (String) columnNames.get(i);
                    // Null columns are skipped, so callers must treat a missing key as a null
                    // value.
                    if(mbxRow.get(columnName) != null) 
                    {
                        Object colVal = mbxRow.get(columnName);
                        // Any column whose name contains PRIMARY_SMTP_ADDRESS is stored under UPN,
                        // the key the listing methods also use.
                        if(columnName.contains("PRIMARY_SMTP_ADDRESS"))
                            columnName = "UPN";
                        mailboxInfo.put(columnName, colVal);
                    }    
                }
            }
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting mailboxInfoFromId of "+mailboxId+ " : " + LogWriter.getStackTrace(ex));
        }
        return mailboxInfo;
    }
    
    /**
     * Convenience form that takes a JSON array of ids and adds no extra criteria.
     */
    public static HashMap<Long, JSONObject> getMailboxProperties(JSONArray mailboxIds) 
    {
        return getMailboxProperties(JSONArrayUtil.toLongArray(mailboxIds), null);
    }
    
    /**
     * Maps each found mailbox id to a JSON object holding GUID and MAILBOX_TYPE. Ids that match no
     * row, or that fail crit, are absent from the map. On error, the map holds the pages read
     * before the failure.
     */
    public static HashMap<Long, JSONObject> getMailboxProperties(Long [] mailboxIds, Criteria crit) 
    {
        
        HashMap<Long, JSONObject> mailboxIdVsProps = new HashMap<Long, JSONObject>();

        try {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            // Sorting by MAILBOX_ID keeps page boundaries stable across the repeated queries.
            mailboxQuery.addSortColumn(new SortColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"), true));
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds, QueryConstants.IN);
        
            if(crit != null) {
                mailboxIdCriteria = mailboxIdCriteria.and(crit);
            }
        
            mailboxQuery.setCriteria(mailboxIdCriteria);
        
            // Pages of 100 rows are read until startIndex passes the number of ids requested. With
            // 250 ids, the ranges start at 1, 101 and 201; with zero ids, the loop body still runs
            // once.
            int mailboxesCount = mailboxIds.length;
            int startIndex = 1;
        
            do { 
                mailboxQuery.setRange(new Range(startIndex, 100));
                DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);

                if(!dObj.isEmpty()) {

                    Iterator iterator = dObj.getRows("RMPO365Mailboxes");

                    while(iterator.hasNext()) {

                        Row mbxRow = (Row) iterator.next();
                        Long mailboxId = (Long) mbxRow.get("MAILBOX_ID");

                        mailboxIdVsProps.put(mailboxId, new JSONObject().put("GUID", mbxRow.get("GUID")).put("MAILBOX_TYPE", mbxRow.get("MAILBOX_TYPE")));

                    }
                }

                startIndex += 100;

            }while(startIndex <= mailboxesCount);
        
        }catch(Exception ex) {       
            LogWriter.office365.severe("Exception in getting getMailboxGuids " + LogWriter.getStackTrace(ex));
        }
        
        return mailboxIdVsProps;
        
    }
    
    
    /**
     * Same paged lookup as getMailboxProperties, but keyed by GUID. The Properties object maps
     * each GUID value to a JSON object of every column of its row.
     */
    public static Properties getMailboxPropertiesbyGuid(ArrayList guids, Criteria crit) {
        
        Properties mailboxGuidVsProps = new Properties();

        try {
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
            mailboxQuery.addSortColumn(new SortColumn(new Column("RMPO365Mailboxes", "GUID"), true));
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), guids.toArray(), QueryConstants.IN);
        
            if(crit != null) {
                mailboxIdCriteria = mailboxIdCriteria.and(crit);
            }
        
            mailboxQuery.setCriteria(mailboxIdCriteria);
        
            // The loop bound is the number of GUIDs passed, read 100 rows at a time from a query
            // sorted by GUID.
            int mailboxesCount = guids.size();
            int startIndex = 1;
        
            do { 
                mailboxQuery.setRange(new Range(startIndex, 100));
                DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);

                if(!dObj.isEmpty()) {

                    Iterator iterator = dObj.getRows("RMPO365Mailboxes");

                    while(iterator.hasNext()) {

                        Row mbxRow = (Row) iterator.next();
                        List<String> cols = mbxRow.getColumns();

                        JSONObject prop = new JSONObject();

                        for(String col : cols) {
                            prop.put(col, mbxRow.get(col));
                        }

                        // The key is the GUID object as read from the row, with no string
                        // conversion.
                        mailboxGuidVsProps.put(mbxRow.get("GUID"), prop);

                    }
                }

                startIndex += 100;

            }while(startIndex <= mailboxesCount);
        
        }catch(Exception ex) {       
            LogWriter.office365.severe("Exception in getting getMailboxPropertiesbyGuid " + LogWriter.getStackTrace(ex));
        }
        
        return mailboxGuidVsProps;
        
    }
    

    /**
     * Reports the subscription count, licensed mailboxes, remaining licenses and days to expiry.
     * accountId appears only in the log message. The count passes null criteria and -1, so it
     * covers every account, not only this one.
     */
    public static JSONObject getLicenseDetails(Long accountId)
    {
        JSONObject licenseDetails = new JSONObject();
        int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
        try
        {
            int totalLicensedMailboxes = getLicensedMailboxCount(null, -1);

            // A subscription count of -1 is passed through unchanged as the remaining count. With
            // 100 subscriptions and 37 licensed mailboxes, 63 remain; the value goes negative when
            // licensed mailboxes exceed the subscription.
            int remainingLicenseCount = subscriptionCount == -1 ? subscriptionCount : subscriptionCount - totalLicensedMailboxes;
            licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
            licenseDetails.put("TOTAL_LICENSED_MAILBOXES", totalLicensedMailboxes);
            licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
            licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting license details for account id = " + accountId + " :" + LogWriter.getStackTrace(ex));
        }
        return licenseDetails;
    }

    /**
     * Per-tenant form of the license summary. Each tenant object from ONPREM_ACCOUNTS and
     * O365_ACCOUNTS gets TOTAL_MAILBOXES and LICENSED_MAILBOXES, and the licensed counts are
     * summed for the totals.
     */
    public static JSONObject getLicenseDetails(JSONObject allTenants)
    {
        JSONObject licenseDetails = new JSONObject();
        int totalLicensedMailboxes = 0;
        int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
        try
        {
            JSONArray tenantVsLicenseDetails = new JSONArray();
            // Both arrays are required; a missing key throws, and the method returns an empty
            // object.
            JSONArray onpremAccounts = allTenants.getJSONArray("ONPREM_ACCOUNTS");
            JSONArray o365Accounts = allTenants.getJSONArray("O365_ACCOUNTS");
            JSONArray tenants = JSONArrayUtil.merge(onpremAccounts, o365Accounts);
            for(int i=0; i<tenants.length(); i++) 
            {
                JSONObject tenantInfo = tenants.getJSONObject(i);
                Long accountId = tenantInfo.getLong("O365_ACCOUNT_ID");
                // The per-tenant licensed count filters the shared count query by O365_ACCOUNT_ID,
                // and -1 is treated as 0.
                int licensedMailboxes = getLicensedMailboxCount(getMailboxCriteria("O365_ACCOUNT_ID", accountId), -1);
                licensedMailboxes = licensedMailboxes == -1 ? 0 : licensedMailboxes;
                // TOTAL_MAILBOXES counts only the tenant's user mailboxes, through the
                // account-level getMailboxCount.
                tenantInfo.put("TOTAL_MAILBOXES", getMailboxCount(accountId, null, O365Constants.RecipientType.UserMailbox.ordinal()));
                tenantInfo.put("LICENSED_MAILBOXES", licensedMailboxes);
                tenantVsLicenseDetails.put(tenantInfo);
                // Two tenants with 10 and 15 licensed mailboxes give 25 in
                // TOTAL_LICENSED_MAILBOXES.
                totalLicensedMailboxes += licensedMailboxes;
            }   

            // The remaining count follows the same rule as the single-account form: -1 passes
            // through, otherwise it is subscriptions minus the total licensed.
            int remainingLicenseCount = subscriptionCount == -1 ? subscriptionCount : subscriptionCount - totalLicensedMailboxes;
            licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
            licenseDetails.put("TOTAL_LICENSED_MAILBOXES", totalLicensedMailboxes);
            licenseDetails.put("TENANT_VS_LICENSEDETAILS", tenantVsLicenseDetails);
            licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
            licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
            // These flags say whether each kind of account exists at all, not how many there are.
            licenseDetails.put("ONPREM_ACCOUNTS", onpremAccounts.length() > 0);
            licenseDetails.put("O365_ACCOUNTS", o365Accounts.length() > 0);
            
        }
        catch (Exception ex)
        {
            // Keys are added only after the loop, so a failure on any tenant returns an empty
            // object.
            LogWriter.office365.severe("Exception in getting license details : " + LogWriter.getStackTrace(ex));
        }
        return licenseDetails;
    }
    
    /**
     * Builds the name, SMTP, optional selected-id and optional restore-target type filters used
     * when configuring a backup. It adds no account or deleted-state condition; callers add those
     * if they need them.
     */
    public static Criteria getConfigureBackupMbxCriteria(String displayName, String smtp, JSONArray selectedMailboxes, boolean forTargetRestore) {
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), QueryConstants.CONTAINS, false);
        criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(smtp), QueryConstants.CONTAINS, false));
        
        // An empty selection adds no id filter.
        if(selectedMailboxes.length() > 0){
            Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectedMailboxes), QueryConstants.IN);
            criteria = criteria.and(selectedMbxsCriteria);
        }
        
        if(forTargetRestore) {
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_TARGET_MAILBOX_TYPES, QueryConstants.NOT_IN));
        }
        
        return criteria;
    }

    /**
     * Passes licensing-type mailboxes to manageMailboxes with isUpdateByUser false. When a license
     * count is given, it first adds a MAILBOX_ID condition built from the lowest distinct mailbox
     * ids that have backup objects.
     */
    public static void unmanageMailboxesForFreeEdition(int numberOfLicensesForFreeEdition)
    {
        Connection con = null;
        DataSet ds     = null;
        Criteria mailboxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),O365Constants.LICENSING_MAILBOXES.toArray(),9);

        try
        {
            // With 0 licenses, no ids are read and the type filter is used alone.
            if(numberOfLicensesForFreeEdition!=0)
            {
                con = RelationalAPI.getInstance().getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct());
                // Takes the first N distinct MAILBOX_IDs in ascending order; with N = 5, the five
                // lowest backed-up ids are read.
                query.setRange(new Range(1,numberOfLicensesForFreeEdition));
                query.addSortColumn(new SortColumn("RMPO365BackupObjects","MAILBOX_ID",true));

                ds = RelationalAPI.getInstance().executeQuery(query, con);
                ArrayList<Long> mailboxesToBeLicensed = new ArrayList<>();

                while (ds.next()) {
                    mailboxesToBeLicensed.add(ds.getAsLong(1));
                }

                // When no backup objects exist, the id condition is left out and the type filter
                // is used alone.
                if(mailboxesToBeLicensed.size() > 0) {
                    // The ids are added with comparator code 9 on MAILBOX_ID, the same code the
                    // type condition above uses.
                    mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"),mailboxesToBeLicensed.toArray(new Long[0]),9));
                }
            }
            // With isUpdateByUser false, manageMailboxes removes backup-object and policy links,
            // but its background thread does no per-mailbox work.
            manageMailboxes(mailboxCriteria, false);
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in unmanageMailboxesForFreeEdition : "+LogWriter.getStackTrace(e));
        }
        finally
        {
            // Runs on every path, including when the license count was 0 and nothing was opened.
            DBUtil.closeDataSetAndConnection(ds, con);
        }
    }
    
    /**
     * Unlicenses the mailboxes that match criteria. It deletes their backup-object rows and policy
     * links right away, and also their folder rows when isUpdateByUser is true. In that case it
     * then, on a background thread, stops ongoing operations, rewrites their search documents and
     * deletes stored backup data. The method returns before that thread finishes, and exceptions
     * from the synchronous part are rethrown.
     */
    public static void manageMailboxes(Criteria criteria, boolean isUpdateByUser) throws Exception {
        
        try 
        { 
            HashMap<Long, ArrayList<Long>> backupIdsMap = new HashMap<Long, ArrayList<Long>>();
            Date date = new Date();                     
            // Formatted once with the pattern MMM-dd-yyyy and reused in every mailbox's error
            // message and in the failed-delete list.
            String dateString = new SimpleDateFormat("MMM-dd-yyyy").format(date);
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            ArrayList<Long> mailboxIds = new ArrayList<>();
            HashMap<Long, String> mailboxguids = new HashMap<Long, String>();
            ArrayList<Long> failedMailboxes = new ArrayList<>();
            // Ids, GUIDs and configured schedules are all captured before any rows are deleted,
            // and the background thread works only from these snapshots.
            if(!dataObject.isEmpty())
            {
                Iterator rows = dataObject.getRows("RMPO365Mailboxes");
                while (rows.hasNext()) 
                {
                    Row row = (Row) rows.next();
                    long mailboxId = (long) row.get("MAILBOX_ID");
                    // A null GUID throws here and aborts the whole call before anything is
                    // deleted.
                    String mailboxGuid= row.get("GUID").toString();
                    mailboxIds.add(mailboxId);
                    mailboxguids.put(mailboxId, mailboxGuid);
                    
                    // backupIdsMap gives the thread the backups whose stored data must be deleted
                    // for each mailbox.
                    ArrayList<Long> backupIds = O365BackupUtil.getMailboxConfiguredSchedules(mailboxId);
                    backupIdsMap.put(mailboxId, backupIds);
                    
              
                }
            }
            // Removes every backup-object row of the matched mailboxes, which also drops them from
            // the licensed counts, since those counts join RMPO365BackupObjects.
            Criteria deleteCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects","MAILBOX_ID"), mailboxIds.toArray(), QueryConstants.IN);
            CommonUtil.getPersistence().delete(deleteCriteria);

            // Deleting the mailbox folder records when the update is made by the user
            if(isUpdateByUser) {
                Criteria userDeleteCriteria = new Criteria(Column.getColumn("RMPO365MailboxFolders","MAILBOX_ID"), mailboxIds.toArray(), QueryConstants.IN);
                CommonUtil.getPersistence().delete(userDeleteCriteria);
            }

            // Policy associations are removed after the backup objects and before the thread
            // starts.
            O365BackupUtil.deleteMailboxesAssociatedWithPolicy(mailboxIds);


            // The anonymous thread captures mailboxIds, mailboxguids, backupIdsMap,
            // failedMailboxes, isUpdateByUser and dateString, so they must stay effectively final
            // locals.
            new Thread(){
            @Override
                public void run() {
                    ESIndexer indexer = null;
                    try {
                        for(int i=0; i<mailboxIds.size(); i++) { 
                            // Every step inside the loop is gated by isUpdateByUser, so calls with
                            // false only run an empty loop here.
                            if(isUpdateByUser){

                                // Stops work still running for the mailbox, when MailboxManager's
                                // collection holds an object for it.
                                if(MailboxManager.getCollectionManager().getMailbox(mailboxIds.get(i))!=null){
                                    MailboxManager.getCollectionManager().getMailbox(mailboxIds.get(i)).deleteOngoingOperations();
                                }

                                // Reads this mailbox's mailbox-type documents from the tree
                                // indexes before anything is deleted, so they can be written back
                                // with an error message.
                                ESRetriever retriever = new ESRetriever("o365mailboxtree_*");
                                BoolQueryBuilder bquery = new BoolQueryBuilder();
                                bquery.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
                                bquery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxIds.get(i)));
                                retriever.setQuery(bquery);

                                ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

                                // If the read failed, the mailbox is marked failed, and nothing is
                                // deleted from its indexes or its repository.
                                if(retriever.isFailed()){
                                    failedMailboxes.add(mailboxIds.get(i));
                                }else{
                                    // Deletes all tree and content documents of the mailbox, then
                                    // re-indexes the saved mailbox documents under their old index
                                    // and id.
                                    ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxIds.get(i)),"o365mailboxtree_*","o365mailboxcontent_*");
                                    indexer = new ESIndexer("UnmanageMailbox-"+mailboxIds.get(i));

                                    for(SearchHit hit : searchHits) {
                                        HashMap<String, Object> source = (HashMap<String, Object>) hit.getSourceAsMap();
                                        // The message includes dateString and TOTAL_COUNT is
                                        // cleared, so the mailbox stays listed with a note that
                                        // its backup data was deleted.
                                        source.put("ERROR_MSG", "The backup data of this mailbox was deleted when you unlicensed this mailbox on " + dateString + ".");
                                        source.put("TOTAL_COUNT", null);
                                        indexer.indexDocument(new ESIndexer.Document(hit.getIndex(), "_doc", hit.getId()).setSource(source));
                                    }

                                    // Waits for the writes to finish before the failure check
                                    // below.
                                    indexer.waitForCompletion();

                                    indexer.close();
                                    ArrayList<Long> backupIds = backupIdsMap.get(mailboxIds.get(i));
                                    boolean deleteStatus = true;
                                    // Because of &&, once one deletion returns false, the
                                    // remaining backup ids for this mailbox are not attempted.
                                    for(int j=0;j<backupIds.size();j++)
                                    {  
                                        deleteStatus = deleteStatus && deleteBackupData(backupIds.get(j),mailboxguids.get(mailboxIds.get(i)));
                                    }
                                    // A mailbox counts as failed if indexing failed or if any
                                    // repository deletion could not be started.
                                    if(indexer.isFailed() || !deleteStatus) 
                                    {
                                        failedMailboxes.add(mailboxIds.get(i));
                                    }
                                }
                            }
                        }
                        // Failed ids are handed to SearchObject with the same date string, once,
                        // after all mailboxes are processed.
                        if(isUpdateByUser && failedMailboxes.size() > 0){
                            SearchObject.addToFailedToDeleteList(failedMailboxes,dateString);
                        }    
                    }
                    catch(Exception e) {
                        // An exception ends the thread quietly; the hand-off above is skipped, so
                        // mailboxes already marked failed are not recorded.
                        return;
                    }
                    finally {
                        // Closes the last indexer created; indexers of earlier mailboxes were
                        // already closed inside the loop.
                        if(indexer!=null) {
                            indexer.close();
                        }
                    }
                }
            }.start();
        }
        catch(Exception e) {
            // Rethrown unchanged to the caller.
            throw e;
        }
    }
    
    /**
     * Reports whether the account object's lock is held at this moment; the answer can change
     * right after it is read.
     */
    public static boolean isMailboxRefreshRunning(long o365AccountId) {
        return O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).lock.isLocked();
    }
    
    /**
     * Blocks until the account's lock is free by acquiring it and releasing it at once. If the
     * lock is not held at the check, the method returns immediately.
     */
    public static void waitUntilMbxRefreshCompletion(long o365AccountId) {
        O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
            if(o365Account.lock.isLocked()) {
                o365Account.lock.lock();
                o365Account.lock.unlock();
            }
    }
    
    /**
     * Runs mailbox enumeration for an account on a new thread, followed by user enumeration and,
     * for exchange type 1, group-link enumeration. With waitUntilCompletion, the caller waits only
     * for the mailbox pass, and the later passes still run on other threads. Returns the
     * connection status field of the mailbox collector.
     */
    public static JSONObject refreshMailboxes(long o365AccountId, JSONObject tenantParams, boolean isInitialEnumeration, int exchangeType, boolean waitUntilCompletion) {

        // Polls every 5 seconds until no data migration is running; an interrupt is logged and
        // polling goes on.
        while(PatchManager.getDataMigrationStatus()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LogWriter.general.log(Level.SEVERE, "Thread interrupted: Waiting for data migration to complete,  exception{0}", e);

            }
        }
        O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);

        // The final false marks the mailbox pass; the user pass below passes true, with
        // isInitialEnumeration false.
        RecipientEnumerator mailboxCollector = new RecipientEnumerator(o365Account, o365AccountId, tenantParams , isInitialEnumeration, exchangeType, false);
        Thread mailboxEnumerationThread = new Thread(mailboxCollector);
        mailboxEnumerationThread.start();

        if(waitUntilCompletion) {
            // The lockCheck and lockRelease pair brackets the wait for the mailbox pass and the
            // start of the follow-up thread.
            o365Account.lockCheck();
            try {
                mailboxEnumerationThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            };

            RecipientEnumerator userCollector = new RecipientEnumerator(o365Account, o365AccountId, tenantParams , false , exchangeType, true);
            // Only exchange type 1 gets a group-link thread; for other types, the user collector
            // is built but never started.
            Thread groupLinkEnumThread = (exchangeType == 1) ?  new Thread(new GroupLinkEnumerator(o365AccountId)) : null;

            if(groupLinkEnumThread != null) {
                new Thread(() -> {
                    try {
                        // The group-link lock is held across user enumeration and the group-link
                        // run, and is released in finally even if either throws.
                        o365Account.grLinkEnumLockCheck();
                        try {
                            userCollector.startUserEnumeration();

                            // Group links start only after user enumeration returns, because
                            // startUserEnumeration runs on this thread.
                            groupLinkEnumThread.start();
                            groupLinkEnumThread.join();
                        } finally {
                            o365Account.grLinkLockRelease();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }).start();
            }

            // Released without waiting for the user and group-link passes.
            o365Account.lockRelease();
        }
        else {
            // Asynchronous form: the same sequence runs on a new thread, so the caller returns at
            // once.
            new Thread(() -> {
                o365Account.lockCheck();
                try {
                    mailboxEnumerationThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                };

                RecipientEnumerator userCollectorAsync = new RecipientEnumerator(o365Account, o365AccountId, tenantParams , false , exchangeType, true);
                Thread groupLinkThreadAsync = (exchangeType == 1) ?  new Thread(new GroupLinkEnumerator(o365AccountId)) : null;

                if(groupLinkThreadAsync != null) {

                    new Thread(() -> {
                        try {
                            o365Account.grLinkEnumLockCheck();
                            try {
                                userCollectorAsync.startUserEnumeration();

                                groupLinkThreadAsync.start();
                                groupLinkThreadAsync.join();
                            } finally {
                                o365Account.grLinkLockRelease();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }).start();
                }

                o365Account.lockRelease();
            }).start();
        }

        // The field is read right away; in the asynchronous branch, the collector may still be
        // running at that point.
        return mailboxCollector.connectionStatus;
    }
    
    /**
     * Writes one flag for every non-deleted account with exchange type 1 into the SystemParams row
     * IS_MAILBOXES_REFRESH_SUCCESSFUL, as a JSON object keyed by account id. Accounts 5 and 9 with
     * flag false are stored as keys "5" and "9" mapped to false.
     */
    public static void setMailboxPPMRefreshStatusFlag(boolean flag){
        try{
            JSONObject ppmRefreshStatusForAllTenants = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));           
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, QueryConstants.EQUAL));            
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator i = obj.getRows("RMPO365AccountConfiguration");
            while (i.hasNext()) {
                Row customAttrRow = (Row) i.next();
                // Keys are account ids as strings, the form that isMailboxRefreshSuccessful and
                // setMailboxRefreshSuccessful look up.
                ppmRefreshStatusForAllTenants.put(customAttrRow.get("O365_ACCOUNT_ID").toString(), flag);
            }
            
            SelectQueryImpl selectSysParamsQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
            selectSysParamsQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", QueryConstants.EQUAL);
            selectSysParamsQuery.setCriteria(crit);
            DataObject dataobj = CommonUtil.getPersistence().get(selectSysParamsQuery);
            
            // The row is inserted the first time and updated afterward. Either way the whole
            // stored map is replaced, so accounts this query did not return lose their entries.
            if (dataobj.isEmpty()) {
                DataObject dobj = new  WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "IS_MAILBOXES_REFRESH_SUCCESSFUL");
                row.set("PARAM_VALUE", ppmRefreshStatusForAllTenants.toString());
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj); 
            } else {
                UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
                upquery.setUpdateColumn("PARAM_VALUE", ppmRefreshStatusForAllTenants.toString());
                upquery.setCriteria(crit);            
                CommonUtil.getPersistence().update(upquery);
            }
        }catch(Exception e){
            // Failures are logged at info level and not rethrown.
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * True if the SystemParams row exists; a DataAccessException also yields true.
     */
    public static boolean mailboxRefreshKeyExists() {
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL",QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            return !dobj.isEmpty();
            
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Reads the stored map. No row gives false, an account missing from the map gives true, and
     * otherwise the account's stored boolean is returned.
     */
    public static boolean isMailboxRefreshSuccessful(long o365AccountId) {
        
        try {
            
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL",QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
             
            if(dobj.isEmpty()){
                return false;
            }
            
            String paramValue = dobj.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
            
            try {
                JSONObject ppmStatusForAllTenants = new JSONObject(paramValue);
                if(!ppmStatusForAllTenants.has(Long.toString(o365AccountId)))
                    return true;
                return ppmStatusForAllTenants.getBoolean(Long.toString(o365AccountId));
            }
            catch(Exception ex) {
                // If the stored value is not a JSON object, it is read as a plain boolean string,
                // and that same answer applies to every account.
                return Boolean.parseBoolean(paramValue);
            }
                
        } catch(Exception ex) {
            // Any other failure, such as a missing PARAM_VALUE, gives false.
            return false;
        }
    }
    
    /**
     * Sets one account's entry to true in the stored map. If the row is missing or its value is
     * not JSON, nothing is written and only a log line results.
     */
    public static void setMailboxRefreshSuccessful(long o365AccountId) {
        
        try {
            
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL",QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
             
            if(!dobj.isEmpty()){
                String paramValue = dobj.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
                
                try {               
                JSONObject ppmStatusForAllTenants = new JSONObject(paramValue);
                // Other accounts' entries are written back unchanged.
                ppmStatusForAllTenants.put(Long.toString(o365AccountId), true);
                UpdateQuery upquery = new UpdateQueryImpl("SystemParams");         
                upquery.setUpdateColumn("PARAM_VALUE", ppmStatusForAllTenants.toString());
                upquery.setCriteria(criteria);
                CommonUtil.getPersistence().update(upquery);
                
                }
                catch(Exception ex) {
                    LogWriter.office365.severe(LogWriter.getStackTrace(ex));
                }
            }
        } catch(Exception ex) {
            LogWriter.office365.severe(LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Starts deleting one mailbox's data for one backup from its repository. Returns true once the
     * deletion thread is started. Returns false if the repository node is busy, its refresh does
     * not report success, or any lookup throws.
     */
    public static boolean deleteBackupData(Long backupId, String mailboxGuid)
    {
        try 
        {
            // The repository comes from the backup's details, so the repository is chosen per
            // backup rather than per mailbox.
            JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
            Long repositoryId = repoDetails.getLong("REPOSITORY_ID");
                
            JSONObject esRepoDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
            
            RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
            // A repository busy with node operations is skipped; manageMailboxes then counts the
            // mailbox as failed.
            if(repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
                return false;

            JSONArray repoStats = ESClusterDetails.refreshNode(esRepoDetails,false);
            
            // Only the first node status is checked, and it must equal the message key
            // rmp.admin.dm.node_successful, ignoring case; an empty status array also fails.
            if(repoStats.length() == 0 || (repoStats.length() > 0 && !repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")))
            {
                return false;
            }
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The path is exchangedata, the backup id and the mailbox GUID joined by
                        // the platform separator, such as exchangedata/42/<guid> on Unix. The
                        // deletion result is not checked; the thread only logs the path.
                        RepositoryUtil.deleteBackupData(repositoryId,"exchangedata"+File.separator+backupId+File.separator+mailboxGuid);
                        LogWriter.office365.info("RepositoryUtil.deleteBackupData Path : "+"exchangedata"+File.separator+backupId+File.separator+mailboxGuid);
                    }
                };
          
            thread.start();
            
        }
        catch (Exception ex) 
        {
            LogWriter.office365.severe("Exception in deleting backupData for mailboxGuid="+mailboxGuid+", backupId="+backupId+" ex: "+LogWriter.getStackTrace(ex));
            return false;
        }

        return true;
    }

    /**
     * True only if a row has this MAILBOX_ID and the GroupMailbox type ordinal; any exception
     * gives false.
     */
    public static boolean isOffice365GroupMailbox(long mailboxId) {
        DataObject dataObject = null;

        try {

            Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            selectedMbxsCriteria = selectedMbxsCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.GroupMailbox.ordinal(), QueryConstants.EQUAL));
            dataObject = DataAccess.get("RMPO365Mailboxes", selectedMbxsCriteria);

            if(dataObject.isEmpty()) {
                return false;
            }

            return true;
        }
        catch(Exception e) {
            LogWriter.office365.severe("Exception in isOffice365GroupMailbox - "+e.toString());
        }
        return false;
    }
    
    /**
     * Pages licensed mailboxes 25 at a time. These are non-deleted mailboxes of a licensing type
     * with backup objects that pass the activity filter, narrowed by the name and SMTP filters.
     * accountId -1 covers all accounts. Failures are rethrown as a plain Exception carrying only
     * the message.
     */
    public static JSONArray getLicensedMailboxes(Long accountId, int pageNo, String sortColumn, boolean isAscending, String displayName, String smtp) throws Exception
    {
        JSONArray mailboxes = new JSONArray();
        
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
            Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
            query.addJoin(join);
            
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
            
            if(accountId != -1)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0));
            
            // Name and SMTP use comparator code 12 with the escaped input and the case flag false.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), 12, false));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(smtp), 12, false));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
            
            // Same backup-schedule and scheduled-task joins as getLicensedMailboxCount, needed for
            // the activity filter below.
            Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),0);
            join = new Join("RMPO365BackupObjects","RMPO365BackupSchedule" , cri, 2);
            query.addJoin(join);
            
            cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"),0);
            join = new Join("RMPO365BackupSchedule","SCHEDULED_TASK" , cri, 1);
            query.addJoin(join);
            
            //exclude mailboxes which are inactive in scheduled task with 31 days
            criteria = criteria.and(getMailboxInactiveCriteria());
            
            query.setCriteria(criteria);
            // Grouping collapses the several rows a mailbox gets from multiple backup objects or
            // schedules into one.
            List groupByList = new ArrayList();
            groupByList.add(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"));
            groupByList.add(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            groupByList.add(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
            groupByList.add(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            groupByList.add(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
            GroupByClause gc = new GroupByClause(groupByList);
            query.setGroupByClause(gc);
            // Fixed page size of 25: page 0 starts at row 1, and page 3 at row 76.
            query.setRange(new Range(((pageNo * 25) + 1), 25));
            SortColumn sortCol = new SortColumn("RMPO365Mailboxes", sortColumn, isAscending);
            query.addSortColumn(sortCol);
            // MAILBOX_ID as the second sort key fixes the order among equal sort values, so rows
            // do not shift between pages.
            query.addSortColumn(new SortColumn("RMPO365Mailboxes", "MAILBOX_ID", isAscending));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator iterator = dObj.getRows("RMPO365Mailboxes");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject mbxInfo = new JSONObject();
                mbxInfo.put("MAILBOX_ID", row.get("MAILBOX_ID"));
                mbxInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                mbxInfo.put("PRIMARY_SMTP_ADDRESS", row.get("PRIMARY_SMTP_ADDRESS"));
                mbxInfo.put("IS_DELETED",row.get("IS_DELETED"));
                mailboxes.put(mbxInfo);
            }
            return mailboxes;
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * Unlicenses the mailboxes a user chose, through manageMailboxes with isUpdateByUser true.
     * SUCCESS true means the synchronous part finished; the background cleanup can still fail
     * afterward.
     */
    public static JSONObject unmanageSpecificMailbox(JSONObject params){
        
        LogWriter.office365.severe("unmanageSpecificSite() called...");
        JSONObject jsonObject = new JSONObject();
        try{
            // SELECT_ALL carries the selection: isSelectedAll plus either an unselected array or a
            // selectedSites array.
            JSONObject selectAll = params.getJSONObject("SELECT_ALL");
            // -1 means no account filter.
            long accountId = params.getInt("O365_ACCOUNT_ID");
            Criteria criteria = null;
            if(accountId != -1)
                criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // With isSelectedAll, the target is every mailbox except the unselected ids; otherwise
            // it is only the ids in selectedSites.
            if(selectAll.getBoolean("isSelectedAll")){
                if(criteria == null)
                    criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray("unselected")), QueryConstants.NOT_IN);
                else
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray("unselected")), QueryConstants.NOT_IN));
            }else{
                if(criteria == null)
                    criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray("selectedSites")), QueryConstants.IN);
                else
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray("selectedSites")), QueryConstants.IN));
            }
            
            // Restricts the target to licensing mailbox types with comparator code 9.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
            manageMailboxes(criteria, true);
            jsonObject.put("SUCCESS", true);
        }catch(Exception e){
            // SUCCESS is false on any failure, including missing keys in params.
            try {
                jsonObject.put("SUCCESS", false);
                LogWriter.office365.severe("Exception in unmanageSpecificSite() : "+e);
            } catch (Exception ex) {}
        }
        return jsonObject;
    }

    /**
     * Checks whether the selected mailboxes fit in the subscription. It returns SUCCESS true with
     * Count as the number of mailboxes that would be newly licensed, or SUCCESS false with Count
     * as how many are over the limit. It returns an empty object on error.
     */
    public static JSONObject validateMailboxSelection(Long[] allSelectedMailboxes) 
    {
        JSONObject statusMsg = new JSONObject();
        Connection con = null;
        DataSet ds     = null;
        try{
            con = RelationalAPI.getInstance().getConnection();
            // Currently licensed ids use the same joins and activity filter as
            // getLicensedMailboxCount, with no account or exchange-type limit.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
            Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
            
            Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),QueryConstants.EQUAL);
            join = new Join("RMPO365BackupObjects","RMPO365BackupSchedule" , cri, Join.INNER_JOIN);
            query.addJoin(join);

            cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"),QueryConstants.EQUAL);
            join = new Join("RMPO365BackupSchedule","SCHEDULED_TASK" , cri, Join.LEFT_JOIN);
            query.addJoin(join);
            
            //exclude mailboxes which are inactive in scheduled task with 31 days
            criteria = criteria.and(getMailboxInactiveCriteria());
            
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID").distinct());
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            List<Long> licensedMailboxes = new ArrayList<Long>();
            // The query selects distinct ids, so each licensed mailbox appears once.
            while(ds.next())
            {
                licensedMailboxes.add(ds.getAsLong("MAILBOX_ID"));
            }
            
            // Selected ids are narrowed by the licensing type condition and by MAILBOX_ID, using
            // comparator code 8 against the passed array.
            SelectQuery selectedQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            selectedQuery.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
            Criteria selectedCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9);
            selectedCriteria = selectedCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), allSelectedMailboxes, 8));
            selectedQuery.setCriteria(selectedCriteria);

            selectedQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));

            DataObject obj = CommonUtil.getPersistence().get(selectedQuery);
            Iterator selectedRows = obj.getRows("RMPO365Mailboxes");
            List<Long> selectedMailboxes = new ArrayList<Long>();

            while(selectedRows.hasNext()){
                Row row = (Row) selectedRows.next();
                selectedMailboxes.add((Long) row.get("MAILBOX_ID"));
            }
            
            // Removing the licensed ids leaves only the mailboxes that would take a new license.
            selectedMailboxes.removeAll(licensedMailboxes);
            List<Long> newlySelectedMailboxes = selectedMailboxes;
            
            int exchangeSubCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
 
            // A subscription count of -1 skips the limit. With 50 subscriptions, 45 licensed and 8
            // new, 8 is greater than 5, so SUCCESS is false with Count 3.
            if(exchangeSubCount != -1 && newlySelectedMailboxes.size() > exchangeSubCount-licensedMailboxes.size()) {
                int count = newlySelectedMailboxes.size() - (exchangeSubCount-licensedMailboxes.size());
                statusMsg.put("SUCCESS", false);
                statusMsg.put("Count", count);
                return statusMsg;
            } 
            
            statusMsg.put("SUCCESS", true);
            statusMsg.put("Count", newlySelectedMailboxes.size());
            
        }catch(Exception e){
            LogWriter.office365.severe("Exception in unmanageSpecificSite() : "+e);
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        
        return statusMsg;
    }
    
    /**
     * Marks the given mailboxes of an account as deleted, along with any mailbox of that account
     * whose GUID is null. An empty collection returns before any update.
     */
    public static void updateDeletedMailboxStatus(Long accountId, Collection<Long> deletedMailboxes) throws Exception
    {
        LogWriter.office365.info("API called MailboxManagerServer::updateDeletedMailboxStatus() " + deletedMailboxes.size());
        
        if(deletedMailboxes.size() == 0) {
            return;
        }
        
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", true);
        
        Criteria mailboxIdsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), deletedMailboxes.toArray(), QueryConstants.IN);
        Criteria guidNullCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), null,  QueryConstants.EQUAL);
        
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        // For account 7 and ids 3 and 4, this updates account 7's rows with id 3 or 4 and account
        // 7's rows with no GUID; the account condition applies to both sides of the OR.
        criteria = criteria.and(mailboxIdsCriteria.or(guidNullCriteria));                
        
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Clears IS_DELETED on every mailbox of the account in a single update.
     */
    public static void updateDeletedFlag(Long accountId) throws Exception 
    {
        LogWriter.office365.info("API called MailboxManagerServer::updateDeletedFlag()");
        
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", false);
        
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Returns the SMTP address of one non-deleted owner of a group mailbox, or a dash when none is
     * found or the query fails. The join links the group's OWNER link rows to the owner's mailbox
     * row through LINK_ID.
     */
    public static String getGroupMailboxOwner(long mailboxId) {
        
        try{
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365GroupLinks"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "*"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS")); 
            
            Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes", new String[] { "LINK_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
            mailboxQuery.addJoin(join);
            
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365GroupLinks", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365GroupLinks", "LINK_TYPE"), O365Constants.GroupLinkType.OWNER.getIdentifier(), QueryConstants.EQUAL));
            // Owners are limited to five recipient types; owners of any other type are skipped.
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), new int[] {O365Constants.RecipientType.UserMailbox.ordinal(), O365Constants.RecipientType.SharedMailbox.ordinal(), O365Constants.RecipientType.MailUser.ordinal(), O365Constants.RecipientType.GroupMailbox.ordinal(), O365Constants.RecipientType.User.ordinal()}, QueryConstants.IN));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
            mailboxQuery.setCriteria(mailboxIdCriteria);

            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            
            if(dObj.isEmpty())
                return "-";

            // No sort is set, so when a group has several owners, the first row returned is the
            // one used.
            Row row = dObj.getFirstRow("RMPO365Mailboxes");
            return row.get("PRIMARY_SMTP_ADDRESS").toString();
            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return "-";
    }
    
    /**
     * Same lookup, but skips owners whose SMTP address is already in ownersList, so repeated calls
     * can collect different owners of one group.
     */
    public static String getGroupMailboxOwner(long mailboxId, Collection<String> ownersList) {
        
        try{
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365GroupLinks"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "*"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS")); 
            
            Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes", new String[] { "LINK_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
            mailboxQuery.addJoin(join);
            
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365GroupLinks", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365GroupLinks", "LINK_TYPE"), O365Constants.GroupLinkType.OWNER.getIdentifier(), QueryConstants.EQUAL));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), new int[] {O365Constants.RecipientType.UserMailbox.ordinal(), O365Constants.RecipientType.SharedMailbox.ordinal(), O365Constants.RecipientType.MailUser.ordinal(), O365Constants.RecipientType.GroupMailbox.ordinal(), O365Constants.RecipientType.User.ordinal()}, QueryConstants.IN));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
            // When every owner is already in ownersList, the result is a dash.
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), ownersList.toArray(), QueryConstants.NOT_IN));
            mailboxQuery.setCriteria(mailboxIdCriteria);

            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            
            if(dObj.isEmpty())
                return "-";

            Row row = dObj.getFirstRow("RMPO365Mailboxes");
            return row.get("PRIMARY_SMTP_ADDRESS").toString();
            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return "-";
    }
    
    //mailboxes backed up within the last 31 days, or whose schedule has admin status 3 and which are not deleted
    private static Criteria getMailboxInactiveCriteria() {
        // Callers must join SCHEDULED_TASK because the second branch reads ADMIN_STATUS; each of
        // the three licensing queries here adds that join.
        Calendar calendar = Calendar.getInstance();
        calendar.add( Calendar.DAY_OF_MONTH, -31);    
        // GREATER_THAN is applied to LAST_RUN_TIME against the cutoff in epoch milliseconds. For a
        // run on day 0, the row stays included until day 31.
        Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "LAST_RUN_TIME"), calendar.getTimeInMillis(), QueryConstants.GREATER_THAN);
        // The OR side also requires the backup object itself to be not deleted, while a recent run
        // passes without that check.
        criteria = criteria.or(new Criteria(Column.getColumn("SCHEDULED_TASK", "ADMIN_STATUS"), 3, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL)));
        return criteria;   
    }

    /**
     * Lists ids of non-deleted mailboxes of the account whose MAILBOX_TYPE matches the unshowable
     * set under comparator code 8 and whose backup object is not deleted. Unlike
     * getLicensedMailboxes, no activity filter is applied. Failures are rethrown as a plain
     * Exception carrying only the message.
     */
    public static JSONArray getLicensedMailboxesIds(Long accountId) throws Exception {
        JSONArray mailboxesIds = new JSONArray();
        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
            Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
            query.addJoin(join);
            
            Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, 0));
            query.setCriteria(criteria);
            // Grouping by MAILBOX_ID gives one entry per mailbox even when it has several backup
            // objects.
            List groupByList = new ArrayList();
            groupByList.add(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            GroupByClause gc = new GroupByClause(groupByList);
            query.setGroupByClause(gc);
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator iterator = dObj.getRows("RMPO365Mailboxes");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Ids are stored as ints parsed from text; an id beyond the int range throws
                // NumberFormatException, which the catch rethrows as a plain Exception.
                mailboxesIds.put(Integer.parseInt(row.get("MAILBOX_ID").toString()));
            }
            return mailboxesIds;
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }
}
