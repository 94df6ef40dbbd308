/*
 * Runs a backup of the database and the search index into a configured repository, records each
 * run as a row in RMPDatabaseBackedupDetails, prunes old backups, and manages the schedule that
 * starts the backups. doBackup takes a static lock and inserts a "Running" row. It then checks the
 * repository, starts DBUtil and ESBackupUtil on two threads, waits for both, and writes the final
 * status to that row. The public setters and the update methods write file names and an error
 * message for the row identified by the shared static backupId. The schedule methods store the
 * repository id, the schedule id and the encrypted file password as SystemParams rows, which
 * doBackup and getDBBackupDetails read back by PARAM_NAME.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBBackupManager {
    /**
     * Repository for the current or last run, read from SystemParams at the start of doBackup; it
     * keeps its previous value (0 at startup) when that parameter row is absent.
     */
    public static long repositoryId = 0;
    /**
     * Held by doBackup from before the status row is inserted until both worker threads have
     * joined and the final status is written, so two doBackup calls never overlap.
     */
    public static ReentrantLock lock = new ReentrantLock();
    /**
     * Key of the RMPDatabaseBackedupDetails row for the current run; updateOperationStatus writes
     * only to the row with this id, so it must be set before any status or file name update.
     */
    public static long backupId = 0;
    /**
     * Starts as "-" until a setter replaces it; updateBackupFileName joins it with
     * esBackupFileName around a comma, the format that doRetention splits apart.
     */
    public static String dbBackupFileName = "-";
    public static String esBackupFileName = "-";
    /**
     * Repository attributes (path, credentials, flags) looked up by doBackup; they remain after
     * the run ends, so getRepositoryDetails can return them.
     */
    public static Hashtable repositoryDetails = null;
    /**
     * Null means no error has been recorded; updateStatus writes "SUCCESS" in that case, otherwise
     * this text becomes the row's STATUS.
     */
    public static String errormsg = null;

    /**
     * ReentrantLock.isLocked reports whether any thread holds the lock, which for this class means
     * a doBackup call is between lock() and unlock().
     */
    public static boolean isBackupRunning(){
        return lock.isLocked();
    }

    /**
     * Entry point to do backup
     */
    public static void doBackup(){
        // Guards the catch block: a failure before the row exists, such as while reading
        // SystemParams, has no row of its own, and updating would write to the previous run's
        // backupId instead.
        boolean statusRowAdded = false;
        try {
            LogWriter.general.info("DBBackupManager " + "doBackup called.. ");
            //Acquiring the lock
            lock.lock();
            // Cleared after taking the lock, so an error message left by the previous run is not
            // written as this run's status.
            errormsg = null;
            //Getting repositoryId
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_REPOSITORY_IDENTIFIER", QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", criteria);
            // When the DB_BACKUP_REPOSITORY_IDENTIFIER parameter is missing, the run goes on with
            // the repositoryId left by an earlier run, or 0.
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("SystemParams");
                repositoryId = Long.valueOf(row.get("PARAM_VALUE").toString());
            }
            //updating status to DB table
            DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
            // The "Running" row is inserted before the repository is validated. A backup that
            // fails validation therefore keeps this row, with its STATUS set to the failure text.
            Row row = new Row("RMPDatabaseBackedupDetails");
            row.set("BACKUP_FILENAME", "-");
            row.set("REPOSITORY_ID", repositoryId);
            row.set("STATUS", "Running");
            dataObject1.addRow(row);
            CommonUtil.getPersistence().add(dataObject1);
            //getting backupid
            backupId = (long) row.get("BACKUP_ID");
            statusRowAdded = true;
            //Getting Repository Details
            repositoryDetails = RevertUtil.getRepositoryDetails(repositoryId);
            //Validating the repository
            if((Boolean) repositoryDetails.get("IS_DELETED")){
                // The message thrown here is logged and stored as the row's STATUS by the catch
                // block.
                throw new Exception("Failed (Repository deleted)");
            }
            if(!((Boolean) repositoryDetails.get("IS_ENABLED"))){
                throw new Exception("Failed (Repository disabled)");
            }
            String homeDirectory = (String) repositoryDetails.get("REPOSITORY_PATH");
            // A remote repository must accept a "connect" with the stored credentials; a result
            // without a "Success" key counts as failure. The finally block issues the matching
            // "disconnect".
            if(!((Boolean) repositoryDetails.get("IS_LOCAL"))) {
                Properties props = RMPNativeManager.checkCredentials((String) repositoryDetails.get("REPOSITORY_PATH"), (String) repositoryDetails.get("USERNAME"), (String) repositoryDetails.get("PASSWORD"), "connect");
                if(props.get("Success") == null) {
                    throw new Exception("Failed (Unable to connect to Repository)");
                }
            }
            //DB BACKUP
            //Starting DB backup on new thread
            Thread dbBackupThread = new Thread(DBUtil::executeDBBackupOperation);
            // Both workers run at the same time; this thread blocks in join until both finish,
            // still holding the lock, so isBackupRunning stays true for the whole backup and
            // updateStatus sees any error recorded before it.
            dbBackupThread.start();
            //ELASTIC SEARCH BACKUP
            //Starting ElasticBackup on new thread
            Thread esBackupThread = new Thread(ESBackupUtil::executeESBackupOperation);
            esBackupThread.start();
            //waiting till both the backup on different threads are completed.
            dbBackupThread.join();
            esBackupThread.join();
            //update status
            updateStatus();
        }
        catch (Exception e) {
            LogWriter.general.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // An error message already recorded, for example through updateErrorMsg, is kept
            // rather than replaced by the exception text; e.toString() covers exceptions whose
            // message is null.
            if(statusRowAdded) {
                if(errormsg == null) {
                    errormsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
                }
                updateStatus();
            }
        }
        finally {
            // The lock is released on every path. The remote share is disconnected after that,
            // whether the run succeeded or failed.
            lock.unlock();
            if(repositoryDetails != null) {
                if (!((Boolean) repositoryDetails.get("IS_LOCAL"))) {
                    RMPNativeManager.checkCredentials((String) repositoryDetails.get("REPOSITORY_PATH"), (String) repositoryDetails.get("USERNAME"), (String) repositoryDetails.get("PASSWORD"), "disconnect");
                }
            }
        }
        LogWriter.general.info("DBBackupManager " + "doBackup completed.. ");

    }

    /**
     * Updating operation status into db
     */
    private static void updateOperationStatus(String columnName, String columnValue){
        // Loads the row by the static backupId, sets the one column and writes it back; any
        // failure is only logged, so a status write never makes the caller fail.
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPDatabaseBackedupDetails", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPDatabaseBackedupDetails", criteria1);
            Row updateRow = dataObject.getFirstRow("RMPDatabaseBackedupDetails");
            updateRow.set(columnName, columnValue);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception ex){
            LogWriter.general.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Returns the static repositoryId boxed, 0 before any run has read the parameter.
     */
    public static Long getRepositoryId(){
        return repositoryId;
    }

    /**
     * setting the es file name into class
     */
    public static void setESBackupFileName(String fileName){
        esBackupFileName = fileName;
    }

    /**
     * setting the DB backup file name into class
     */
    public static void setDBBackupFileName(String fileName){
        dbBackupFileName = fileName;
    }

    public static Hashtable getRepositoryDetails(){
        return repositoryDetails;
    }

    /**
     * Setting error message into class
     */
    public static void updateErrorMsg(String msg){
        // Once this is set to a non-null message, updateStatus and the catch in doBackup both keep
        // it as the row's STATUS.
        errormsg = msg;
    }

    /**
     * Updating into the table after completing the operation
     */
    public static void updateStatus(){
        // A null error means success. The field then holds "SUCCESS" until the next doBackup
        // clears it after taking the lock.
        if(errormsg == null){
            errormsg = "SUCCESS";
        }
        updateOperationStatus("STATUS", errormsg);
    }

    /**
     * Updating into table after the backup file specified
     */
    public static void updateBackupFileName(){
        // Only the second name gets ".zip" appended: file names "db1" and "es1" give
        // "db1,es1.zip", which doRetention later splits into "db1" and "es1.zip".
        updateOperationStatus("BACKUP_FILENAME", dbBackupFileName + "," + esBackupFileName + ".zip");
    }


    /**
     * Method to do retention for the backup zip based on the limit values
     */
    public static void doRetention(int limit){
        // Walks the rows from newest to oldest and counts those whose STATUS is Success or
        // Running. Once that count passes limit, the current row and every older row become
        // candidates, failed rows included. For limit 2 with statuses, newest first, Success,
        // Failed, Success, Success, Failed, the count goes 1,1,2,3,3, so only the last two rows
        // are pruned and the newer Failed row is kept. A candidate's files are deleted, and its
        // table row is removed only when the files are confirmed gone. Exceptions are printed and
        // swallowed.
        try{
            ArrayList<Row> rowsToBeDeleted = new ArrayList<>();
            DataObject dataObject = CommonUtil.getPersistence().get("RMPDatabaseBackedupDetails", (Criteria) null);
            // Nothing happens unless the table holds more rows than limit in total. This total
            // includes failed rows, while the loop below counts only Success and Running.
            if(!dataObject.isEmpty() && dataObject.size("RMPDatabaseBackedupDetails") > limit) {
                // Descending BACKUP_ID puts the newest rows first, so the first limit counted
                // backups are the ones kept.
                dataObject.sortRows("RMPDatabaseBackedupDetails", new SortColumn[]{new SortColumn("RMPDatabaseBackedupDetails", "BACKUP_ID", false)});
                Iterator iterator = dataObject.getRows("RMPDatabaseBackedupDetails");
                int iVal = 0;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String status = row.get("STATUS").toString();
                    // "Running" counts as a kept backup too, so a row still in progress takes up
                    // one of the limit slots.
                    boolean successfulBackup = (status.equalsIgnoreCase("Success") || status.equalsIgnoreCase("Running"));
                    if (successfulBackup) {
                        iVal++;
                    }
                    if (iVal > limit) {
                        String backupFileName = (String) row.get("BACKUP_FILENAME");
                        Long repositoryIdentifier = Long.parseLong(row.get("REPOSITORY_ID").toString());
                        Hashtable repositoryDetails = RevertUtil.getRepositoryDetails(repositoryIdentifier);
                        // Rows whose repository is deleted or disabled are left as they are, both
                        // their files and their table row.
                        if (!((Boolean) repositoryDetails.get("IS_DELETED")) && ((Boolean) repositoryDetails.get("IS_ENABLED"))) {
                            String directoryPath = (String) repositoryDetails.get("REPOSITORY_PATH");
                            if (!((Boolean) repositoryDetails.get("IS_LOCAL"))) {
                                Properties props = RMPNativeManager.checkCredentials((String) repositoryDetails.get("REPOSITORY_PATH"), (String) repositoryDetails.get("USERNAME"), (String) repositoryDetails.get("PASSWORD"), "connect");
                                if (props.get("Success") == null) {
                                    LogWriter.general.severe("Unable to validate Repository for DB_Dump retention");
                                    // The row is skipped here and stays in the table, so a later
                                    // retention run considers it again.
                                    continue;
                                }
                            }
                            // For a row "db1,es1.zip" this is
                            // <repository>/Backup/DBBackupTask/db1, while the ES zip below sits
                            // directly under the repository root as <repository>/es1.zip.
                            File dbBackupZipFile = new File(directoryPath + File.separator + "Backup" + File.separator + "DBBackupTask" + File.separator + backupFileName.split(",")[0]);
                            // The ES path is this row's snapshot zip, the name after the comma.
                            File esBackupZipFile = new File(directoryPath+File.separator+backupFileName.substring(backupFileName.indexOf(",") + 1));
                            try {
                                // When neither file exists, only the table row is removed.
                                // Otherwise the row is removed only when both deleteFile calls
                                // return true, so after a partial deletion the row stays for a
                                // later run.
                                if (!dbBackupZipFile.exists() && !esBackupZipFile.exists()) {
                                    rowsToBeDeleted.add(row);
                                } else {
                                    boolean deletedDBFile = FileUtils.deleteFile(dbBackupZipFile);
                                    boolean deletedESFile = FileUtils.deleteFile(esBackupZipFile);
                                    if (deletedDBFile && deletedESFile){
                                        LogWriter.general.severe("Deleted backup file " + backupFileName);
                                        rowsToBeDeleted.add(row);
                                    }
                                }
                            } catch (Exception e) {
                                LogWriter.general.severe("Could not delete db backup file " + backupFileName);
                                e.printStackTrace();
                            }
                            finally {
                                // Each remote candidate row gets its own connect and disconnect,
                                // so the share is opened and closed once per pruned row.
                                if (!((Boolean) repositoryDetails.get("IS_LOCAL"))) {
                                    RMPNativeManager.checkCredentials((String) repositoryDetails.get("REPOSITORY_PATH"), (String) repositoryDetails.get("USERNAME"), (String) repositoryDetails.get("PASSWORD"), "disconnect");
                                }
                            }
                        }
                    }
                }
                // rowsToBeDeleted can only be filled after the count passed limit, so this check
                // only skips the write when nothing was over the limit; all removals are saved in
                // one update of the DataObject.
                if (iVal > limit) {
                    for (Row row : rowsToBeDeleted) {
                        dataObject.deleteRow(row);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Method to edit the scheduled task details
     */
    public static void editDBBackupOperation(JSONObject backupDetails) throws Exception {
        // Finds the existing task by the fixed name "dbscheduledbackup" and its task class, then
        // gets the schedule and instance ids from its task input row. When enabled, it rewrites
        // the calendar, the task input, the repository parameter and, if one is given, the
        // password, then sets schedule status 3. When disabled, it only sets status 4 and leaves
        // the stored settings unchanged. getDBBackupDetails reads status 3 as enabled.
        boolean isEnabled = backupDetails.getBoolean("isEnabled");
        ScheduleManager scheduleManager = new ScheduleManager("dbscheduledbackup", "com.calvodex.rmp.util.backupdb.DBBackUpTask", "dbscheduledbackup");
        Row taskEngineRow = scheduleManager.getTaskEngineRow("dbscheduledbackup", "com.calvodex.rmp.util.backupdb.DBBackUpTask");
        Long taskId = Long.parseLong(taskEngineRow.get("TASK_ID").toString());
        Row taskInputRow = scheduleManager.getTaskInputRow(taskId);
        Long scheduleId = Long.parseLong(taskInputRow.get("SCHEDULE_ID").toString());
        if(isEnabled){
            String mask=backupDetails.get("frequency").toString();
            String date=backupDetails.get("date").toString();
            String hrs=backupDetails.get("hours").toString();
            String mins=backupDetails.get("mins").toString();
            String day =backupDetails.get("day").toString();
            // The unit is "Hours" only when mins is exactly the string "00"; "30" and also "0"
            // give "Minutes". getDBBackupDetails decodes TIME_OF_DAY by this unit.
            String unit="Minutes";
            if(mins.equals("00")){
                unit="Hours";
            }
            Long instanceId = Long.parseLong(taskInputRow.get("INSTANCE_ID").toString());
            VMBackupScheduler.updateCalendarTable(scheduleId, mask, hrs, mins, unit, day, date);
            VMBackupScheduler.updateDefaultTaskInputTable(instanceId, "dbscheduledbackup", backupDetails.get("selectedRepositoryIdentifier").toString());
            // The repository parameter is updated only when its row already exists; unlike the
            // password branch below, no row is inserted when it is missing.
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_REPOSITORY_IDENTIFIER", QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("SystemParams");
                row.set("PARAM_VALUE", backupDetails.get("selectedRepositoryIdentifier").toString());
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            if(backupDetails.has("filePassword")){
                Criteria crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_PASSWORD", QueryConstants.EQUAL);
                DataObject dObject = CommonUtil.getPersistence().get("SystemParams", crit);
                if(!dObject.isEmpty()){
                    // The password is stored only in encrypted form from AuthUtil.encryptString;
                    // an existing row is updated in place, otherwise a new row is added.
                    String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
                    Row row = dObject.getFirstRow("SystemParams");
                    row.set("PARAM_VALUE", encPwd);
                    dObject.updateRow(row);
                    CommonUtil.getPersistence().update(dObject);
                }
                else{
                    DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
                    String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
                    Row row = new Row("SystemParams");
                    row.set("PARAM_NAME", "DB_BACKUP_PASSWORD");
                    row.set("PARAM_VALUE", encPwd);
                    dataObject1.addRow(row);
                    CommonUtil.getPersistence().add(dataObject1);
                }
            }
            // The calendar and task input are updated before status 3 is set.
            VMBackupScheduler.updateTaskInputTable(scheduleId);
            VMBackupScheduler.setStatus(scheduleId, 3);
        }
        else{
            VMBackupScheduler.setStatus(scheduleId, 4);
        }
    }


    /**
     * Method to create a new scheduled task for DB backup
     */
    public static Long createDBBackupSchedule (JSONObject backupDetails) throws Exception{
        LogWriter.virtual.info("API called: DBUtil.createDBBackupSchedule()");
        boolean isEnabled = backupDetails.getBoolean("isEnabled");
        // A disabled request returns null before anything is read or written.
        if(!isEnabled){
            return null;
        }
        String mask=backupDetails.get("frequency").toString();
        String date=backupDetails.get("date").toString();
        String hrs=backupDetails.get("hours").toString();
        String mins=backupDetails.get("mins").toString();
        String day =backupDetails.get("day").toString();
        // Parsing happens before the transaction begins, so a non-numeric repository id, hour or
        // minute makes this method throw instead of returning null.
        Integer repositoryId = Integer.parseInt(backupDetails.get("selectedRepositoryIdentifier").toString());
        TransactionManager txn=DataAccess.getTransactionManager();
        try{
            Long scheduleId = null;
            // The schedule, the task and the SystemParams rows are written in one transaction; any
            // exception rolls it all back and the method returns null instead of throwing.
            txn.begin();
            HashMap<String,String> dataInputTask= new HashMap<String,String>();
            dataInputTask.put("DB_BACKUP_REPOSITORY_IDENTIFIER",repositoryId.toString());
            ScheduleManager scheduleManager = new ScheduleManager("dbscheduledbackup", "com.calvodex.rmp.util.backupdb.DBBackUpTask", "dbscheduledbackup");
    	    // Hours and minutes come in as strings, so "09" parses to 9.
    	    int hhInt=Integer.parseInt(hrs);
    	    int mmInt=Integer.parseInt(mins);
            // The mask must match exactly "Daily", "Monthly" or "Weekly". Monthly uses the date
            // and weekly uses the day, each wrapped by intToIntArray into a one-element array.
            if(mask.equals("Daily")){
                scheduleId=scheduleManager.setInfiniteDailySchedule(hhInt,mmInt);
            }
            else if(mask.equals("Monthly")){

                int ddInt =Integer.parseInt(date);
                scheduleId=scheduleManager.setInfiniteMonthlySchedule(hhInt,mmInt, intToIntArray(ddInt));
            }
            else if(mask.equals("Weekly")){
                int bbInt=Integer.parseInt(day);
                scheduleId=scheduleManager.setInfiniteWeeklySchedule(hhInt,mmInt, intToIntArray(bbInt));
            }
            scheduleManager.scheduleTask(dataInputTask);
            // The new schedule's TRANSACTION_TIME is set to -1 in the Scheduled_Task table.
            updateScheduledtaskTable(scheduleId,-1);
            // Adds the repository id, the schedule id and, when given, the encrypted password as
            // SystemParams rows in one add; doBackup and getDBBackupDetails look them up by
            // PARAM_NAME.
            if(scheduleId!=0){
                DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
                Row row1 = new Row("SystemParams");
                row1.set("PARAM_NAME", "DB_BACKUP_REPOSITORY_IDENTIFIER");
                row1.set("PARAM_VALUE", repositoryId);
                Row row2 = new Row("SystemParams");
                row2.set("PARAM_NAME", "DB_BACKUP_SCHEDULE_ID");
                row2.set("PARAM_VALUE", scheduleId);
                dataObject1.addRow(row1);
                dataObject1.addRow(row2);
                if(backupDetails.has("filePassword")){
                    String encPwd = AuthUtil.encryptString(backupDetails.get("filePassword").toString());
                    Row row3 = new Row("SystemParams");
                    row3.set("PARAM_NAME", "DB_BACKUP_PASSWORD");
                    row3.set("PARAM_VALUE", encPwd);
                    dataObject1.addRow(row3);
                }
                CommonUtil.getPersistence().add(dataObject1);
            }
            txn.commit();
            return scheduleId;
        } catch (Exception e){
            txn.rollback();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * To update Scheduled_Task Table
     */
    public static void updateScheduledtaskTable(long scheduleId, int value){
        // Sets TRANSACTION_TIME on every Scheduled_Task row with this schedule id in a single
        // update query; errors are printed and swallowed.
        LogWriter.general.info("API called: VMBackupScheduler.updateScheduledtaskTable()");
        try {
            UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
            upquery.setUpdateColumn("TRANSACTION_TIME", value);
            Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            upquery.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(upquery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to get DB backup details (schedules)
     */
    public static JSONObject getDBBackupDetails(){
        // Every key is first filled with a default, so the caller always gets the full set of keys
        // even when the lookups below fail partway and leave some values unset.
        JSONObject retval = new JSONObject();
        try{

            retval.put("dbname", getdbServerName());
            retval.put("isEnabled", false);
            retval.put("selectedRepositoryIdentifier", "");
            retval.put("selectedRepositoryName", "");
            retval.put("frequency", "");
            retval.put("day", "");
            retval.put("hours", "");
            retval.put("mins", "");
            retval.put("date", "");
            retval.put("nextScheduledTime", "");
            // All SystemParams rows are loaded at once and then filtered in memory by PARAM_NAME.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", (Criteria) null);
            if(!dataObject.isEmpty()){
                Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_SCHEDULE_ID", QueryConstants.EQUAL);
                Row row = dataObject.getRow("SystemParams", criteria);
                if(row != null){
                    Long scheduleId = Long.valueOf(row.get("PARAM_VALUE").toString());
                    int scheduleStatus = VMBackupScheduler.getEnableDisableScheduleStatus(scheduleId);
                    // Status 3 means enabled, the same value editDBBackupOperation sets.
                    retval.put("isEnabled", (scheduleStatus == 3) ? true : false);
                    criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_REPOSITORY_IDENTIFIER", QueryConstants.EQUAL);
                    row = dataObject.getRow("SystemParams", criteria);
                    Long repositoryId = Long.valueOf(row.get("PARAM_VALUE").toString());
                    retval.put("selectedRepositoryIdentifier", repositoryId);
                    Hashtable repodetails = RevertUtil.getRepositoryDetails(repositoryId);
                    retval.put("selectedRepositoryName", repodetails.get("REPOSITORY_NAME"));
                    // The "00" pattern pads to two digits, so 5 becomes "05".
                    DecimalFormat formatter = new DecimalFormat("00");
                    Row ibCalendarRow = VirtualBackupServerUtil.getScheduleDetailsFromCalendar(scheduleId);
                    retval.put("frequency", ibCalendarRow.get("REPEAT_FREQUENCY").toString());
                    retval.put("day", ibCalendarRow.get("DAY_OF_WEEK"));
                    retval.put("date", formatter.format(ibCalendarRow.get("DATE_OF_MONTH")));
                    // With the "Hours" unit, TIME_OF_DAY holds the hour itself; with "Minutes" it
                    // holds minutes since midnight, so 570 gives hours "09" and mins "30". Any
                    // other unit clears the frequency and reports the schedule as disabled.
                    if(((String)ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")){
                        retval.put("hours", formatter.format(((Long)ibCalendarRow.get("TIME_OF_DAY")).longValue()));
                        retval.put("mins", "00");
                    }
                    else if(((String)ibCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")){
                        retval.put("hours", formatter.format((((Long)ibCalendarRow.get("TIME_OF_DAY")).longValue()/60)));
                        retval.put("mins", formatter.format((((Long)ibCalendarRow.get("TIME_OF_DAY")).longValue()%60)));
                    }
                    else{
                        retval.put("frequency", "");
                        retval.put("isEnabled", false);
                    }
                    // The Date constructor takes milliseconds since the epoch, so
                    // nextScheduledTime must return the next run time in that form.
                    retval.put("nextScheduledTime", new Date(ScheduleManager.nextScheduledTime(scheduleId)));
                }
                else{
                    retval.put("isEnabled", false);
                }
            }
            else{
                retval.put("isEnabled", false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * an int to int array returning method
     */
    private static int[] intToIntArray(int value) {
        // Wraps one value for the schedule methods, which take arrays: 15 becomes {15}.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(value);
        return DataTypeUtil.getArrayListAsIntArray(list);
    }

    /**
     * getting the list of backups
     */
    public static JSONArray getDatabaseBackups() {
        // Lists the runs newest first. STATUS passes through parseI18NKey before display, and the
        // repository details are looked up once per row. After an exception, the rows collected so
        // far are returned.
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDatabaseBackedupDetails"));
            query.addSelectColumn(new Column("RMPDatabaseBackedupDetails", "*"));
            // Sort the rows in desc order based on BACKUP_ID
            query.addSortColumn(new SortColumn("RMPDatabaseBackedupDetails", "BACKUP_ID", false));
            DataObject obj = CommonUtil.getPersistence().get(query); // Get all the backup details
            Iterator iterator = obj.getRows("RMPDatabaseBackedupDetails");
            while(iterator.hasNext()) {
                Row backupRow = (Row) iterator.next();
                JSONObject backupInfo = new JSONObject();
                backupInfo.put("BACKUP_FILENAME", backupRow.get("BACKUP_FILENAME").toString());
                backupInfo.put("STATUS", ResourceBundleUtil.parseI18NKey(backupRow.get("STATUS").toString()));
                backupInfo.put("REPOSITORY_NAME", RevertUtil.getRepositoryDetails(((Long)backupRow.get("REPOSITORY_ID")).longValue()).get("REPOSITORY_NAME"));
                retArr.put(backupInfo);
            }
        } catch(Exception ex) {
            LogWriter.general.info(LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * updating any interrupted backups if exists
     */
    public static void updateInterruptedBackups() {
        // Rows left in "Running", for example by a run that never reached updateStatus, are set to
        // "Interrupted".
        try {
            Criteria runningCrit = new Criteria(Column.getColumn("RMPDatabaseBackedupDetails", "STATUS"), "Running", QueryConstants.EQUAL);
            updateExistingBackupsStatus(runningCrit, "Interrupted");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null criteria updates the STATUS of every row. Nothing is changed when
     * isRMPIntegratedToADMP returns true.
     */
    public static void updateExistingBackupsStatus(Criteria criteria, String status) {
        try {
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                UpdateQuery upquery = new UpdateQueryImpl("RMPDatabaseBackedupDetails");
                if(criteria!=null)
                    upquery.setCriteria(criteria);
                upquery.setUpdateColumn("STATUS", status);
                CommonUtil.getPersistence().update(upquery);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * getting database name
     */
    public static String getdbServerName() throws Exception {
        // Reads drivername from <server.dir>/conf/database_params.conf. The MySQL and PostgreSQL
        // driver class names map to "mysql" and "postgres", and any other name gives "mssql". If
        // loading fails, the error is printed and dbProps stays empty.
        String fileHome = System.getProperty("server.dir") + File.separator + "conf";
        Properties dbProps = new Properties();
        FileInputStream fis = null;
        String dbfile = fileHome + File.separator + "database_params.conf";
        try {
            fis = new FileInputStream(new File(dbfile));
            dbProps.load(fis);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String dbName = "mssql";
        String driverName = dbProps.getProperty("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            dbName = "mysql";
        } else if (driverName.equals("org.postgresql.Driver")) {
            dbName = "postgres";
        }
        return dbName;
    }





}
