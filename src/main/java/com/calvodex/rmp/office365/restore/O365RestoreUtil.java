/*
 * Records and reads the per-step progress of an Exchange restore, kept as rows of
 * RMPO365RestoreSteps, and reads the per-job totals kept in RMPO365RestoreOperation. updateSteps
 * writes steps: it inserts a row when stepId is 0 and rewrites that row when given the UNIQUE_ID
 * it returned. The readers share one row-to-JSON conversion in the getRestoreSteps overloads,
 * which resolve the step text, status, item counts and mailbox name. The formRestoreStepsData
 * overloads reshape those objects into title, status, report and count entries for display, and
 * formRestoreStepsSummary adds job totals and mailbox counts. checkAndUpdateInterruptedRestores
 * moves step, operation and tracking rows from status -1 to 3 and returns the affected
 * identifiers, and populateOperationInfo builds and sends the restore notification for one
 * identifier.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains util functions related to the Exchange Restore
 *
 */
public class O365RestoreUtil
{

    /**
     * Adds a new restore step when stepId is 0, otherwise updates the existing step.
     *
     * @return id of the added step, 0 after an update, -1 on error, null when doNotUpdate is set
     */
    public static Long updateSteps( boolean doNotUpdate, Long restoreIdentifier, JSONArray step, Long quantum, int status, JSONArray message, Long mailboxId, Long stepId, JSONObject countInfo )
    {
        // When doNotUpdate is set nothing is read or written and the caller gets null instead of
        // an id or a status code.
        if ( doNotUpdate )
        {
            return null;
        }
        // A stepId of 0 selects the insert path, and any other value is taken as the UNIQUE_ID of
        // an existing row; stepId is unboxed for the comparison, so a null stepId throws here,
        // outside both try blocks.
        if ( Long.compare( stepId, new Long( 0 ) ) == 0 )
        {
            try
            {
                DataObject restoreInfodObj = CommonUtil.getPersistence().constructDataObject();
                Row newRow = new Row( "RMPO365RestoreSteps" );
                // generateValues fills the row's generated column values before it is stored; the
                // UNIQUE_ID returned at the end is read back from this same row object.
                DataAccess.generateValues( newRow );
                newRow.set( "RESTORE_IDENTIFIER", restoreIdentifier );
                // A null step is stored as an empty string rather than null; otherwise the JSON
                // array's text is stored and is later passed to O365Util.getStep by the readers.
                newRow.set( "RESTORE_STEP", ( step == null ? "" : step.toString() ) );
                // On insert the duration is stored exactly as given, with no lower bound; only the
                // update path raises it to at least 1.
                newRow.set( "RESTORE_STEP_DURATION", quantum );
                newRow.set( "RESTORE_STEP_STATUS", status );
                newRow.set( "RESTORE_STEP_MESSAGE", ( message == null ? "" : message.toString() ) );
                newRow.set( "MAILBOX_ID", mailboxId );
                // The current time goes through DateUtil.DateToTimestamp and is parsed back with a
                // pattern that has no milliseconds field, so the stored epoch value ends on a
                // whole second; a text that does not parse sends the method to the catch and
                // returns -1 with no row added.
                newRow.set( "TIME_STAMP", ( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US ).parse( DateUtil.DateToTimestamp( Calendar.getInstance().getTime() ) ).getTime() ) );
                // On insert RESTORE_ITEMS_COUNT is the only column taken from countInfo, and it is
                // required when countInfo is given, because getLong throws on a missing key before
                // the row is added.
                if ( countInfo != null )
                {
                    newRow.set( "RESTORE_ITEMS_COUNT", countInfo.getLong( "RESTORE_ITEMS_COUNT" ) );
                }
                restoreInfodObj.addRow( newRow );
                CommonUtil.getPersistence().add( restoreInfodObj );

                // The generated UNIQUE_ID is what later calls pass back as stepId to update this
                // same row.
                return ( (Long) newRow.get( "UNIQUE_ID" ) ).longValue();
            }
            catch ( Exception ex )
            {
                // Any failure on the insert path is logged and reported as -1, which callers can
                // tell apart from a real id and from the 0 of a successful update.
                LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
                return -1L;
            }
        }
        else
        {
            try
            {
                Criteria backupStepCriteria = new Criteria( new Column( "RMPO365RestoreSteps", "UNIQUE_ID" ), stepId, QueryConstants.EQUAL );
                // The row is fetched by UNIQUE_ID; if no row matches, the access that follows
                // fails and the method returns -1 from the catch.
                DataObject stepsdObj = CommonUtil.getPersistence().get( "RMPO365RestoreSteps", backupStepCriteria );
                Row stepRow = stepsdObj.getFirstRow( "RMPO365RestoreSteps" );
                stepRow.set( "RESTORE_STEP", ( step == null ? "" : step.toString() ) );
                // Durations below 1 are raised to 1 on update, so a step finishing in the same
                // instant it started is stored as 1; a null quantum throws here and ends in the
                // catch.
                if ( quantum < 1 )
                {
                    quantum = 1L;
                }
                stepRow.set( "RESTORE_STEP_DURATION", quantum );
                stepRow.set( "RESTORE_STEP_STATUS", status );
                // A null or empty message is replaced by the step_interrupted key whatever status
                // is passed, so callers that complete a step normally must supply their own
                // message to avoid that text.
                if ( message == null || message.length() == 0 )
                {
                    message = new JSONArray().put( "rmp.exchange.restore.step_interrupted" );
                }
                // MAILBOX_ID is overwritten on every update, so callers must pass the same mailbox
                // id again to keep it.
                stepRow.set( "MAILBOX_ID", mailboxId );
                stepRow.set( "RESTORE_STEP_MESSAGE", ( message == null ? "" : message.toString() ) );
                // Item counts are written only when SUCCESS_COUNT is present, and then
                // FAILURE_COUNT and SKIPPED_COUNT must be present too or getLong throws and
                // nothing is saved; RESTORE_ITEMS_COUNT is never changed on this path.
                if ( countInfo != null && countInfo.has( "SUCCESS_COUNT" ) )
                {
                    stepRow.set( "SUCCESS_COUNT", countInfo.getLong( "SUCCESS_COUNT" ) );
                    stepRow.set( "FAILURE_COUNT", countInfo.getLong( "FAILURE_COUNT" ) );
                    stepRow.set( "SKIPPED_COUNT", countInfo.getLong( "SKIPPED_COUNT" ) );
                    // ES_FAILURE_MESSAGE is optional; when countInfo lacks it the stored column
                    // keeps its earlier value.
                    if ( countInfo.has( "ES_FAILURE_MESSAGE" ) )
                    {
                        stepRow.set( "ES_FAILURE_MESSAGE", countInfo.getString( "ES_FAILURE_MESSAGE" ) );
                    }
                }
                // updateRow marks the changed row inside the data object and the persistence
                // update then writes it; returning 0 distinguishes a successful update from the
                // positive id of an insert.
                stepsdObj.updateRow( stepRow );
                CommonUtil.getPersistence().update( stepsdObj );
                return 0L;
            }
            catch ( Exception ex )
            {
                LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
                return -1L;
            }
        }
    }

    /**
     * @param params
     * @param restoreIdentifier
     * @return filtered restore steps
     */
    public static JSONObject formRestoreStepsWithFilter( JSONObject params, Long restoreIdentifier )
    {
        JSONObject retval = new JSONObject();
        try
        {
            JSONObject steps = null;
            // isRunning is false here, so the status filter, the search and the page range taken
            // from params all apply.
            steps = formRestoreStepsData( restoreIdentifier, false, params );
            // If the inner call failed it returns an object without restoresteps; getJSONArray
            // then throws, and the caller gets an empty object rather than null.
            JSONArray stepList = steps.getJSONArray( "restoresteps" );
            retval.put( "restoresteps", stepList );
            retval.put( "count", steps.getInt( "count" ) );
        }
        catch ( Exception ex )
        {
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
        }
        return retval;
    }

    /**
     * Returns the summary of a restore operation along with its total and
     * successful mailbox counts
     * 
     * @param restoreIdentifier
     * @return restoreSummary
     */
    public static JSONObject formRestoreStepsSummary( Long restoreIdentifier )
    {
        JSONObject restoreSummary = new JSONObject();
        try
        {
            // Job-level totals come from the first RMPO365RestoreOperation row matching this
            // identifier.
            SelectQuery query = new SelectQueryImpl( Table.getTable( "RMPO365RestoreOperation" ) );
            Criteria criteria = new Criteria( Column.getColumn( "RMPO365RestoreOperation", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL );
            query.addSelectColumn( Column.getColumn( "RMPO365RestoreOperation", "*" ) );
            query.setCriteria( criteria );
            DataObject dataObject = CommonUtil.getPersistence().get( query );
            // With no operation row the job fields are left out, but the mailbox counts below are
            // still computed and added.
            if ( !dataObject.isEmpty() )
            {
                Row row = dataObject.getFirstRow( "RMPO365RestoreOperation" );
                restoreSummary.put( "RESTORE_NAME", row.get( "RESTORE_JOB_NAME" ) );
                // START_TIME carries the formatted date for display, while RESTORE_TIME keeps the
                // raw Timestamp value.
                restoreSummary.put( "START_TIME", DateTimeUtil.formatDate( (Timestamp) row.get( "RESTORE_TIME" ) ) );
                restoreSummary.put( "RESTORE_TIME", (Timestamp) row.get( "RESTORE_TIME" ) );
                restoreSummary.put( "TOTAL_TIME", GeneralUtil.formatTimeUnit( (Long) row.get( "RESTORE_DURATION" ) ) );
                restoreSummary.put( "TOTAL_ITEMS", (Long) row.get( "RESTORE_ITEMS_COUNT" ) );
                // RESTORED_ITEMS adds skipped items to successful ones and leaves failures out,
                // e.g. 40 successes and 5 skipped give 45; a null in either column throws and
                // leaves only the keys already put.
                restoreSummary.put( "RESTORED_ITEMS", ( (Long) row.get( "SKIPPED_COUNT" ) + (Long) row.get( "SUCCESS_COUNT" ) ) );
                restoreSummary.put( "RESTORE_STATUS", ( (Integer) row.get( "STATUS" ) ).intValue() );
            }
            // The full step list, with no filter or paging, is used below to count mailbox steps
            // that reached a success status.
            JSONArray restoreSteps = getRestoreSteps( restoreIdentifier );
            int totalMailboxCount = 0;
            int successMailboxCount = 0;
            // total mailbox count
            SelectQuery totalMailBoxQuery = new SelectQueryImpl( Table.getTable( "RMPO365RestoreSteps" ) );
            // The total mailbox count is read from a step of this restore with status 14, whose
            // RESTORE_STEP text is parsed as a JSON array.
            Criteria stepCriteria = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 14, QueryConstants.EQUAL );
            Criteria restoreIdCriteria = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL );
            totalMailBoxQuery.addSelectColumn( Column.getColumn( "RMPO365RestoreSteps", "*" ) );
            totalMailBoxQuery.setCriteria( stepCriteria.and( restoreIdCriteria ) );
            DataObject dObj = CommonUtil.getPersistence().get( totalMailBoxQuery );
            if ( !dObj.isEmpty() )
            {
                String enumeratedaMailboxes = null;
                Row row = dObj.getFirstRow( "RMPO365RestoreSteps" );
                enumeratedaMailboxes = (String) row.get( "RESTORE_STEP" );
                // Only the first matching row is read, and its element at index 1 is the total,
                // e.g. an array whose index 1 holds 12 gives 12; when no such row exists the total
                // stays 0.
                totalMailboxCount = new JSONArray( enumeratedaMailboxes ).getInt( 1 );
            }
            // success mailbox count
            for ( int i = 0; i < restoreSteps.length(); i++ )
            {
                // A step adds one only if its mailboxId is above 0 and its status is in
                // RESTORE_SUCCESS_STEPS; the loop counts qualifying step rows, not distinct
                // mailbox ids.
                if ( restoreSteps.getJSONObject( i ).getInt( "mailboxId" ) > 0 && O365Constants.RESTORE_SUCCESS_STEPS.contains( restoreSteps.getJSONObject( i ).getInt( "status" ) ) )
                {
                    successMailboxCount++;
                }
            }

            // Both counts are put whenever no exception occurred earlier, defaulting to 0.
            restoreSummary.put( "TOTAL_MAILBOX_COUNT", totalMailboxCount );
            restoreSummary.put( "SUCCESS_MAILBOX_COUNT", successMailboxCount );

        }
        catch ( Exception ex )
        {
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
        }
        return restoreSummary;
    }

    /**
     * @param restoreIdentifier
     * @param isRunning
     * @param params
     * @return restore steps formatted for display, with the total step count
     */
    public static JSONObject formRestoreStepsData( Long restoreIdentifier, boolean isRunning, JSONObject params )
    {
        JSONObject retval = new JSONObject();
        try
        {
            // getRestoreSteps applies the filter, search and paging; its count is the number of
            // matching rows before paging, so it can be larger than the number of entries built
            // here.
            JSONObject steps = getRestoreSteps( restoreIdentifier, isRunning, params );
            JSONArray backupSteps = steps.getJSONArray( "restoreSteps" );
            JSONArray newStepsArray = new JSONArray();
            for ( int i = 0; i < backupSteps.length(); i++ )
            {
                JSONObject temp = backupSteps.getJSONObject( i );
                JSONObject real = new JSONObject();
                real.put( "title", temp.getString( "restorestep" ) );
                real.put( "subtitle", temp.get( "timestamp" ) );
                real.put( "status", temp.get( "status" ) );
                real.put( "hasExpansion", false );
                JSONArray reportArray = new JSONArray();
                // Three display cases by status: a status that is neither -1 nor in
                // RESTORE_SUCCESS_STEPS gets a Reason entry holding the message and no
                // progresstext, -1 gets an empty progresstext, and a success status gets the
                // formatted step duration as progresstext.
                if ( temp.getInt( "status" ) != -1 && ( !O365Constants.RESTORE_SUCCESS_STEPS.contains( temp.getInt( "status" ) ) ) )
                {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put( "title", "Reason" );
                    tempObject.put( "data", temp.get( "message" ).toString() );
                    reportArray.put( tempObject );
                }
                else if ( temp.getInt( "status" ) == -1 )
                {
                    real.put( "progresstext", "" );
                }
                else
                {
                    real.put( "progresstext", GeneralUtil.formatTimeUnit( Long.valueOf( temp.getLong( "restorestepduration" ) ) ) );
                }
                // For a mailbox step the report array is replaced, so any Reason entry built above
                // is dropped in favour of an untitled entry with the same message, and the counts,
                // progress title and mailbox details are attached as countInfo; org.json drops
                // keys put with null, so a null count column makes getLong throw and ends the
                // whole conversion.
                if ( Long.compare( temp.getLong( "mailboxId" ), new Long( 0 ) ) > 0 )
                {
                    reportArray = new JSONArray();

                    JSONObject tempObject = new JSONObject();
                    tempObject.put( "data", temp.get( "message" ).toString() );
                    reportArray.put( tempObject );

                    JSONObject countInfo = new JSONObject();
                    countInfo.put( "TOTAL_COUNT", temp.getLong( "totalItems" ) );
                    countInfo.put( "SUCCESS_COUNT", temp.getLong( "successItems" ) );
                    countInfo.put( "FAILURE_COUNT", temp.getLong( "failedItems" ) );
                    countInfo.put( "SKIPPED_COUNT", temp.getLong( "skippedItems" ) );
                    countInfo.put( "PROGRESS_TITLE", temp.getString( "progressTitle" ) );
                    countInfo.put( "RESTORE_IDENTIFIER", restoreIdentifier );
                    countInfo.put( "MAILBOX_ID", temp.getLong( "mailboxId" ) );
                    countInfo.put( "MAILBOX_NAME", temp.getString( "mailboxName" ) );
                    countInfo.put( "ES_FAILURE_MESSAGE", temp.get( "esFailureMessage" ) );
                    real.put( "countInfo", countInfo );
                }
                real.put( "reportdata", reportArray );
                newStepsArray.put( real );
            }
            retval.put( "restoresteps", newStepsArray );
            retval.put( "count", steps.getInt( "count" ) );
        }
        catch ( Exception e )
        {
            // Both result keys are put only after the loop, so any failure during it returns an
            // empty object.
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return retval;
    }

    /**
     * This function fetches the restore step details, with status filter, search and pagination
     */
    public static JSONObject getRestoreSteps( Long restoreIdentifier, boolean isRunning, JSONObject params )
    {
        JSONArray restoreSteps = new JSONArray();
        JSONObject retVal = new JSONObject();
        try
        {
            // Without params there is no status filter (showing -1), page 0 and a limit of 0; the
            // page range is applied later only when isRunning is false.
            int showing = -1;
            int pageNo = 0;
            int stepsLimit = 0;
            String searchQuery = null;
            if ( params != null )
            {
                // When params is given all four keys are required; a missing one throws and the
                // method returns an empty object.
                showing = params.getInt( "showing" );
                pageNo = params.getInt( "pageNo" );
                stepsLimit = params.getInt( "stepsLimit" );
                searchQuery = params.getString( "searchQuery" );
                searchQuery = ( !searchQuery.equals( "" ) ? searchQuery : "" );
            }
            SelectQuery query = new SelectQueryImpl( Table.getTable( "RMPO365RestoreSteps" ) );
            query.addSelectColumn( Column.getColumn( "RMPO365RestoreSteps", "*" ) );
            Criteria criteria = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL );
            // While running with no explicit filter, only rows with status -1 or 6 are listed.
            if ( isRunning && showing == -1 )
            {
                Criteria runningCrit = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), -1, QueryConstants.EQUAL );
                runningCrit = runningCrit.or( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 6, QueryConstants.EQUAL ) );
                criteria = criteria.and( runningCrit );
            }
            // showing picks the status filter: 3 keeps statuses 0, 3 and 7, 1 keeps
            // RESTORE_SUCCESS_STEPS, 0 drops -1 and 6, and any other value adds no status filter
            // of its own.
            if ( showing == 3 )
            {
                Criteria statusCriteria = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 0, QueryConstants.EQUAL );
                statusCriteria = statusCriteria.or( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 3, QueryConstants.EQUAL ) );
                statusCriteria = statusCriteria.or( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 7, QueryConstants.EQUAL ) );
                criteria = criteria.and( statusCriteria );
            }
            else if ( showing == 1 )
            {
                criteria = criteria.and( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), ( O365Constants.RESTORE_SUCCESS_STEPS ).toArray(), QueryConstants.IN ) );
            }
            else if ( showing == 0 )
            {
                criteria = criteria.and( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), -1, QueryConstants.NOT_EQUAL ) );
                criteria = criteria.and( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), 6, QueryConstants.NOT_EQUAL ) );
            }
            // The search matches the stored JSON text of RESTORE_STEP, not the text resolved by
            // getStep for display, and it also limits results to rows with a nonzero MAILBOX_ID.
            if ( searchQuery != null && !searchQuery.equals( "" ) )
            {
                criteria = criteria.and( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_STEP" ), searchQuery, QueryConstants.CONTAINS, false ) );
                criteria = criteria.and( new Criteria( Column.getColumn( "RMPO365RestoreSteps", "MAILBOX_ID" ), 0, QueryConstants.NOT_EQUAL ) );
            }
            query.setCriteria( criteria );
            // Sorting by UNIQUE_ID keeps a fixed row order, so consecutive pages neither overlap
            // nor skip rows between calls.
            SortColumn sortclmn = new SortColumn( "RMPO365RestoreSteps", "UNIQUE_ID", true );
            query.addSortColumn( sortclmn );
            // This first pass asks the table view manager for every matching row only to learn the
            // total row count reported as count.
            query.setRange( new Range( 1, -1 ) );
            CustomViewRequest cvRequest = new CustomViewRequest( query );
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup( "TableViewManager" );
            ViewData viewData = cvManager.getData( cvRequest );
            CVTableModel model = (CVTableModel) viewData.getModel();
            int stepCount = model.getRowCount();
            // A finished restore is narrowed to one page with a 1-based start, e.g. pageNo 2 and
            // stepsLimit 10 give rows 21 to 30; while running every matching row is returned.
            if ( !isRunning )
            {
                query.setRange( new Range( pageNo * stepsLimit + 1, stepsLimit ) );
            }
            DataObject dataObject = CommonUtil.getPersistence().get( query );
            Iterator rowIterator = dataObject.getRows( "RMPO365RestoreSteps" );
            while ( rowIterator.hasNext() )
            {
                JSONObject jSONObject = new JSONObject();
                Row row = (Row) rowIterator.next();
                Long stepId = (Long) row.get( "UNIQUE_ID" );
                // Step and message columns hold JSON array text passed to O365Util.getStep; the
                // message is resolved together with the step status, the step text with null.
                String backupStep = O365Util.getStep( row.get( "RESTORE_STEP" ).toString(), null );
                Long backupStepDuration = (Long) row.get( "RESTORE_STEP_DURATION" );
                int backupStatus = Integer.parseInt( row.get( "RESTORE_STEP_STATUS" ).toString() );
                String backupMessage = O365Util.getStep( row.get( "RESTORE_STEP_MESSAGE" ).toString(), backupStatus );
                long mailboxId = (Long) row.get( "MAILBOX_ID" );
                jSONObject.put( "stepid", stepId );
                // Only rows with a mailboxId above 0 get the item count keys; other rows carry
                // just the common fields.
                if ( Long.compare( mailboxId, 0L ) > 0 )
                {
                    Long totalItems = (Long) row.get( "RESTORE_ITEMS_COUNT" );
                    Long successItems = (Long) row.get( "SUCCESS_COUNT" );
                    Long failedItems = (Long) row.get( "FAILURE_COUNT" );
                    Long skippedItems = (Long) row.get( "SKIPPED_COUNT" );
                    jSONObject.put( "totalItems", totalItems );
                    jSONObject.put( "successItems", successItems );
                    jSONObject.put( "failedItems", failedItems );
                    jSONObject.put( "skippedItems", skippedItems );
                    jSONObject.put( "esFailureMessage", row.get( "ES_FAILURE_MESSAGE" ) == null ? "" : O365Util.getStep( row.get( "ES_FAILURE_MESSAGE" ).toString(), null ) );
                    // The progress title counts failed items as processed but not skipped ones,
                    // e.g. 30 successes, 5 failures and 2 skipped of 50 give "Restored 35 out of
                    // 50 items".
                    jSONObject.put( "progressTitle", ( "Restored " + ( successItems + failedItems ) + " out of " + totalItems + " items" ) );
                }
                jSONObject.put( "restorestep", backupStep );
                jSONObject.put( "restorestepduration", backupStepDuration );
                jSONObject.put( "status", backupStatus );
                jSONObject.put( "message", backupMessage );
                jSONObject.put( "mailboxId", mailboxId );
                // The display name comes from the mailbox lookup for this id, or an empty string
                // when the result has no DISPLAY_NAME; the lookup also runs for rows whose
                // mailboxId is 0.
                jSONObject.put( "mailboxName", MailboxManagerServer.getMailboxInfoFromId( Long.valueOf( mailboxId ) ).has( "DISPLAY_NAME" ) ? MailboxManagerServer.getMailboxInfoFromId( Long.valueOf( mailboxId ) ).getString( "DISPLAY_NAME" ) : "" );
                // TIME_STAMP holds the epoch milliseconds written by updateSteps and is turned
                // back into a Timestamp only for formatting.
                Timestamp timestamp = new Timestamp( Long.parseLong( row.get( "TIME_STAMP" ).toString() ) );
                jSONObject.put( "timestamp", DateTimeUtil.formatDate( timestamp ) );
                restoreSteps.put( jSONObject );
            }
            retVal.put( "restoreSteps", restoreSteps );
            // count is the unpaged total from the view query, not the length of restoreSteps.
            retVal.put( "count", stepCount );

        }
        catch ( Exception ex )
        {
            // Both keys are put only after the loop, so a failure anywhere returns an empty
            // object.
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
        }
        return retVal;
    }

    /**
     * @param restoreIdentifier
     * @return Restoresteps JSONArray
     */
    public static JSONArray getRestoreSteps( Long restoreIdentifier )
    {
        JSONArray restoreSteps = new JSONArray();
        try
        {
            // Same row-to-JSON conversion as the filtered overload, but over every step of the
            // restore with no status filter, search or paging, returned as a bare array.
            SelectQuery query = new SelectQueryImpl( Table.getTable( "RMPO365RestoreSteps" ) );
            query.addSelectColumn( Column.getColumn( "RMPO365RestoreSteps", "*" ) );
            Criteria criteria = new Criteria( Column.getColumn( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL );
            query.setCriteria( criteria );
            SortColumn sortclmn = new SortColumn( "RMPO365RestoreSteps", "UNIQUE_ID", true );
            query.addSortColumn( sortclmn );
            DataObject dataObject = CommonUtil.getPersistence().get( query );
            Iterator rowIterator = dataObject.getRows( "RMPO365RestoreSteps" );
            while ( rowIterator.hasNext() )
            {
                JSONObject jSONObject = new JSONObject();
                Row row = (Row) rowIterator.next();
                Long stepId = (Long) row.get( "UNIQUE_ID" );
                String backupStep = O365Util.getStep( row.get( "RESTORE_STEP" ).toString(), null );
                Long backupStepDuration = (Long) row.get( "RESTORE_STEP_DURATION" );
                int backupStatus = Integer.parseInt( row.get( "RESTORE_STEP_STATUS" ).toString() );
                String backupMessage = O365Util.getStep( row.get( "RESTORE_STEP_MESSAGE" ).toString(), backupStatus );
                long mailboxId = (Long) row.get( "MAILBOX_ID" );
                jSONObject.put( "stepid", stepId );
                if ( Long.compare( mailboxId, 0L ) > 0 )
                {
                    Long totalItems = (Long) row.get( "RESTORE_ITEMS_COUNT" );
                    Long successItems = (Long) row.get( "SUCCESS_COUNT" );
                    Long failedItems = (Long) row.get( "FAILURE_COUNT" );
                    Long skippedItems = (Long) row.get( "SKIPPED_COUNT" );
                    jSONObject.put( "totalItems", totalItems );
                    jSONObject.put( "successItems", successItems );
                    jSONObject.put( "failedItems", failedItems );
                    jSONObject.put( "skippedItems", skippedItems );
                    jSONObject.put( "esFailureMessage", row.get( "ES_FAILURE_MESSAGE" ) == null ? "" : O365Util.getStep( row.get( "ES_FAILURE_MESSAGE" ).toString(), null ) );
                    jSONObject.put( "progressTitle", ( "Restored " + ( successItems + failedItems ) + " out of " + totalItems + " items" ) );
                }
                jSONObject.put( "restorestep", backupStep );
                jSONObject.put( "restorestepduration", backupStepDuration );
                jSONObject.put( "status", backupStatus );
                jSONObject.put( "message", backupMessage );
                jSONObject.put( "mailboxId", mailboxId );
                jSONObject.put( "mailboxName", MailboxManagerServer.getMailboxInfoFromId( Long.valueOf( mailboxId ) ).has( "DISPLAY_NAME" ) ? MailboxManagerServer.getMailboxInfoFromId( Long.valueOf( mailboxId ) ).getString( "DISPLAY_NAME" ) : "" );
                Timestamp timestamp = new Timestamp( Long.parseLong( row.get( "TIME_STAMP" ).toString() ) );
                jSONObject.put( "timestamp", DateTimeUtil.formatDate( timestamp ) );
                restoreSteps.put( jSONObject );
            }
        }
        catch ( Exception ex )
        {
            // The array is filled row by row, so a failure returns the steps converted before it
            // rather than an empty result.
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
        }
        return restoreSteps;
    }

    /**
     * @param restoreIdentifier
     * @return Restore Steps formatted for display
     */
    public static JSONObject formRestoreStepsData( Long restoreIdentifier )
    {
        JSONObject retval = new JSONObject();
        try
        {
            // Same display shaping as the paged overload, over every step of the restore and with
            // no count key in the result.
            JSONArray backupSteps = getRestoreSteps( restoreIdentifier );
            JSONArray newStepsArray = new JSONArray();
            for ( int i = 0; i < backupSteps.length(); i++ )
            {
                JSONObject temp = backupSteps.getJSONObject( i );
                JSONObject real = new JSONObject();
                real.put( "title", temp.getString( "restorestep" ) );
                real.put( "subtitle", temp.get( "timestamp" ) );
                real.put( "status", temp.get( "status" ) );
                real.put( "hasExpansion", false );
                JSONArray reportArray = new JSONArray();
                if ( temp.getInt( "status" ) != -1 && ( !O365Constants.RESTORE_SUCCESS_STEPS.contains( temp.getInt( "status" ) ) ) )
                {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put( "title", "Reason" );
                    tempObject.put( "data", temp.get( "message" ).toString() );
                    reportArray.put( tempObject );
                }
                else if ( temp.getInt( "status" ) == -1 )
                {
                    real.put( "progresstext", "" );
                }
                else
                {
                    real.put( "progresstext", GeneralUtil.formatTimeUnit( Long.valueOf( temp.getLong( "restorestepduration" ) ) ) );
                }
                // As in the paged overload, a mailbox step replaces any Reason entry with an
                // untitled message entry and attaches countInfo, which needs every count key that
                // getRestoreSteps adds for mailbox rows.
                if ( Long.compare( temp.getLong( "mailboxId" ), new Long( 0 ) ) > 0 )
                {
                    reportArray = new JSONArray();

                    JSONObject tempObject = new JSONObject();
                    tempObject.put( "data", temp.get( "message" ).toString() );
                    reportArray.put( tempObject );

                    JSONObject countInfo = new JSONObject();
                    countInfo.put( "TOTAL_COUNT", temp.getLong( "totalItems" ) );
                    countInfo.put( "SUCCESS_COUNT", temp.getLong( "successItems" ) );
                    countInfo.put( "FAILURE_COUNT", temp.getLong( "failedItems" ) );
                    countInfo.put( "SKIPPED_COUNT", temp.getLong( "skippedItems" ) );
                    countInfo.put( "PROGRESS_TITLE", temp.getString( "progressTitle" ) );
                    countInfo.put( "RESTORE_IDENTIFIER", restoreIdentifier );
                    countInfo.put( "MAILBOX_ID", temp.getLong( "mailboxId" ) );
                    countInfo.put( "MAILBOX_NAME", temp.getString( "mailboxName" ) );
                    countInfo.put( "ES_FAILURE_MESSAGE", temp.get( "esFailureMessage" ) );
                    real.put( "countInfo", countInfo );
                }
                real.put( "reportdata", reportArray );
                newStepsArray.put( real );
            }
            retval.put( "restoresteps", newStepsArray );
        }
        catch ( Exception e )
        {
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return retval;
    }

    /**
     * Builds the operation info of an interrupted restore and sends the restore notification.
     *
     * @param restoreIdentifer
     */
    public static void populateOperationInfo( long restoreIdentifer )
    {
        try
        {
            // The restore's operation row supplies the account, start time, initiator, job name
            // and counts; if no row exists the accesses below fail and no notification is sent.
            SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( "RMPO365RestoreOperation" ) );
            Criteria criteria = new Criteria( Column.getColumn( "RMPO365RestoreOperation", "RESTORE_IDENTIFIER" ), Long.valueOf( restoreIdentifer ), QueryConstants.EQUAL );
            selectQuery.setCriteria( criteria );
            selectQuery.addSelectColumn( Column.getColumn( "RMPO365RestoreOperation", "*" ) );
            DataObject dataObject = CommonUtil.getPersistence().get( selectQuery );
            Row row = dataObject.getFirstRow( "RMPO365RestoreOperation" );

            Integer exchangeType = null;
            Properties accountDetails = TenantConfigurationServer.getO365AccountProps( (Long) row.get( "O365_ACCOUNT_ID" ) );

            // EXCHANGE_TYPE must be a numeric property of the account; a missing or non-numeric
            // value throws and nothing is sent.
            exchangeType = Integer.parseInt( accountDetails.getProperty( "EXCHANGE_TYPE" ) );
            String organizationName = accountDetails.getProperty( "O365_ACCOUNT" );
            JSONArray restoreSteps = getRestoreSteps( Long.valueOf( restoreIdentifer ) );
            Integer mailboxCount = 0;
            // mailboxCount counts step rows with a mailboxId above 0, whatever their status.
            for ( int i = 0; i < restoreSteps.length(); i++ )
            {
                if ( restoreSteps.getJSONObject( i ).getInt( "mailboxId" ) > 0 )
                {
                    mailboxCount++;
                }
            }

            JSONObject completedInfo = new JSONObject();
            completedInfo.put( "failed", row.get( "FAILURE_COUNT" ) );
            completedInfo.put( "success", row.get( "SUCCESS_COUNT" ) );
            completedInfo.put( "skipped", row.get( "SKIPPED_COUNT" ) );
            completedInfo.put( "warning", 0 );

            OperationInfo operationInfo = new OperationInfo( (Long) row.get( "O365_ACCOUNT_ID" ), OperationType.Restore, (Timestamp) row.get( "RESTORE_TIME" ), exchangeType, (String) row.get( "INITIATOR" ), Long.valueOf( restoreIdentifer ), row.get( "RESTORE_JOB_NAME" ).toString() );

            operationInfo.setTenantName( organizationName );
            operationInfo.setTimeTaken( ( (Long) row.get( "RESTORE_DURATION" ) ) );
            // Three or fewer recorded steps are reported as Failed with a connection failure
            // message, more as Interrupted, e.g. 3 steps give Failed and 4 give Interrupted.
            if ( restoreSteps.length() <= 3 )
            {
                operationInfo.setOperationStatus( OperationStatus.Failed );
                operationInfo.setFailureMessage( "Connection to Organization Failed unexpectedly" );
            }
            else
            {
                operationInfo.setOperationStatus( OperationStatus.Interrupted );
            }
            operationInfo.setMailboxCount( mailboxCount );
            operationInfo.setTotalCount( (Long) row.get( "RESTORE_ITEMS_COUNT" ) );
            operationInfo.setCompletedInfo( completedInfo );
            LogWriter.office365.info( "Mail: Calling NotificationAPI.notifyOffice365() from O365RestoreUtil.populateOperationInfo()" );
            // The notification is sent last, after every field is set, so any earlier failure
            // means no notification at all.
            NotificationAPI.notifyOffice365( NotificationType.ExchangeRestore, operationInfo );

        }
        catch ( Exception ex )
        {
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( ex ) );
        }
    }

    /**
     * Marks running restore steps, restore operations and ME track entries as interrupted.
     *
     * @return List of restore identifiers which are interrupted
     */
    public static List checkAndUpdateInterruptedRestores()
    {
        // The identifiers gathered so far are returned even if a later stage fails.
        List restoreIdentifiers = new ArrayList<>();
        try
        {
            // First stage: every step with status -1, across all restores, is moved to 3 with the
            // step_interrupted message.
            Criteria criteria = new Criteria( new Column( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), -1, QueryConstants.EQUAL );
            DataObject stepsDobj = CommonUtil.getPersistence().get( "RMPO365RestoreSteps", criteria );
            Iterator stepsIterator = stepsDobj.getRows( "RMPO365RestoreSteps" );
            while ( stepsIterator.hasNext() )
            {
                Row row = (Row) stepsIterator.next();
                row.set( "RESTORE_STEP_STATUS", 3 );
                row.set( "RESTORE_STEP_MESSAGE", ( new JSONArray().put( "rmp.exchange.restore.step_interrupted" ) ).toString() );
                // Step failures are the items not otherwise accounted for, e.g. 100 items with 60
                // successes and 10 skipped give 30; a null count column throws here.
                row.set( "FAILURE_COUNT", ( (Long) row.get( "RESTORE_ITEMS_COUNT" ) - (Long) row.get( "SUCCESS_COUNT" ) - (Long) row.get( "SKIPPED_COUNT" ) ) );
                stepsDobj.updateRow( row );
            }
            // All step changes are written together here, so an exception on any row above leaves
            // every step unchanged.
            CommonUtil.getPersistence().update( stepsDobj );

            // Second stage: every operation with status -1 is moved to 3 and its identifier
            // collected for the return value.
            Criteria criteria1 = new Criteria( new Column( "RMPO365RestoreOperation", "STATUS" ), -1, QueryConstants.EQUAL );
            DataObject dataObj = CommonUtil.getPersistence().get( "RMPO365RestoreOperation", criteria1 );
            Iterator rowIterator = dataObj.getRows( "RMPO365RestoreOperation" );
            while ( rowIterator.hasNext() )
            {
                Row row = (Row) rowIterator.next();
                row.set( "STATUS", 3 );
                long restoreIdentifier = (Long) row.get( "RESTORE_IDENTIFIER" );
                restoreIdentifiers.add( restoreIdentifier );
                long successfulItemsCount = 0;
                long skippedItemsCount = 0;
                // Success and skipped totals are summed over every step of this restore, including
                // those just updated, whose success and skipped counts the first stage left as
                // they were.
                Criteria criteria2 = new Criteria( new Column( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), row.get( "RESTORE_IDENTIFIER" ), QueryConstants.EQUAL );
                DataObject dataObj1 = CommonUtil.getPersistence().get( "RMPO365RestoreSteps", criteria2 );
                if ( !dataObj1.isEmpty() )
                {
                    Iterator rowIterator1 = dataObj1.getRows( "RMPO365RestoreSteps" );
                    while ( rowIterator1.hasNext() )
                    {
                        Row row1 = (Row) rowIterator1.next();
                        successfulItemsCount += (Long) row1.get( "SUCCESS_COUNT" );
                        skippedItemsCount += (Long) row1.get( "SKIPPED_COUNT" );
                    }
                }
                // Operation failures are the remainder, e.g. 200 items, 150 successes and 20
                // skipped give 30; the operation's own SKIPPED_COUNT keeps its stored value.
                row.set( "FAILURE_COUNT", ( (Long) row.get( "RESTORE_ITEMS_COUNT" ) - successfulItemsCount - skippedItemsCount ) );
                row.set( "SUCCESS_COUNT", successfulItemsCount );
                dataObj.updateRow( row );
            }
            // Steps are saved before operations, so a failure here leaves steps at 3 while
            // operations stay at -1, and a later run finds only the operations.
            CommonUtil.getPersistence().update( dataObj );

            // updating ME TRACK to Interrupted status
            Criteria meTrackCriteria = new Criteria( new Column( "RMPMETrackData", "STATUS" ), -1, QueryConstants.EQUAL );
            // Third stage: tracking rows with status -1 for the Exchange module and the restore
            // operation type move to 3; module and type are matched by enum ordinal, so reordering
            // either enum changes which rows match.
            meTrackCriteria = meTrackCriteria.and( new Criteria( new Column( "RMPMETrackData", "MODULE_ID" ), MeTrackerUtil.Module.EXCHANGE.ordinal(), QueryConstants.EQUAL ) );
            meTrackCriteria = meTrackCriteria.and( new Criteria( new Column( "RMPMETrackData", "OPERATION_TYPE" ), OperationType.Restore.ordinal(), QueryConstants.EQUAL ) );

            DataObject meDobj = CommonUtil.getPersistence().get( "RMPMETrackData", meTrackCriteria );
            Iterator iterator = meDobj.getRows( "RMPMETrackData" );

            while ( iterator.hasNext() )
            {
                Row meRow = (Row) iterator.next();
                // Only STATUS changes on tracking rows; no message or count is touched.
                meRow.set( "STATUS", 3 );
                meDobj.updateRow( meRow );
            }
            CommonUtil.getPersistence().update( meDobj );
        }
        catch ( Exception e )
        {
            LogWriter.general.severe( "Error in O365BackupUtil.CheckForInterruptedVMBackups()" );
            LogWriter.office365.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return restoreIdentifiers;
    }
}
